/*
 * Ends a failed track-info request on Radio141627: dialog 3 is removed and a long toast reports
 * that the track info could not be fetched. No other state changes.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

/**
 * Used when no track info can be shown; dialog 3 is closed before the message appears.
 */
final class Radio141627_TrackInfoToastRunnable implements Runnable {
    final Radio141627 owner;
    
    Radio141627_TrackInfoToastRunnable(final Radio141627 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
