/*
 * Reports that track info could not be obtained: it removes dialog 3 and shows a long toast.
 */
package com.teldedor.lagualanwestlife;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
final class ShowTrackInfoFailure implements Runnable{
    
  @Override
  public final void run() {
    owner.removeDialog( 3 );
    Toast.makeText(  owner, 
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG ).show();
  }

  final AudioPlayerActivity owner;
  

  /**
   * The activity serves both as the dialog owner and as the toast's context.
   */
  ShowTrackInfoFailure(final AudioPlayerActivity owner) {
    super();
    this.owner = owner;
  }
  
}
