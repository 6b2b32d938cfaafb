/*
 * Runnable for a failed Radio70128 track-info request. It needs only the activity: it removes
 * dialog 3 and then shows the unable_to_get_track_info toast, opening no info dialog.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio70128_TrackInfoToastRunnable implements Runnable
{
  final Radio70128 radio;

  Radio70128_TrackInfoToastRunnable(Radio70128 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Dialog 3 is dismissed first so the failure message is not hidden behind it; 1 is
    // Toast.LENGTH_LONG.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
