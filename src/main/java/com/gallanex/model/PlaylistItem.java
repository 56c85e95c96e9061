/*
 * Holds a playlist's name, a count and a checked flag; the name can be set at construction or left
 * null.
 */
package com.gallanex.model;

public class PlaylistItem {
    public String name;
    public int count;
    public boolean checked;

    public PlaylistItem() {

    }

    public PlaylistItem(String name) {
        this.name = name;
    }
}
