/*
 * Holds one track's tags and file details, plus whether the user has ticked it in the pick list.
 * It is a plain value holder with no logic of its own.
 */
package com.Welrerio.LEDBluetoothV2.Data;

/**
 * One track of the phone's music (MusicRepository), with the pick list's check mark.
 */
public class MusicItem {
    private String title;
    private String artist;
    private String album;
    private long size;
    private long duration;
    private String path;
    private String displayName;
    private boolean checked;

    /**
     * Returns the title given to setTitle; getSinger returns the artist given to setArtist in the
     * same way.
     */
    public String getName() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSinger() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /** In milliseconds. */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * The tick is stored on the item itself, so it lasts as long as the list keeps this object.
     */
    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
