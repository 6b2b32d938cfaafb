/*
 * Failure Runnable for Radio70134: it removes progress dialog 3 and shows the
 * unable_to_get_track_info toast, opening no track-info dialog.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

final class Radio70134_TrackInfoToastRunnable
        implements Runnable
{

    final Radio70134 outer;

    Radio70134_TrackInfoToastRunnable(Radio70134 paramRadio70134) {

        outer = paramRadio70134;
    }

    @Override
    public final void run()
    {

        outer.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
