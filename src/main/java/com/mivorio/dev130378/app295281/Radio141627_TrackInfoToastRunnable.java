package com.mivorio.dev130378.app295281;

import android.widget.Toast;

/**
 * Used when no track info can be shown; dialog 3 is closed before the message appears.
 */
final class Radio141627_TrackInfoToastRunnable implements Runnable {
    final Radio141627 this$0;
    
    Radio141627_TrackInfoToastRunnable(final Radio141627 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
