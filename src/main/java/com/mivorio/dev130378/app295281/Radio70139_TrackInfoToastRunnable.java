/*
 * Ends a track info request on Radio70139 that cannot continue by removing dialog 3 before the
 * toast. The duration argument 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be loaded.
 */
final class Radio70139_TrackInfoToastRunnable implements Runnable {
  final Radio70139 activity;

  Radio70139_TrackInfoToastRunnable(Radio70139 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
