package com.caldedex.bugisoffline;

/**
 * A track of a playlist. path is the track's file, as the playlist names it.
 */
public class AudioItem {

    public String title;
    public String path;
    public String description;
    public String trackType;

    public AudioItem(String title, String path, String description, String trackType) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.trackType = trackType;
    }
}
