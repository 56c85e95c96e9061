/*
 * Extends the audio file model with an album title and a flag marking the album as checked.
 */
package com.gallanex.model;

public class PlaybackInfo extends AudioFile {
    public String albumTitle;
    public boolean albumChecked;
}
