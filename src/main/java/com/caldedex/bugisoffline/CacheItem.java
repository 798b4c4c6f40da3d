package com.caldedex.bugisoffline;

/**
 * One entry of an AudioCacheMap: where the track's file is, whether it is ready to play offline,
 * and how its download stands.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    /** Set once the file at path is complete. */
    public boolean flag;
    public int progress;
    public Status status = Status.READY;

    /** A new item, for a key that the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
