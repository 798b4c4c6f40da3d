/*
 * Reuses every step of AudioPlayerActivity and swaps only the objects those steps call.
 * playlistPrefix, createLoadIntent and the current-playlist accessors go to
 * Audioplayer_1613787204_0f60130afb_PlaylistManager. The four factories return this screen's own
 * callbacks and runnables. Because the playlist and cache names are built from
 * getClass().getSimpleName(), this screen also gets its own files without further overrides.
 */
package com.caldedex.bugisoffline;

import android.content.Intent;

/**
 * The second player screen: AudioPlayerActivity with its own helpers, which show a track's genre
 * and description, and its own playlist manager.
 */
public class Audioplayer_1613787204_0f60130afb extends AudioPlayerActivity {

    @Override
    String playlistPrefix() {
        // The receiver's filter and the expand action are built from this prefix, so they match
        // this manager's broadcasts.
        return Audioplayer_1613787204_0f60130afb_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1613787204_0f60130afb_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1613787204_0f60130afb_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1613787204_0f60130afb_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.ResultCallback newResultCallback(AudioItem item) {
        return new Audioplayer_1613787204_0f60130afb_ItemResultCallback(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1613787204_0f60130afb_ItemTrackInfoCallback(this, item);
    }

    @Override
    Runnable newRefreshRunnable(AudioItem item) {
        return new Audioplayer_1613787204_0f60130afb_ItemTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audioplayer_1613787204_0f60130afb_TrackInfoErrorRunnable(this);
    }
}
