/*
 * Reads the title, artist, album, year and genre of an asset in the background and reports them on
 * the main thread. doInBackground returns the tags, null, or the exception thrown. onPostExecute
 * passes that single result to deliver, which picks the callback method by the result's type.
 */
package com.mivorio.dev130378.app295281;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file in the app's assets.
 */
public class MetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    private final MetadataCallback callback;

    public MetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset's descriptor can cover a larger file, so the start offset and length select
            // the asset's bytes within it.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            // Returned rather than thrown, so a failure to read the source crosses to the main
            // thread and reaches onError.
            return e;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        deliver(callback, result);
    }

    /** The retriever's tags, or null when it has none of them. */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        metadata.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        if (metadata.title == null && metadata.artist == null && metadata.album == null
                && metadata.year == null && metadata.genre == null) {
            // A file with none of the five tags yields null, which reaches onMetadata, not
            // onError.
            return null;
        }
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // A failing release is only printed, so it never replaces the result already returned.
            e.printStackTrace();
        }
    }

    static void deliver(MetadataCallback callback, Object result) {
        if (result instanceof Throwable) {
            Throwable error = (Throwable) result;
            callback.onError(error.getMessage(), error);
        } else {
            callback.onMetadata((TrackMetadata) result);
        }
    }
}
