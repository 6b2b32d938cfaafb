/*
 * Logs events and feature uses under the tag Analytics; logEvent joins category, action and label
 * with " / ", so a null part shows as the word null.
 */
package com.mivorio.dev130378.app295281;

import android.util.Log;

/**
 * Stand-in for the analytics service, which cannot be had here: each event is written to the log.
 */
public class Analytics
{
    private static final String TAG = "Analytics";

    public static void logEvent(String category, String action, String label)
    {
        Log.i(TAG, category + " / " + action + " / " + label);
    }

    public static void logFeatureUse(String feature)
    {
        Log.i(TAG, "feature " + feature);
    }
}
