/*
 * Holds one cache entry's mutable state; every field is public or package-visible and set directly
 * by its users, with no checks.
 */
package com.mivorio.dev130378.app295281;

/**
 * One entry of the audio cache: its state, whether its file is cached, and the file name in the
 * cache directory.
 */
public class CacheItem {
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public boolean cached;
    /**
     * A new item starts as NONE, with cached false and no file name.
     */
    public CacheState state = CacheState.NONE;
    public String fileName;
    int progress;

    /**
     * A fresh item that belongs to no map, for keys that are not tracked.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
