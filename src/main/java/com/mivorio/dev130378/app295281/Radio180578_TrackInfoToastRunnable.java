/*
 * Handles a failed track-info lookup for Radio180578 by closing dialog 3 and showing the
 * unable_to_get_track_info toast, without touching any track field.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

// Anonymous inner class
final class Radio180578_TrackInfoToastRunnable implements Runnable {
  final Radio180578 outer;

  Radio180578_TrackInfoToastRunnable(Radio180578 radio180578) {
    outer = radio180578;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    // Closes dialog 3 and shows a long toast (duration 1) reporting that track info is
    // unavailable.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
