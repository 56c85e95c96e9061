package com.gallanex.model;

/**
 * One audio file as the lists show it. Loaders fill the fields; header rows of the saved list are
 * copies with isHeader set. Durations are in milliseconds.
 */
public class AudioFile {
    public long id;
    public String title;
    public String path;
    public long duration;
    public String durationText;
    public String sizeText;
    public String dateText;
    public String sectionDate;
    public long createdAt;
    public boolean isHeader;
    public boolean isPlaying;
    public boolean isSelected;
    public boolean checked;
}
