/*
 * Opens each of three station screens with a real AudioService bound, runs the playlist manager
 * services the screen started so its playlist exists, then taps the repeat indicator three times.
 * The toasts must come in the order this track, all tracks, off, so each screen must start with
 * repeat off and one tap must move exactly one mode.
 */
package com.mivorio.dev130378.app295281;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The repeat indicator of the station's controls moves the playlist on from its repeat mode: off,
 * this track, all tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class RepeatIndicatorTest {

    @Test
    public void eachTapOfRadio56026sIndicatorTakesTheNextMode() throws Exception {
        tapThrough(Radio56026.class);
    }

    @Test
    public void eachTapOfRadio100682sIndicatorTakesTheNextMode() throws Exception {
        tapThrough(Radio100682.class);
    }

    @Test
    public void eachTapOfRadio243296sIndicatorTakesTheNextMode() throws Exception {
        tapThrough(Radio243296.class);
    }

    private void tapThrough(Class<? extends Activity> station) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Any bind to the AudioService component gets the binder of a freshly created
        // AudioService, so the screen talks to a real service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
        Activity screen = Robolectric.buildActivity(station).setup().get();
        // Its playlist comes from its manager
        Intent intent;
        // Only services whose class name ends in _PlaylistManager are run, as IntentServices on
        // this thread; the rest are taken off the queue and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().endsWith("_PlaylistManager"))
                Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(IntentService.class), intent).create().handleIntent();
            // Idling after each service delivers what it posted before the next one is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        View indicator = screen.findViewById(R.id.indicator_repeat);

        // Three taps go through every mode and end back at off, and each toast is checked right
        // after its tap.
        indicator.performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        indicator.performClick();
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        indicator.performClick();
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }
}
