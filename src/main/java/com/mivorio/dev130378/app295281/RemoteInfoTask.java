/*
 * Runs a MediaMetadataRetriever on a remote URL in the background and hands MetadataTask.deliver
 * either the tags read or the RuntimeException thrown, for the callback.
 */
package com.mivorio.dev130378.app295281;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on a server, given its URL.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {
    private final MetadataCallback callback;

    public RemoteInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return MetadataTask.read(retriever);
        } catch (RuntimeException e) {
            // Returned rather than thrown so that onPostExecute can pass the failure on.
            return e;
        } finally {
            // Release runs after both a successful read and a failure.
            MetadataTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        MetadataTask.deliver(callback, result);
    }
}
