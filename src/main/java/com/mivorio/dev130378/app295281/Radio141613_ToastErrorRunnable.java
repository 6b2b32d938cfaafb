/*
 * Ends a track info request with no result. The waiting dialog goes away, and the screen's fields
 * keep whatever they held.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of a track info dialog.
 */
final class Radio141613_ToastErrorRunnable implements Runnable {
    final Radio141613 outer;

    Radio141613_ToastErrorRunnable(Radio141613 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
