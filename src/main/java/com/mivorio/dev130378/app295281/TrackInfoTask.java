package com.mivorio.dev130378.app295281;

import android.os.AsyncTask;

/**
 * The base of the track info lookups a screen keeps as its pending task, so that it can cancel
 * whichever one is running. The result is the task's own: a StreamInfo, a TrackMetadata or the
 * failure, delivered to the listener on the main thread.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
