package com.teldedor.lagualanwestlife;

/**
 * Callback that receives loaded info; AudioPlayerActivity's ShowTrackInfo implements it.
 */
interface DialogListener {
    void onInfoLoaded(PlaylistInfo playlistInfo);
}
