package com.teldedor.lagualanwestlife;

/**
 * Same steps as $17 without playlist info. All fields except title and description are cleared,
 * but the fragment is shown before they are set.
 */
final class Audioplayer_1596043531_6cc4ba0afe$18 implements Runnable{
    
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
    owner.setTrackList();
    owner.hasTrackPopup = true;
    owner.showDialog( 2 );
  }


  final AudioItem item;
  final AudioPlayerActivity owner;
  

  Audioplayer_1596043531_6cc4ba0afe$18( final AudioPlayerActivity owner, AudioItem item ) {
    super();
    this.owner = owner;
    this.item = item;
  }
  
}
