package com.zenvenix.maher4562;

/**
 * The app's audio service, as far as the playlist managers use it: it keeps the playlist that
 * it was last told of.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
