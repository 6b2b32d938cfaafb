package com.mivorio.dev130378.app295281;

/**
 * Gets the result of a MetadataTask or RemoteInfoTask, on the main thread.
 */
public interface MetadataCallback {
    /** The file's tags, or null when the file has none. */
    void onMetadata(TrackMetadata m);

    /** The file could not be read. */
    void onError(String message, Throwable error);
}
