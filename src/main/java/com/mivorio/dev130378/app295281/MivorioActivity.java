/*
 * Shared lifecycle for the station screens. onCreate asks the subclass for its layout. When the
 * subclass enables it, onCreate takes the toolbar from that layout as the action bar and shows Up
 * only if a parent is reachable. It also schedules onDelayedAdLoad for one second later.
 * onPostCreate reads the theme's toolbar colours and passes them to onToolbarSwatchReady. Up in
 * the options menu restarts the first parent screen and finishes this one.
 */
package com.mivorio.dev130378.app295281;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the station screens. onCreate sets the screen's layout through the setContentView()
 * hook and installs the layout's toolbar as the action bar; the toolbar colours, the deferred ad
 * load and Up to the parent screen are handled here. The base shows no dialogs, so the ids the
 * screens use (2 and 3) stay theirs.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** How long after creation onDelayedAdLoad is called. */
    private static final long AD_DELAY_MS = 1000;

    /**
     * Checks whether a parent activity is reachable: the screen must name one, and the manifest
     * must declare it. The key is the section the screen belongs to; this app has the one.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        public boolean isReachable(Activity activity, String key) {
            // Only MivorioActivity screens report parents, so any other activity is never
            // reachable; only the first parent name is checked, as Up uses only that one.
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            try {
                // The package manager lookup tells whether the manifest declares the name; the
                // returned info itself is not used.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    /**
     * Created along with the activity on the main thread, so it posts to the main looper.
     */
    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    /** Class names of the parent screens; Up goes to the first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below, since the toolbar comes from the layout set here; a
        // layout without R.id.toolbar leaves no support action bar.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }

        // Removed again in onDestroy, so a screen closed within the delay never gets
        // onDelayedAdLoad.
        handler.postDelayed(delayedAdLoad, AD_DELAY_MS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's onCreate has inflated its controls by now, so they can take the colours.
        int swatchColor = -1;
        TypedValue value = new TypedValue();
        // resolveRefs follows a reference to a colour resource. Only a plain colour value is
        // accepted; anything else, such as a colour state list, leaves swatchColor at -1.
        if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            swatchColor = value.data;
        }
        int textColor = -1;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // When getThemeResId gives 0, textColor stays -1.
        if (toolbarTheme != 0) {
            textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
        }
        onToolbarSwatchReady(swatchColor, textColor);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            // Without a support action bar, the window title is set instead.
            setTitle(titleResId);
        }
    }

    /**
     * Called once the toolbar colours are known: the toolbar's background and the colour for text
     * and icons on it, each -1 when unknown.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Called on the UI thread a short while after onCreate. */
    public void onDelayedAdLoad() {
    }

    /**
     * The screens end onCreateOptionsMenu(Menu) with this, after inflating their own menu. The
     * base adds no items of its own, so the flag asks for nothing here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when a parent is reachable; otherwise the item goes to the
        // default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent();
            // Relies on isParentReachable being true only when getParentClassNamesArray has an
            // entry; an empty array would throw at index 0.
            intent.setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP reuses a parent already in the task and closes the screens above it, and
            // finish removes this one, so repeated Up does not stack copies.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
