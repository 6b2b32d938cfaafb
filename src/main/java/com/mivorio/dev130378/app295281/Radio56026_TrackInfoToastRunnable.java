/*
 * Failure path for a track info request on Radio56026: it dismisses dialog 3 and shows the
 * unable_to_get_track_info string as a long toast, with the owner serving as the Context.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio56026_TrackInfoToastRunnable
        implements Runnable {
    final Radio56026 radio;
    
    Radio56026_TrackInfoToastRunnable(Radio56026 outer) {
        radio = outer;
    }
    
    /**
     * Closes dialog 3 and reports failure with a toast; no track fields are changed.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(
                radio, R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
    }
}
