/*
 * Repeats a given tick on the main thread every INTERVAL_MS until stopped: start posts a loop that
 * reposts itself to a main-looper handler, and stop removes it. The first tick comes one interval
 * after start, not at once.
 */
package com.mivorio.dev130378.app295281;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a steady interval between start() and stop(); the screens
 * use it to blink the time view while playback is paused.
 */
public class Blinker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposted only after the tick returns, so ticks never overlap, and a tick that throws
            // ends the loop.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // A second start restarts the interval instead of adding another loop.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
