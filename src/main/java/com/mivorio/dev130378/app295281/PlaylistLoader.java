/*
 * Declares the operations a caller performs on cache entries addressed by a string key, plus two
 * file-level calls that choose and merge the store behind those entries. It also declares a
 * callback type that reports a key's new state. One caller in this program switches to a shared
 * file before merging its own file into it.
 */
package com.mivorio.dev130378.app295281;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its clients: downloads into the audio cache and the state of each
 * cached key. (Playlist.PlaylistLoader, the playlist file reader, is another class.)
 */
public interface PlaylistLoader {
    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent onFinished);

    boolean download(String key);

    void setProgress2(String key, int progress);

    void setCached(String key, boolean cached);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    void switchFile(String filename);

    void mergeCacheFile(String filename);

    CacheItem getCacheItem(String key);

    boolean isTracked(String key);

    boolean isInCache(String key);

    String getCachePath(String key);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
