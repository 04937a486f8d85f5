/*
 * Static holder for the last playlist reported by load or expand; both calls just replace it.
 */
package com.teldedor.lagualanwestlife;

/**
 * Told by the playlist service of each playlist it loads or expands, and keeps it. It plays
 * nothing.
 */
final class AudioService {

    /**
     * volatile, so a playlist set on one thread is seen by readers on others.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
