/*
 * Ends a failed track-info request on the activity by closing dialog 3 and showing
 * unable_to_get_track_info as a long toast. It needs nothing but the activity.
 */
package com.mivorio.dev130378.app295281;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev130378.app295281:
//            Radio70135, R

final class Radio70135_TrackInfoToastRunnable
    implements Runnable
{

    Radio70135_TrackInfoToastRunnable(Radio70135 radio70135)
    {
        outer = radio70135;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. The dialog is removed first so the message is not
        // hidden behind it.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    private final Radio70135 outer;
}
