/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast. It changes no
 * track-info field and logs no analytics event.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio243297_TrackInfoToastRunnable
  implements Runnable
{
  final Radio243297 radio;

  Radio243297_TrackInfoToastRunnable(Radio243297 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first so it does not stay open behind
    // the message.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
