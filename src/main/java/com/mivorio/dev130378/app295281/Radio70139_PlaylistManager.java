/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each outcome
 * through local broadcasts. Callers start the service with action intents such as the one from
 * createLoadIntent, and onHandleIntent handles them one at a time on the worker thread. A cancel
 * intent is caught earlier in onStartCommand, on the main thread, so it can stop a task that is
 * already running through the loader and expander fields. The status is stored both in a field and
 * in private SharedPreferences, so other components can query it through getStatus. The playlist
 * that loads and expansions produce is kept in a static field, and expansions and saves read it
 * back from there.
 */
package com.mivorio.dev130378.app295281;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio70139_PlaylistManager extends IntentService {

    /**
     * Shared by every caller and service instance. A successful load or expansion replaces it, and
     * an expansion or save reads it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so it is
     * volatile. Nothing in this class clears it, so it stays set for the rest of this service
     * instance.
     */
    private volatile boolean stopRequested;
    /**
     * Holds the loader for a load and also the wrapper for a save, so a cancel or onDestroy
     * reaches whichever one ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the last value passed to setStatus. Broadcasts put its name in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev130378.app295281.Radio70139.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev130378.app295281.Radio70139.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev130378.app295281.Radio70139.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL_PLAYLIST_MANAGER = "com.mivorio.dev130378.app295281.Radio70139.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app295281.Radio70139.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app295281.Radio70139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app295281.Radio70139.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app295281.Radio70139.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app295281.Radio70139.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the SharedPreferences file that holds the "STATUS" key. It matches getNamePrefix
     * without the trailing dot.
     */
    private static final String prefPackage = "com.mivorio.dev130378.app295281.Radio70139.PlaylistManager";

    /**
     * Builds an explicit intent that targets this service, ready to pass to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio70139_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Common prefix of this service's action names and preferences
    public static String getNamePrefix() {
        return "com.mivorio.dev130378.app295281.Radio70139.PlaylistManager.";
    }

    /**
     * Reads the stored status rather than the field, so it works from any context even while the
     * service is not running. It returns UNKNOWN when the key is absent. PlaylistStatus.valueOf
     * throws IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPref = context.getSharedPreferences(prefPackage, Context.MODE_PRIVATE);
        if(statusPref != null && statusPref.contains("STATUS")) {
            String statusString = statusPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Updates the field and then commits synchronously, so a getStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences statusPref = getSharedPreferences(prefPackage, Context.MODE_PRIVATE);
        if(statusPref != null) {
            SharedPreferences.Editor statusPrefEdit = statusPref.edit();
            if(statusPrefEdit != null) {
                statusPrefEdit.putString("STATUS", status.name());
                statusPrefEdit.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading because an expansion produces the current playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expansion may save when it finishes.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name given to super labels the IntentService worker thread.
     */
    public Radio70139_PlaylistManager() {
        super("Radio70139_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast this class sends goes through this manager, so it must be set before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // When the status is SAVING, the shared loader field holds the save in progress, so it is
        // not marked cancelled. An expander that is still pending or running is always cancelled.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time, in the order they
        // arrived.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day. createLoadIntent always sends 0, which
                // turns the check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load returns and takes priority. A playlist
                // that finished loading just before a cancel is then discarded, and
                // currentPlaylist stays unchanged.
                if (stopRequested ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if(playlist != null) {
                    if (playlist != null) {
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        statusIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast goes out, so
                        // receivers that call getCurrentPlaylist get the new one.
                        setCurrentPlaylist(playlist);
                        statusIntent.putExtra(EXTRA_FILENAME, filename);
                        statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(statusIntent);
                    }
                } else {
                    // Carries the status loadPlaylist left behind, for example STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why no playlist arrived.
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    statusIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(EXTRA_STATUS, status.name());
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(statusIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Rebuilds the current playlist with the tracks taken from four string-array
                // resources, whose IDs come from the intent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist src = getCurrentPlaylist();
                Playlist playlist = null;
                String playlistId = null;
                if(src != null) {
                    playlistId = src.id;
                    // Each ID defaults to 0, which is not a valid resource, so getStringArray
                    // would throw Resources.NotFoundException. Callers must supply all four IDs.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save runs only if the flag is true and the filename is not empty. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The stop flag is checked only once here, before building starts. A cancel
                    // that arrives later is caught through expander.isCancelled.
                    if (stopRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                        return;
                    } else if (src == null) {
                        // No source
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field before any work starts, so
                            // onStartCommand or onDestroy can cancel it midway through the build.
                            expander = new Playlist.PlaylistBuilder(src.id, src.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The source's id, title, description, genre, author and image are
                                // carried over, so only the track list differs from the source.
                                expander.description = src.description;
                                expander.genre = src.genre;
                                expander.author = src.author;
                                expander.imageUrl = src.imageUrl;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled builder wins over any result, so a playlist built despite the
                    // cancel is discarded.
                    if (expander != null && expander.isCancelled()) {
                        // Expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                    } else if(playlist != null) {
                        // EXPANDED is set first. When saveAfter is true, savePlaylist then moves
                        // the status on to SAVING, and after that to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notified with the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            statusIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(statusIntent);
                        }
                        if(saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // No playlist came out of the build, for example because getResources
                        // returned null. The error names the source id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so there is no id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again and handles a null playlist or filename itself.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
                // We processed the cancel action in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread as soon as an intent arrives, before the intent is queued. That
     * lets a cancel reach a task already running on the worker thread. The cancel intent is still
     * passed to super and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
                stopRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load is neither cancelled nor failed and the file is fresh
     * enough. In every other case it returns null and leaves a status behind that explains why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

        // Kept in the field, not a local, so a cancel can mark it CANCELLED while load is still
        // running.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The clock is read before loading, so the age is measured against the moment the
                // request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.isFailed()) {
                    // cancelled or failed: no playlist is returned
                    if (loader.isFailed()) errorStatus = PlaylistStatus.ERROR_LOADING;
                } else {
                    // Worked example: with maxAge one day (86400000 ms) and a timestamp two days
                    // old, ageMillis is about 172800000. That is more than maxAge, so the result
                    // is STALE and null. A timestamp in the future gives a negative age, which
                    // also counts as stale.
                    long ageMillis = now - loader.timestamp;
                    if (maxAge > 0 &&
                            (ageMillis < 0 ||
                                    ageMillis > maxAge)) {
                        // Fail with stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
						// AudioService is told only on this fresh path, never on stale, failed or
						// cancelled loads.
						AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (java.io.FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught
                // first; otherwise NOT_FOUND would never be reported.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            } finally {
                // Only the catch blocks and a failed load change errorStatus, so success and stale
                // paths keep the status they set.
                if(errorStatus != PlaylistStatus.UNKNOWN) {
                    setStatus(errorStatus);
                }
            }
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a loader, which also replaces the loader field, and writes it to the
     * named file. It reports either PLAYLIST_SAVED or an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) return;

            try {
                loader.save(this, filename);
                // SAVED is set only after save returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                Intent statusIntent = new Intent();
                statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(statusIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The status name is taken from the field, so callers set the status before calling this. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) statusIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(statusIntent);
    }
}
