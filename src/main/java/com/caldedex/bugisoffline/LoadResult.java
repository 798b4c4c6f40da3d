package com.caldedex.bugisoffline;

/**
 * What TrackLoader got: the track's file in the offline audio cache.
 */
public class LoadResult {

    public final String path;

    public LoadResult(String path) {
        this.path = path;
    }
}
