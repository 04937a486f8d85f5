/*
 * Shows the track info dialog for an item without tags, taking only the title and description from
 * the item and leaving the other fields empty.
 */
package com.teldedor.lagualanwestlife;

/**
 * Same steps as ShowTrackInfo without playlist info. All fields except title and description are
 * cleared, but the fragment is shown before they are set.
 */
final class ShowTrackInfoWithoutTags implements Runnable{
    
  @Override
  public final void run() {
    owner.removeDialog( 3 );
    owner.removePlaylistInfoFragment();
    owner.showTrackInfoFragment();
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackGenre = "";
    owner.trackComment = "";
    owner.trackDescription = item.description;
    // The track list is built and the popup flag set only after every field is filled, as in
    // ShowTrackInfo, and dialog 2 comes last.
    owner.setTrackList();
    owner.hasTrackPopup = true;
    owner.showDialog( 2 );
  }


  final AudioItem item;
  final AudioPlayerActivity owner;
  

  ShowTrackInfoWithoutTags( final AudioPlayerActivity owner, AudioItem item ) {
    super();
    this.owner = owner;
    this.item = item;
  }
  
}
