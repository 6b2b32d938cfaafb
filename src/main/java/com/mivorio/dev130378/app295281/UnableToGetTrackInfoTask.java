/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info is
 * unavailable.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
    private final Radio40959 owner;

    UnableToGetTrackInfoTask(Radio40959 owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
