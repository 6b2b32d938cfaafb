/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched,
 * without opening the track-info dialog.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    
    final Radio56024 owner;
    
    UnableToGetInfoRunnable(final Radio56024 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
