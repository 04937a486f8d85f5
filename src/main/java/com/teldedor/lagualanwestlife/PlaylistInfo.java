/*
 * Holds a track's artist, album and genre in final fields that the constructor sets once.
 */
package com.teldedor.lagualanwestlife;

/**
 * The album fields shown for a track.
 */
class PlaylistInfo {

    final String artist;
    final String album;
    final String genre;

    PlaylistInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
