/*
 * Runnable that removes the owner's dialog 3 and then shows a long toast saying the track info
 * could not be obtained.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio70136_TrackInfoToastRunnable implements Runnable {
  final Radio70136 owner;

  Radio70136_TrackInfoToastRunnable(Radio70136 paramRadio70136) {
    owner = paramRadio70136;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    // Dialog 3 is removed first so the toast is not left behind an open dialog.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
