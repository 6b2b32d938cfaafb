/*
 * Keeps one CacheItem (file name, cached flag, state, progress) per key and stores the whole set
 * in a small binary file. Setters create a record on first use through obtain; getters never add
 * one, and an unknown key reads as an unstored empty item. Only setState notifies statusListener,
 * and only when the state really changes. The loader, saver and updater services use read and
 * write to move a map to and from the app's private files.
 */
package com.mivorio.dev130378.app295281;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries by key. The files live in one cache directory on external storage; the map
 * holds only their names. Each state change is told to statusListener.
 */
public class AudioCacheMap {
    public interface MapDeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * A single static instance with no delete listener; anything set on it is seen by every holder
     * of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Set from outside; null means no one hears of state changes. It is called inside setState
     * while this map's lock is held.
     */
    public PlaylistLoader.StatusListener statusListener;
    public MapDeleteListener deleteListener;

    /**
     * Guarded by this object's monitor: every method that touches it is synchronized or is only
     * called from one that is.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Not synchronized itself, because its callers already hold the lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        // Setting the same state twice does nothing, so the listener hears each change once.
        if (item.state == state)
            return;

        item.state = state;
        if (statusListener != null)
            statusListener.onStatusChanged(key, state);
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setFilename(String key, String filename) {
        obtain(key).fileName = filename;
    }

    /**
     * The item of a key, or an empty item that is not stored when the key is not tracked.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The full path of a key's file, "" when the key has no file name. A name that is not a key
     * is taken as a file name in the cache directory (the screens pass CacheItem.fileName).
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // For a tracked key the stored name is used, so a tracked key with no file name gives "";
        // an untracked "a.mp3" gives the cache directory path ending in /Mivorio/a.mp3.
        String name = (item != null) ? item.fileName : key;
        if ((name == null) || name.isEmpty())
            return "";
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * The map has no Context, so the folder is found through Environment: one folder in the
     * shared Podcasts directory, which the app may write by path on newer platforms too.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), "Mivorio").getAbsolutePath();
    }

    /**
     * The hash of the key keeps apart different URLs that end in the same file name.
     */
    public String createFilename(String key) {
        // Two URLs on different hosts that both end in ep1.mp3 get different hex prefixes unless
        // their hash codes collide; a negative hash code comes out as eight hex digits of its
        // two's-complement form.
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    /**
     * The entries of other are put into this map, replacing entries of the same key.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Holding the other map's lock stops it from changing during the copy. putAll copies
        // references, so both maps then share the same CacheItem objects, and neither listener
        // hears of the merged states.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Layout: an int count, then for each entry the key, file name, cached flag, state name and
     * progress. read consumes the same fields in the same order, so changing one side alone makes
     * every saved file unreadable.
     */
    synchronized void write(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // writeUTF cannot take null, so a missing name is stored as "" and read turns ""
                // back into null.
                out.writeUTF((item.fileName != null) ? item.fileName : "");
                out.writeBoolean(item.cached);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    static AudioCacheMap read(File file) throws IOException {
        // The map comes back with no listeners; whoever takes it must set statusListener and
        // deleteListener.
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // A count of zero or less gives an empty map. A short file throws EOFException, and an
            // unknown state name makes valueOf throw IllegalArgumentException, which is not an
            // IOException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                String fileName = in.readUTF();
                item.fileName = fileName.isEmpty() ? null : fileName;
                item.cached = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }
}
