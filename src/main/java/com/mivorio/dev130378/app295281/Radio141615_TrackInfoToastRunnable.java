/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio141615_TrackInfoToastRunnable implements Runnable {
    final Radio141615 owner;

    Radio141615_TrackInfoToastRunnable(Radio141615 radio141615) {
        this.owner = radio141615;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
