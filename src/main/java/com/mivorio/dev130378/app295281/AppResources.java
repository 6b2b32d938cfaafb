/*
 * Reads two app-wide values from a Context, the accent colour resolved through the current theme
 * and the app name string, and keeps no state.
 */
package com.mivorio.dev130378.app295281;

import android.content.Context;
import android.util.TypedValue;

/**
 * App-wide values the screens fetch once: the accent colour and the app's name, which the share
 * text falls back to.
 */
public class AppResources {

    /**
     * Returns the theme's accent colour (colorAccent).
     */
    public static int getAccentColor(Context context) {
        // With the true argument, resolveAttribute follows references, so data holds the colour
        // itself rather than a resource id; if the theme lacks the attribute, data stays as the
        // new TypedValue left it.
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        return value.data;
    }

    /**
     * Returns the app's name. The screens pass the value they fetched with getAccentColor; the
     * name does not depend on it.
     */
    public static String getAppName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
