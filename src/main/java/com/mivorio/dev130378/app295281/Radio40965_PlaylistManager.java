/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks taken from string-array resources, and saving it. onHandleIntent
 * dispatches each request by its action and records a PlaylistStatus both in a volatile field and
 * in private shared preferences, so other components can read progress through the static
 * getStatus helpers. Results go out as local broadcasts carrying filename, playlist id or status
 * extras. The last loaded or expanded playlist lives in a static field, so expand and save
 * requests rely on an earlier load or expansion having set it. Cancel requests are handled in
 * onStartCommand, which flags the running loader or builder before the request is queued.
 */
package com.mivorio.dev130378.app295281;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio40965_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app295281.Radio40965.PlaylistManager.";
    private static final String ACTION_LOAD = "com.mivorio.dev130378.app295281.Radio40965.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app295281.Radio40965.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app295281.Radio40965.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app295281.Radio40965.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_EXTRA_PREFIX = "com.mivorio.dev130378.app295281.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = PLAYLIST_EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE = PLAYLIST_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = PLAYLIST_EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = PLAYLIST_EXTRA_PREFIX + "STATUS";

    private LocalBroadcastManager localBroadcastManager;

    private static final String BROADCAST_PREFIX = "com.mivorio.dev130378.app295281.Radio40965.PlaylistManager.broadcast.";
    private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Drops the trailing dot from ACTION_PREFIX to form the shared preferences file name.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static so it outlives this service instance, which can stop once its queue is empty; the
     * expand and save branches read it and the static accessors expose it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only in onStartCommand on the main thread and read by the worker; no shown code
     * sets it back to false for this instance.
     */
    private volatile boolean cancelled;

    /**
     * Kept as fields so onStartCommand and onDestroy can reach the operation in progress on the
     * worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Radio40965_PlaylistManager() {
        super("Radio40965_PlaylistManager");
    }

    /**
     * Returns a playlist only when the file loaded and its timestamp is within maxAgeMillis;
     * otherwise it returns null with status NOT_FOUND, ERROR_LOADING or STALE, and on cancellation
     * it returns null without changing status. For example, now 1,000,000 and timestamp 900,000
     * give an age of 100,000, which a one-day limit of 86,400,000 accepts. A negative age, meaning
     * a timestamp after now, counts as stale unless maxAgeMillis is zero or less, which turns the
     * check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load so the time spent reading does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed()) return playlist;
                long age = now - loader.timestamp;
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist before onHandleIntent sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Writes the playlist through a loader wrapping it and announces PLAYLIST_SAVED with the
     * filename; a null playlist, a null or empty name, or an IOException leads to ERROR_SAVING and
     * an ERROR broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String saveFilename) {
        if(playlist == null || saveFilename == null || "".equals(saveFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, and the SAVING status set just before tells onDestroy to let
        // this write finish.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) {
            return;
        }
        try {
            loader.save(this, saveFilename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, saveFilename);
            localBroadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made right after sees the new value; the
     * enum name is stored so getStatus can parse it back with valueOf.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the failure status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Ready before any request reaches onHandleIntent, which uses it for every broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a running or pending load is cancelled, by setting its state directly; a save is
        // left to complete.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after the load whatever its result, so a cancel reports CANCELLED_LOADING
            // through ERROR even when a playlist was read. An expander from an earlier expand on
            // this instance that was cancelled also triggers this.
            if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if(playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist changes only on a successful load.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcast);
            }
        } else if(ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist newPlaylist;
            // Read once into a local so the rest of this branch works on one playlist even if
            // setCurrentPlaylist is called meanwhile.
            Playlist playlist = currentPlaylist;
            if(playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String loadedPlaylistId = playlist.id;
            // All four ids must name string arrays, since getStringArray throws
            // Resources.NotFoundException for the default 0. The arrays are passed to addTracks
            // side by side.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A non-empty name with the flag set triggers a save; a null name passes this test and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                newPlaylist = null;
                return;
            } else  if(playlist != null) {
                Resources resources = getResources();
                if(resources != null) {
                    // The new playlist keeps the id, title and metadata of the current one and
                    // gains the resource tracks.
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (expander != null) {
                        final String[] streamFiles = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.creator = playlist.creator;
                        expander.license = playlist.license;
                        Playlist.PlaylistBuilder builder = expander.addTracks(streamFiles, titles, descriptions, trackTypes);
                        newPlaylist = builder.build();
                    } else {
                        newPlaylist = null;
                    }
                } else {
                    newPlaylist = null;
                }
            } else {
                newPlaylist = null;
            }
            // A cancel that arrives while building discards the result and leaves the current
            // playlist unchanged.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
                return;
            }
            if(newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the new, expanded playlist.
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so receivers calling getCurrentPlaylist get
                    // the expanded playlist.
                    currentPlaylist = newPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
                // Status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, saveFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, loadedPlaylistId);
            }
        } else if(ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // With no current playlist this ends in ERROR_SAVING and an ERROR broadcast.
            savePlaylist(currentPlaylist, saveFilename);
        } else if(ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent is delivered, unlike onHandleIntent, which
        // waits in the queue, so an operation in progress is flagged at once. The intent still
        // goes to super, where it is queued and reaches the empty cancel branch.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }

    /**
     * Reads the status persisted by setStatus, from any component; it is UNKNOWN when nothing has
     * been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as saving too, since an expand request can end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 accepts the saved file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent service = new Intent(ACTION_LOAD, null, context, Radio40965_PlaylistManager.class);
        service.putExtra(EXTRA_FILENAME, filename);
        service.putExtra(EXTRA_MAX_AGE, 0L);
        return service;
    }
}
