package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio70136_TrackInfoToastRunnable implements Runnable {
  final Radio70136 this$0;

  Radio70136_TrackInfoToastRunnable(Radio70136 paramRadio70136) {
    this$0 = paramRadio70136;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    // Dialog 3 is removed first so the toast is not left behind an open dialog.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
