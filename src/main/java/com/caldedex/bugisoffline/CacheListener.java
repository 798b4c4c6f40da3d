package com.caldedex.bugisoffline;

/**
 * Implemented by the owner of the audio cache.
 */
public interface CacheListener {

    /** Told of every status change of a cache item, by the item's source URI. */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }
}
