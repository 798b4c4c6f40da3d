package com.caldedex.bugisoffline;

/**
 * The tags read from a track's file; a tag that the file lacks is null.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    public TrackInfo(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
