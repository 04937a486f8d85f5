/*
 * Routes TrackFetcher results for one item to the activity: every result goes to postInfo, and
 * selected failure descriptions go to trackInfoError.
 */
package com.teldedor.lagualanwestlife;

/**
 * Bound to one item, so onResult passes the fetched info to the owner together with the item it
 * was requested for.
 */
final class TrackInfoCallback implements TrackFetcher.TrackCallback{
    
  @Override
  public final void onResult( final TrackInfo trackInfo ) {
    owner.postInfo( item, trackInfo );
  }

  @Override
  public final void onFailure( final String description, final int reason ) {
    // Only these failure codes keep their description
    if(    reason == -3
        || reason == -1 ) {
      // Any other reason leaves the previous trackInfoError in place.
      owner.trackInfoError = description;
    }
  }


  final AudioItem item;
  final AudioPlayerActivity owner;
  

  TrackInfoCallback( final AudioPlayerActivity owner, AudioItem item ) {
    super();
    this.owner = owner;
    this.item = item;
  }
  
}
