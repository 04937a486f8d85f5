package com.teldedor.lagualanwestlife;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
final class Audioplayer_1596043531_6cc4ba0afe$19 implements Runnable{
    
  @Override
  public final void run() {
    owner.removeDialog( 3 );
    Toast.makeText(  owner, 
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG ).show();
  }

  final AudioPlayerActivity owner;
  

  Audioplayer_1596043531_6cc4ba0afe$19(final AudioPlayerActivity owner) {
    super();
    this.owner = owner;
  }
  
}
