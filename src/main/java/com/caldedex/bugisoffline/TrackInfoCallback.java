package com.caldedex.bugisoffline;

/**
 * Takes a track's info on the main thread; info is null when its file has none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
