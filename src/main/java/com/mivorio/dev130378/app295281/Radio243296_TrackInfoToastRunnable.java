/*
 * Ends a track-info request on a Radio243296 screen without showing details: the progress dialog
 * closes and a toast reports that no info could be obtained.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio243296_TrackInfoToastRunnable implements Runnable {
    final Radio243296 radio;
    Radio243296_TrackInfoToastRunnable(Radio243296 radio) {
        this.radio = radio;
    }

    /**
     * Removes dialog 3 and shows a long toast in place of the track info dialog.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
