/*
 * Carries a file's artist, album and genre tags, using PlaylistInfo's fields and constructor
 * unchanged.
 */
package com.teldedor.lagualanwestlife;

/**
 * The tags read from a track's file; a tag the file lacks is null.
 */
class TrackInfo extends PlaylistInfo {

    TrackInfo(String artist, String album, String genre) {
        super(artist, album, genre);
    }
}
