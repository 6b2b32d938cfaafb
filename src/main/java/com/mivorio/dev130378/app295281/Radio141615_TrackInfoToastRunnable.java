package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio141615_TrackInfoToastRunnable implements Runnable {
    final Radio141615 this$0;

    Radio141615_TrackInfoToastRunnable(Radio141615 radio141615) {
        this.this$0 = radio141615;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
