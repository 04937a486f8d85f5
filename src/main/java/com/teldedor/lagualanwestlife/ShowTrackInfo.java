/*
 * Fills the activity's track fields from the item and the received album info, then replaces
 * dialog 3 with the track info fragment and dialog 2.
 */
package com.teldedor.lagualanwestlife;

/**
 * When the info arrives, dialog 3 is removed and dialog 2 is shown with the track fields filled
 * in.
 */
final class ShowTrackInfo implements DialogListener{
    
  @Override
  public final void onInfoLoaded( final PlaylistInfo playlistInfo ) {
    owner.removeDialog( 3 );
    owner.removePlaylistInfoFragment();
    // Title and description always come from the item. Only artist, album and genre depend on the
    // received info.
    owner.trackTitle = item.title;
    // Without playlist info, artist, album and genre become empty strings, never null. The comment
    // is always empty.
    if( playlistInfo != null ) {
      owner.trackArtist = playlistInfo.artist;
      owner.trackAlbum = playlistInfo.album;
      owner.trackGenre = playlistInfo.genre;
    } else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackGenre = "";
    }
    owner.trackComment = "";
    owner.trackDescription = item.description;
    owner.setTrackList();    
    owner.hasTrackPopup = true;
    owner.showTrackInfoFragment();
    // Every field and the track list are set before this call.
    owner.showDialog( 2 );
  }


  final AudioItem item;
  final AudioPlayerActivity owner;
  

  /**
   * onInfoLoaded dereferences both the activity and the item, so neither may be null.
   */
  ShowTrackInfo( final AudioPlayerActivity owner, AudioItem item ) {
    super();
    this.owner = owner;
    this.item = item;
  }
  
}
