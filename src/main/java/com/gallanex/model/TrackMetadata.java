/*
 * Mutable holder for one track's album, title, file path and duration, read and written through
 * getters and setters that do no checks.
 */
package com.gallanex.model;

public class TrackMetadata {
    private String album;
    private String title;
    private String path;
    /**
     * Stays 0 until setDuration is called; it is stored exactly as the caller passes it.
     */
    private int duration;

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public int getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
