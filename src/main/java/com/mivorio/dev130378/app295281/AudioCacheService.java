/*
 * Keeps one active AudioCacheMap of audio items for the cache file named by currentFile, and runs
 * the work around it through other services. It starts the loader, saver, downloader and updater
 * with intents and listens for their results through LocalBroadcastManager, then sends its own
 * AudioCache broadcasts. Shared state ties the flow together: savingFile and loadingFile block a
 * repeat save or load of the same file, pendingDownloads and activeDownloads decide when the
 * download notification leaves the foreground, and lastChangeTime against lastSaveTime decides
 * whether a save is due. onCreate must run first, because it sets localBroadcast and registers the
 * receivers, and onDestroy unregisters them before a last save.
 */
package com.mivorio.dev130378.app295281;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The PlaylistLoader methods below act on whatever cacheMap holds at the time of the call, so a
 * file switch or a merge changes which map later calls read and write.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements PlaylistLoader {
    /**
     * When set, it is called after the STATUS_CHANGE broadcast for each status change, with the
     * same key and status.
     */
    private PlaylistLoader.StatusListener externalListener;

    /**
     * Set in onCreate, and every send method and receiver reply goes through it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcast;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in progress, and "" when none. startSaver refuses a
     * second save of the same name while it is set, and the saver receiver clears it on SAVED,
     * CANCELLED or ERROR.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file being loaded through requestLoad, and "" when none. Merge loads started by
     * mergeCacheFile do not set it.
     */
    private String loadingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. startDownload raises it, and the
     * receivers lower it and clamp it at zero, at which point the notification is removed.
     */
    private int activeDownloads;

    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Wall-clock time at which the current save was started. The saver receiver copies it into
     * lastSaveTime when that save is confirmed.
     */
    private long saveStartTime;

    /**
     * Static, so the maps outlive any one service instance. It is created lazily as a
     * ConcurrentHashMap, keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Keys of downloads this service is following. It is null instead of empty once its last key
     * is removed.
     */
    private Set<String> pendingDownloads;
    /**
     * "" means no cache file has been chosen yet, and switchFile then merges the entries gathered
     * so far into the first file it switches to.
     */
    private String currentFile = "";
    /**
     * A file to load once the running save ends. The saver receiver requests it on any save
     * outcome, and requestLoad clears it when it starts that load.
     */
    private String queuedFile = "";

    /**
     * A null or empty name is ignored, and a null map removes the entry. For example, ("a.cache",
     * map) stores the map and ("a.cache", null) drops it.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if ((filename == null) || (filename.length() <= 0))
            return;

        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();

        if (cacheMaps == null)
            return;

        if (cacheMap != null)
            cacheMaps.put(filename, cacheMap);
        else cacheMaps.remove(filename);
    }

    /**
     * Returns null for an empty name, or when nothing has been registered since the class was
     * loaded.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename == null) || (filename.length() <= 0) || (cacheMaps == null))
            return null;

        return cacheMaps.get(filename);
    }

    /**
     * Saves the map in use under currentFile only when a change is newer than the last confirmed
     * save. startSaver still skips the save when that file is already being saved.
     */
    private void persistIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Stores "notfound_" plus the file name as true in the private preferences
     * "AudioCacheService", so a file "a.cache" gets the key "notfound_a.cache". apply writes
     * asynchronously, and mergeCacheFile reads this flag to skip later merge loads of that file.
     */
    private static void markNotFound(Context context, String file) {
        if ((file != null) && !file.isEmpty()) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only the file name goes into the intent. The map is registered in the static registry under
     * that name first, so it can be looked up by that name.
     */
    private void startSaver(String file, AudioCacheMap cacheMap) {
        if ((file == null) || file.isEmpty() || (cacheMap == null) || file.equals(savingFile))
            return;

        Intent saver = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(file, cacheMap);
        saver.putExtra("com.mivorio.dev130378.app295281.extra.FILENAME", file);
        // Set before the start, so a second call for the same file returns at the guard until the
        // saver receiver clears it.
        savingFile = file;
        // Taken at the start rather than at completion. A change stamped after this time keeps
        // hasUnsavedChanges true even once this save is confirmed.
        saveStartTime = System.currentTimeMillis();
        // The saver is started as a foreground service, unlike the loader, which uses
        // startService.
        ContextCompat.startForegroundService(this, saver);
    }

    /**
     * A map that is already registered is reused and has its listeners taken over. When
     * forceReload is set, the entries of the map in use are merged into it first. If no map is
     * registered, a fresh one is created, with those entries when forceReload is set, and a load
     * from storage is requested.
     */
    private void setCurrentFile(String filename, boolean forceReload) {
        AudioCacheMap existingMap = getCacheMap(filename);
        if (existingMap == null) {
            AudioCacheMap previousMap = cacheMap;
            // The new map carries the delete listener from its creation, and the status listener
            // is attached just below.
            cacheMap = new AudioCacheMap(mapDeleteListener);
            if (forceReload && (previousMap != null))
                cacheMap.mergeFrom(previousMap);
            cacheMap.statusListener = statusListener;
            // Registering the map before the load request means a later setCurrentFile for the
            // same name takes the existing-map branch instead of requesting a second load.
            registerCacheMap(filename, cacheMap);
            requestLoad(filename);
        } else {
            existingMap.deleteListener = mapDeleteListener;
            existingMap.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already the one in use.
            if (forceReload && (cacheMap != null) && (existingMap != cacheMap)) {
                existingMap.mergeFrom(cacheMap);
            }
            cacheMap = existingMap;
        }
        // Set last. switchFile and the receivers compare incoming names against it.
        currentFile = filename;
    }

    /**
     * Both times are wall-clock milliseconds. lastChangeTime is set by status changes and loads,
     * and lastSaveTime only when the saver confirms the save, to the time that save started, so
     * changes made during the save stay unsaved. Both start at 0, so there is nothing to save
     * until the first change.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and then shared. Callers change the content text or progress on the same builder,
     * so a progress bar set by one update stays in later builds until it is set again. The
     * "audio_cache" channel id matches the channel that onCreate creates on API 26 and later.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * The set semantics keep one entry per key, so a key tracked by both startDownload and a
     * DOWNLOADING broadcast is removed by a single remove.
     */
    private void trackDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(key);
    }

    /**
     * Always writes the map in use under the given name. switchFile calls it for the old file
     * before replacing the map.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Turns a delete result reported by a map into a DELETED broadcast, or into an ERROR broadcast
     * that carries the file path in its message.
     */
    private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success)
                sendDeleted(key, path);
            else sendDeleteError(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Must be declared after mapDeleteListener, because field initializers run in textual order
     * and this one reads that listener. It is set to null in onDestroy.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    /**
     * Every status change marks the cache as unsaved by stamping lastChangeTime, then broadcasts
     * STATUS_CHANGE with the status name and the key before any external listener hears of it.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev130378.app295281.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev130378.app295281.extra.STATUS", status.name());
            broadcast.putExtra("com.mivorio.dev130378.app295281.extra.FILE", key);
            localBroadcast.sendBroadcast(broadcast);

            if (externalListener != null)
                externalListener.onStatusChanged(key, status);
        }
    };

    /**
     * Returns early for an empty name or for the file already loading. loadingFile is cleared
     * again by the loader receiver on a LOADED for currentFile, CANCELLED, FILE_NOT_FOUND or
     * ERROR.
     */
    void requestLoad(String fileName) {
        if ((fileName == null) || fileName.isEmpty() || fileName.equals(loadingFile))
            return;

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.mivorio.dev130378.app295281.extra.FILENAME", fileName);
        loadingFile = fileName;
        startService(loadIntent);

        // Clearing the queued name here stops the saver receiver from requesting the same load a
        // second time.
        if (fileName.equals(queuedFile))
            queuedFile = "";
    }

    void sendLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev130378.app295281.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev130378.app295281.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE, whereas
     * sendDeleteError fills both. Listeners can tell the two apart by these extras.
     */
    void sendError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev130378.app295281.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev130378.app295281.extra.FILE", "");
        localBroadcast.sendBroadcast(broadcast);
    }

    void sendCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev130378.app295281.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev130378.app295281.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(broadcast);
    }

    void sendDeleted(String key, String filepath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev130378.app295281.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev130378.app295281.extra.TO_PATH", filepath);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Sent both by the downloader receiver for the map in use and by the updater receiver for
     * downloads recorded in other cache files.
     */
    void sendDownloaded(String key, String filepath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev130378.app295281.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev130378.app295281.extra.TO_PATH", filepath);
        localBroadcast.sendBroadcast(broadcast);
    }

    void sendDeleteError(String key, String error) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev130378.app295281.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE", error);
        broadcast.putExtra("com.mivorio.dev130378.app295281.extra.FILE", key);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * The counter is raised and the service goes to the foreground only past the early returns. The
     * receivers lower it only for keys found in pendingDownloads or for downloads tied to
     * currentFile, and the notification is removed only when the count reaches zero. A repeated
     * request for a key already pending returns here, so the count does not rise for it again.
     */
    @Override
    public boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent onFinished) {
        // isPending accepts a null key, so this check safely comes before the null test below. A
        // key already pending reports success without a new request.
        if (isPending(key))
            return true;

        if (((cacheMap == null) || (key == null)) || key.isEmpty())
            return false;

        // Se pedimos para downloadar um arquivo que ja existe, recusar o pedido
        if (!overwrite && cacheMap.isCached(key)) {
            String filepath = cacheMap.getPath(key);

            // An entry marked cached whose file has gone missing falls through to a fresh download
            // instead of being reported as already in the cache.
            if (new File(filepath).exists()) {
                // This state change goes through statusListener, so it also marks the cache as
                // unsaved.
                cacheMap.setState(key, CacheItem.CacheState.READY);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev130378.app295281.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", key);
                broadcast.putExtra("com.mivorio.dev130378.app295281.extra.TO_PATH", filepath);
                localBroadcast.sendBroadcast(broadcast);
                return true;
            }
        }

        // Without a network the method returns false before it changes any state, the counter or
        // the notification.
        if (!NetworkUtils.isAvailable())
            return false;

        Notification notification = getDownloadNotificationBuilder()
                .setContentText("")
                .build();
        // Every increment here must be matched by a decrement in one of the receivers, or the
        // notification stays in the foreground.
        activeDownloads++;
        // PROGRESS updates reuse this notification id, so all downloads share one notification.
        startForeground(R.id.audio_download_notification, notification);

        // The QUEUED state lets cancelDownload send a cancel even before the downloader reports
        // DOWNLOADING.
        cacheMap.setState(key, CacheItem.CacheState.QUEUED);
        File cacheDir = new File(cacheMap.getDirectory());
        // mkdirs returns false when the directory already exists, and the code goes on either way.
        cacheDir.mkdirs();
        String filename = cacheMap.createFilename(key);
        // The new name is stored before getPath is called for TO_PATH, so the download targets the
        // freshly created file name.
        cacheMap.setFilename(key, filename);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", key);
        downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.TO_PATH", cacheMap.getPath(key));
        downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", autoplay);
        // Stamps the download with the file that was current when it was requested. The receivers
        // compare this stamp with currentFile to tell whether a result belongs to the map in use
        // after a switch.
        downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.TIMESTAMP", System.currentTimeMillis());
        if (onFinished != null)
            downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", onFinished);
        downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        // Responses of type text/html are listed to the downloader as unacceptable, so they are
        // not stored as audio.
        downloadIntent.putStringArrayListExtra("com.mivorio.dev130378.app295281.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(downloadIntent);
        // Tracked only after the start. The receivers look the key up here to decide whether to
        // lower the counter.
        trackDownload(key);

        return true;
    }

    @Override
    public boolean download(String key) {
        // Same as startDownload without overwrite, autoplay or completion intent, so a file
        // already in the cache is reported as ALREADY_IN_CACHE instead of being fetched again.
        return startDownload(key, false, false, null);
    }

    @Override
    public void setProgress2(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    @Override
    public void setCached(String key, boolean cached) {
        if (cacheMap != null)
            cacheMap.setCached(key, cached);
    }

    /**
     * Only QUEUED and DOWNLOADING items get a cancel request, and other states are ignored. The
     * counter and pending set change only when the downloader's CANCELLED broadcast comes back.
     */
    @Override
    public void cancelDownload(String key) {
        if ((cacheMap == null) || (key == null) || key.isEmpty())
            return;

        CacheItem.CacheState state = cacheMap.getState(key);
        if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
            Intent cancelIntent = new Intent("com.mivorio.dev130378.app295281.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", key);
            cancelIntent.putExtra("com.mivorio.dev130378.app295281.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(cancelIntent);
        }
    }

    /**
     * Returns false when there is nothing to delete. Otherwise it returns true even though the
     * deletion runs asynchronously and may still fail, and the outcome arrives as a DELETED or
     * ERROR broadcast.
     */
    @Override
    public boolean deleteCachedFile(final String key) {
        if ((cacheMap == null) || (key == null) || (key.length() <= 0))
            return false;

        if (!cacheMap.isCached(key)) {
            return false;
        }

        final String filepath = cacheMap.getPath(key);
        // A cached entry without a path reports success and leaves the map unchanged.
        if ((filepath == null) || (filepath.length() <= 0)) {
            // no path known for this key
            return true;
        }

        File f = new File(filepath);
        // A file that is already missing only resets the item, and no DELETED broadcast is sent on
        // this path.
        if (!f.exists()) {
            // file already gone, only reset the item
            cacheMap.setCached(key, false);
            cacheMap.setState(key, CacheItem.CacheState.READY);
            return true;
        }

        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean result) {
                // The item is reset only after the file is actually gone. On failure it stays
                // marked as cached.
                if (result) {
                    cacheMap.setCached(key, false);
                    cacheMap.setState(key, CacheItem.CacheState.READY);
                    sendDeleted(key, filepath);
                } else sendDeleteError(key, getString(R.string.unable_to_delete_file, filepath));
            }
        }).execute(filepath);

        return true;
    }

    /**
     * Unlike the interface methods, this one has no override, and it does nothing when cacheMap is
     * null after onDestroy.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setState(key, status);
    }

    /**
     * Example: moving from "a" to "b" registers the map under "a" and starts saving it, then takes
     * the map registered for "b", or creates an empty one and loads "b". With no current file, the
     * map in use is merged into the one for "b".
     */
    @Override
    public void switchFile(String filename) {
        if (filename.length() <= 0)
            return;

        if (cacheMap != null) {
            if (filename.equals(currentFile)) {
                // we're already on it
                return;
            }

            if ((currentFile == null) || (currentFile.length() <= 0)) {
                setCurrentFile(filename, true);
                return;
            }

            // Re-registering the map under the old name keeps it reachable after cacheMap is
            // replaced, both for the saver and for a later switch back.
            registerCacheMap(currentFile, cacheMap);
            saveCache(currentFile);
        }

        // Also reached when cacheMap is null, in which case no save of the old file is started.
        setCurrentFile(filename, false);
    }

    /**
     * The loaded file is merged into the map in use, then deleted, by the loader receiver. No
     * loadingFile guard applies, so several merges can run at once.
     */
    @Override
    public void mergeCacheFile(String filename) {
        if (filename.length() <= 0)
            return;

        boolean found = true;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
                found = !prefs.getBoolean("notfound_"+filename, false);
        }

        // The current file is never merged into itself.
        if (found && !filename.equals(currentFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev130378.app295281.extra.FILENAME", filename);
            loadIntent.putExtra("com.mivorio.dev130378.app295281.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

    @Override
    public CacheItem getCacheItem(String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        // Without a map, the getters answer as if the key were unknown: an empty item, false, or
        // "".
        return CacheItem.empty();
    }

    @Override
    public boolean isTracked(String key) {
        if (cacheMap != null)
            return cacheMap.contains(key);
        return false;
    }

    @Override
    public boolean isInCache(String key) {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        return false;
    }

    @Override
    public String getCachePath(String key) {
        if (cacheMap != null)
            return cacheMap.getPath(key);
        return "";
    }

    boolean isPending(String key) {
        if ((pendingDownloads == null) || (key == null))
            return false;
        return pendingDownloads.contains(key);
    }

    /**
     * Handles the loader's four outcomes. Merge loads and ordinary loads of currentFile are told
     * apart by the MERGE_AND_DELETE extra echoed in each broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app295281.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.FILENAME");
                if ((filename != null) && !filename.isEmpty()) {
                    if (intent.getBooleanExtra("com.mivorio.dev130378.app295281.extra.MERGE_AND_DELETE", false)) {
                        if (!filename.equals(currentFile)) {
                            boolean merged = false;
                            // The merge only happens when a map has been registered under the
                            // loaded file's name. If none is found, nothing changes and no LOADED
                            // broadcast is sent.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = mapDeleteListener;
                                map.statusListener = statusListener;

                                if ((map != cacheMap) && (cacheMap != null)) {
                                    // The entries of the map in use are merged into the loaded
                                    // map, which then replaces it as cacheMap.
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                // The merged map is registered under currentFile rather than the
                                // merged file, so later saves and switches for the current file
                                // find it.
                                registerCacheMap(currentFile, cacheMap);
                                // Now we have to delete the file, if it is there
                                final File file = getFileStreamPath(filename);
                                final String absolutepath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean result) {
                                            // it was a silent deletion.. no feedback
                                        }
                                    }).execute(absolutepath);
                                }

                                // Flagging the file and dropping its registry entry stops
                                // mergeCacheFile from loading it again and lets its map be
                                // collected.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);
                                merged = true;
                            }

                            if (merged) {
                                // The merge counts as an unsaved change, so the next
                                // persistIfChanged writes the combined map.
                                lastChangeTime = System.currentTimeMillis();
                                sendLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        // forceReload merges the entries of the map in use into the freshly loaded
                        // map that was registered under this name.
                        setCurrentFile(filename, true);

                        if (filename.equals(queuedFile))
                            queuedFile = "";

                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev130378.app295281.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.FILENAME");
                // Only the load started through requestLoad is tracked in loadingFile, so other
                // cancels are ignored.
                if ((filename != null) && filename.equals(loadingFile)) {
                    sendCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev130378.app295281.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev130378.app295281.extra.MERGE_AND_DELETE", false)) {
                    // A merge source that does not exist is recorded silently, with no broadcast.
                    // markNotFound ignores a null or empty name.
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loadingFile)) {
                    sendError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev130378.app295281.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.FILENAME");
                // Merge load errors produce no broadcast. Only the tracked ordinary load reports
                // ERROR.
                if (!intent.getBooleanExtra("com.mivorio.dev130378.app295281.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && filename.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Each of the three save outcomes clears savingFile and starts any queued load. Only SAVED
     * moves lastSaveTime, so a cancelled or failed save leaves the changes unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app295281.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    // Example: the save starts at 1000, a status change happens at 1500, and SAVED
                    // arrives at 2000. lastSaveTime becomes 1000, which is below 1500, so the
                    // cache still counts as unsaved.
                    lastSaveTime = saveStartTime;

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev130378.app295281.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev130378.app295281.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(broadcast);

                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        requestLoad(queuedFile);
                        // Also cleared here because requestLoad returns early, without clearing
                        // it, when that file is already loading.
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev130378.app295281.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    sendCancelled(filename);
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        requestLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev130378.app295281.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    sendError();
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        requestLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives results from the updater, which this service starts for finished downloads stamped
     * with another cache file. The counter drops only for keys still pending, so a download
     * already counted down by the downloader receiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev130378.app295281.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.KEY");
                if ((key == null) || key.isEmpty())
                    return;

                final String filepath = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.PATH");

                if (intent.getBooleanExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false)) {
                    PendingIntent onFinished = intent.getParcelableExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT");
                    if (onFinished != null) {
                        try {
                            // A completion intent that was cancelled in the meantime is ignored,
                            // and the DOWNLOADED broadcast is still sent.
                            onFinished.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                if (isPending(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    sendDownloaded(key, filepath);

                    activeDownloads--;
                    // Once the last followed download ends, the counter is clamped at zero, a save
                    // runs if anything changed, and stopForeground(true) removes the notification.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                } else {
                    sendDownloaded(key, filepath);
                }
            } else if ("com.mivorio.dev130378.app295281.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.KEY");
                if ((key == null) || key.isEmpty())
                    return;

                // Cancels and errors for keys this service is not following change nothing and
                // send no broadcast.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev130378.app295281.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.KEY");
                if ((key == null) || key.isEmpty())
                    return;

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's events. Receivers are unregistered in onDestroy before cacheMap is
     * set to null, so cacheMap is never null here. An event is applied to the map when its stamp
     * matches currentFile or when the map already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.AUDIO_CACHE_FILENAME");
            // A null stamp never matches, so such events depend only on whether the map holds the
            // key.
            final boolean matchesCurrentFile = ((audioCacheFilename != null) && audioCacheFilename.equals(currentFile));

            if ("com.mivorio.dev130378.app295281.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.FROM_URI");
                if ((key == null) || key.isEmpty())
                    return;

                if (matchesCurrentFile || cacheMap.contains(key)) {
                    final String filepath = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.TO_PATH");
                    cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                    // The key is tracked without raising the counter. The clamp at zero keeps the
                    // counter from going negative when its completion later lowers it.
                    trackDownload(key);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev130378.app295281.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", key);
                    broadcast.putExtra("com.mivorio.dev130378.app295281.extra.TO_PATH", filepath);
                    localBroadcast.sendBroadcast(broadcast);
                }
            }

            if ("com.mivorio.dev130378.app295281.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.FROM_URI");
                if ((key == null) || key.isEmpty())
                    return;

                if (matchesCurrentFile || cacheMap.contains(key)) {
                    final String filepath = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.TO_PATH");

                    // The item is marked cached before its state becomes DOWNLOADED.
                    cacheMap.setCached(key, true);
                    cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                    if (intent.getBooleanExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false)) {
                        PendingIntent onFinished = intent.getParcelableExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT");
                        if (onFinished != null) {
                            try {
                                onFinished.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Evaluated before the key is removed from the pending set below, because
                    // isPending would return false afterwards.
                    boolean wasTracked = matchesCurrentFile || isPending(key);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    sendDownloaded(key, filepath);

                    // The counter drops only for downloads of the current file or for pending
                    // keys. A finished download that the map only happens to contain leaves the
                    // count alone.
                    if (wasTracked) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // The download belongs to another cache file: let the updater record it there
                if (!matchesCurrentFile) {
                    // This path runs even when the map in use also holds the key. In that case the
                    // map was updated above and the key is no longer pending, so the updater's
                    // reply does not lower the counter again.
                    final String filepath = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.TO_PATH");
                    if ((audioCacheFilename != null) && !audioCacheFilename.isEmpty() &&
                            (key != null) && !key.isEmpty() &&
                            (filepath != null) && !filepath.isEmpty()) {
                        Intent notifier = new Intent("com.mivorio.dev130378.app295281.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            notifier.putExtras(intent.getExtras());
                        notifier.putExtra("com.mivorio.dev130378.app295281.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        notifier.putExtra("com.mivorio.dev130378.app295281.extra.KEY", key);
                        notifier.putExtra("com.mivorio.dev130378.app295281.extra.PATH", filepath);
                        // Started as a foreground service, like the saver.
                        ContextCompat.startForegroundService(AudioCacheService.this, notifier);
                    }
                }
            }

            if ("com.mivorio.dev130378.app295281.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.FROM_URI");
                if ((key == null) || key.isEmpty())
                    return;

                if (!matchesCurrentFile && !cacheMap.contains(key))
                    return;

                long downloaded = intent.getLongExtra("com.mivorio.dev130378.app295281.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.mivorio.dev130378.app295281.extra.TOTAL_BYTES", 0);

                // Try using the file name as content
                String filename = "";
                String filepath = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.TO_PATH");
                if (filepath != null) {
                    // Example: "/data/cache/abc.mp3" gives "abc.mp3". A path with only backslashes
                    // is cut at the last backslash, and a path with neither is used whole.
                    int pos = filepath.lastIndexOf('/');
                    if (pos < 0)
                        pos = filepath.lastIndexOf('\\');
                    if (pos >= 0)
                        filename = filepath.substring(pos + 1);
                    else filename = filepath;
                }

                Notification notification = getDownloadNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int)total, (int)downloaded, false)
                        .build();
                // Uses the id held by startForeground, so the foreground notification is updated
                // in place instead of a second one being posted.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.mivorio.dev130378.app295281.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.FROM_URI");
                if ((key == null) || key.isEmpty())
                    return;

                if (!matchesCurrentFile && !cacheMap.contains(key))
                    return;

                // The state is recorded for any known key, even one this service is not following.
                // Only followed keys go on to lower the counter.
                cacheMap.setState(key, CacheItem.CacheState.CANCELLED);

                if (!matchesCurrentFile && !isPending(key))
                    return;

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    persistIfChanged();
                    stopForeground(true);
                }
            }

            if ("com.mivorio.dev130378.app295281.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.FROM_URI");
                if ((key == null) || key.isEmpty())
                    return;

                if (!matchesCurrentFile && !cacheMap.contains(key))
                    return;

                cacheMap.setState(key, CacheItem.CacheState.ERROR);

                // The downloader's ERROR_MESSAGE text is forwarded in the FILE extra. Without it,
                // sendError broadcasts an empty FILE.
                String file = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                if ((file != null) && !file.isEmpty()) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev130378.app295281.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev130378.app295281.extra.FILE", file);
                    localBroadcast.sendBroadcast(broadcast);
                }
                else sendError();

                if (!matchesCurrentFile && !isPending(key))
                    return;

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    persistIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Clients that bind receive a ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks Android to call onRebind, instead of onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The low-importance "audio_cache" channel
        // is hidden on the lock screen and has no badge, lights or vibration, and it must exist
        // before startForeground posts on that channel.
        if (Build.VERSION.SDK_INT >= 26) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY map is replaced with a private one, so the listeners are never attached
        // to the shared instance.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
            cacheMap = new AudioCacheMap(mapDeleteListener);
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only if its field is still null. onDestroy resets the
        // fields, so a recreated service registers them again.
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.mivorio.dev130378.app295281.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.mivorio.dev130378.app295281.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.mivorio.dev130378.app295281.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.mivorio.dev130378.app295281.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.mivorio.dev130378.app295281.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcast.registerReceiver(downloaderReceiver, downloaderIntentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.mivorio.dev130378.app295281.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.mivorio.dev130378.app295281.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.mivorio.dev130378.app295281.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, saverIntentFilter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.mivorio.dev130378.app295281.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.mivorio.dev130378.app295281.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.mivorio.dev130378.app295281.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.mivorio.dev130378.app295281.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.mivorio.dev130378.app295281.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.mivorio.dev130378.app295281.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.mivorio.dev130378.app295281.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcast.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the receivers are gone but before cacheMap is dropped, because startSaver
        // needs the map. The saver gets the map through the static registry, which outlives this
        // instance.
        persistIfChanged();

        if (cacheMap != null) {
            // Detaching the listeners stops a map that stays in the static registry from calling
            // back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();

        if (action.equals("com.mivorio.dev130378.app295281.AudioCache.action.START")) {
            // nothing to do, starting the service is enough
        } else if (action.equals("com.mivorio.dev130378.app295281.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.FILENAME");
            // An empty name falls back to currentFile. If both are empty, saveCache returns
            // without doing anything.
            if (((filename == null) || filename.isEmpty()) &&
                    (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save happens only when a change is newer than the last
            // confirmed save. Without it, the save always starts.
            if (!intent.getBooleanExtra("com.mivorio.dev130378.app295281.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev130378.app295281.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.FILENAME");
            if (((filename == null) || filename.isEmpty()) &&
                    (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            requestLoad(filename);
        } else if (action.equals("com.mivorio.dev130378.app295281.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev130378.app295281.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
            PendingIntent onFinished = intent.getParcelableExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT");
            // The result is dropped. Failures such as no network therefore produce no reply to the
            // sender.
            startDownload(key, overwrite, autoplay, onFinished);
        } else if (action.equals("com.mivorio.dev130378.app295281.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.FROM_URI");
            // The result is dropped here too. The outcome reaches listeners only through the
            // DELETED or ERROR broadcasts.
            deleteCachedFile(key);
        }

        // START_NOT_STICKY means Android does not restart the service after its process is killed
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }
}
