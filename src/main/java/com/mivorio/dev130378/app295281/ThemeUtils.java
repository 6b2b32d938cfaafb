/*
 * Resolves a theme attribute to a style resource id, then reads single colour attributes out of
 * that style by building a new theme from the application's theme with the style applied on top.
 * getThemeStyle must run before getTextColor or getTintColor, because it sets the static context
 * that getColor takes its resources and app theme from; the style id itself passes through
 * unchanged.
 */
package com.mivorio.dev130378.app295281;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours of a theme overlay such as the toolbar theme, read in four steps: the style a theme
 * attribute names, that style, and then its text colour and its tint colour.
 */
public class ThemeUtils {

    /** The colour the screens' control fields start with, used when a style gives none. */
    private static final int DEFAULT_COLOR = 0xDFFFFFFF;

    // The context whose resources hold the style ids handed out by getThemeStyle.
    private static Context styleContext;

    /**
     * Returns the style resource id the theme attribute points to, or 0 if it is unset.
     */
    public static int getThemeResId(Context context, int attrId) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed so resourceId is the final resource;
        // false means the theme lacks the attribute, which gives 0.
        if (context.getTheme().resolveAttribute(attrId, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Takes up a style for getTextColor and getTintColor and returns the id they read it by.
     */
    public static int getThemeStyle(Context context, int styleResId) {
        // Only the application context is stored, so the static field keeps no reference to the
        // caller's activity; each call replaces it.
        styleContext = context.getApplicationContext();
        return styleResId;
    }

    /**
     * The style's primary text colour: the colour for text and icons drawn on it.
     */
    public static int getTextColor(int style) {
        return getColor(style, android.R.attr.textColorPrimary, DEFAULT_COLOR);
    }

    /**
     * The style's control tint, or the fallback when the style gives none.
     */
    public static int getTintColor(int style, int fallback) {
        return getColor(style, R.attr.colorControlNormal, fallback);
    }

    private static int getColor(int style, int attrId, int fallback) {
        // The overlay is laid over the app theme, so references to theme attributes resolve.
        Resources.Theme theme = styleContext.getResources().newTheme();
        theme.applyStyle(styleContext.getApplicationInfo().theme, true);
        // Applied second with force true, so the style's values win over the app theme's for the
        // same attribute.
        theme.applyStyle(style, true);
        TypedArray values = theme.obtainStyledAttributes(new int[]{attrId});
        // The fallback comes back when neither the style nor the app theme sets the attribute; the
        // colour is read before recycle releases the array.
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
