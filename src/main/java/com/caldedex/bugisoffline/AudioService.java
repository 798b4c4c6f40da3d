package com.caldedex.bugisoffline;

/**
 * The audio side of the playlists: it keeps the playlist that is current for playback, as the
 * playlist managers tell it.
 */
final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    /** A playlist was loaded from its file: it becomes the current one. */
    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** A playlist was expanded: the expansion, with its added tracks, becomes the current one. */
    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
