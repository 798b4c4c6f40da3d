package com.caldedex.bugisoffline;

/**
 * The audio side of the playlists: it keeps the playlist that is current for playback, as the
 * playlist managers tell it.
 */
final class AudioService {

    private static volatile Playlist playlist;

    private AudioService() {
    }

    /** A playlist was loaded from its file: it becomes the current one. */
    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** source was replaced by its expansion, so it is current no more. */
    static void playlistExpanded(Playlist source) {
        if (playlist == source) {
            playlist = null;
        }
    }
}
