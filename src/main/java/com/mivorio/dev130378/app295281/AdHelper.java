/*
 * Writes ad requests and refreshes to the log under the tag AdHelper; loadAd names the calling
 * screen by its class's simple name and never touches the layout it is given.
 */
package com.mivorio.dev130378.app295281;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which cannot be had here: no ad is loaded, the ad space stays
 * empty, and each call is written to the log.
 */
public class AdHelper {

    private static final String TAG = "AdHelper";

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        Log.i(TAG, "ad for " + activity.getClass().getSimpleName());
    }

    public static void refresh() {
        Log.i(TAG, "refresh");
    }
}
