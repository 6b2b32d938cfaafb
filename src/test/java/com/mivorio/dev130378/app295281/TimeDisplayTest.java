/*
 * Robolectric unit tests for two small helpers: TimeFormatter turns milliseconds into minute and
 * second text, and Blinker calls a Runnable on a repeating schedule on the main looper.
 */
package com.mivorio.dev130378.app295281;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TimeDisplayTest {

    @Test
    public void formatsWholeSecondsAsMinutesAndPaddedSeconds() {
        // Milliseconds are cut down to whole seconds, not rounded: 999 gives 0:00 and 59999 gives
        // 0:59.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("0:09", TimeFormatter.format(9999));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:00", TimeFormatter.format(60000));
        // Minutes are not wrapped into hours, so 75 minutes shows as 75:00.
        assertEquals("75:00", TimeFormatter.format(75 * 60000));
    }

    @Test
    public void blinkerTicksAtOneStepUntilStoppedEvenWhenStartedTwice() {
        final int[] ticks = {0};
        Blinker blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        blinker.start();
        blinker.start();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Four ticks in 2000 idle milliseconds means one tick every 500 ms; the second start must
        // not add a second schedule, or the count would be higher.
        assertEquals(4, ticks[0]);

        blinker.stop();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(4, ticks[0]);
    }
}
