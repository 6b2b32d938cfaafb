/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through in-process local broadcasts. Every status
 * change goes into a volatile field and is also persisted to SharedPreferences, so other
 * components can query progress through the static helpers without binding. A load stores its
 * result in a static current playlist; an expand reads that playlist, builds a larger one from
 * four string-array resources, replaces it and may save it; a save writes the current playlist to
 * a named file. Cancel requests are handled in onStartCommand, which sets flags and cancels the
 * active loader or builder while queued work is still running.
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

public class Radio141618_PlaylistManager extends IntentService {

    /**
     * The load, expand and save actions are dispatched in onHandleIntent; the cancel action takes
     * effect in onStartCommand before it is queued.
     */
    public static final String action_expandPlaylist = "com.mivorio.dev130378.app295281.Radio141618.PlaylistManager.action.EXPAND";
    public static final String action_loadPlaylist = "com.mivorio.dev130378.app295281.Radio141618.PlaylistManager.action.LOAD";
    public static final String action_savePlaylist = "com.mivorio.dev130378.app295281.Radio141618.PlaylistManager.action.SAVE";
    public static final String action_cancel = "com.mivorio.dev130378.app295281.Radio141618.PlaylistManager.action.CANCEL";

    /**
     * Keys for request and broadcast extras. The resource-id extras are read with a default of 0,
     * and the status extra carries a PlaylistStatus name.
     */
    public static final String extra_maxAgeMilliSecs = "com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String extra_filename = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME";
    public static final String extra_saveAfter = "com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String extra_filesResId = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID";
    public static final String extra_titlesResId = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID";
    public static final String extra_descriptionsResId = "com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String extra_trackTypesResId = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String extra_playlistId = "com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID";
    public static final String extra_status = "com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS";

    /**
     * The preferences file and key under which setStatus stores the status name and readStatus
     * reads it back.
     */
    public static final String prefs_name = "com.mivorio.dev130378.app295281.Radio141618.PlaylistManager";
    public static final String pref_status = "STATUS";

    /**
     * Volatile because these are assigned on the worker thread but cancelled from onStartCommand
     * and onDestroy on another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so the loaded or expanded playlist outlives this service instance and is reachable
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true here. Once a cancel arrives, every later load on this instance reports
     * CANCELLED_LOADING and every later expand returns early.
     */
    private volatile boolean cancelled;

    /**
     * This prefix begins every action and broadcast action string in this class, but not the extra
     * keys, which use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app295281.Radio141618.PlaylistManager.";
    }

    public Radio141618_PlaylistManager() {
        super("Radio141618_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers in this process get the
        // results.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any streaming loader
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel any expander
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action_loadPlaylist.equals(action)) {
                // LOADING is persisted before the filename is checked, so preference readers see
                // it even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(extra_filename);
                // Defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(extra_maxAgeMilliSecs, 86400000L);

                // A null filename yields an ERROR broadcast with no filename extra, because
                // broadcastError adds that extra only when it is non-null.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // The builder is checked as well, so a cancel that stopped an earlier expand
                    // also marks this load as cancelled.
                    if(cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist == null) {
                        // In this branch loadPlaylist has already persisted why there is no
                        // playlist, for example STALE or NOT_FOUND, and that status name is sent
                        // so receivers can tell the cases apart.
                        Intent loadBRetIntent = new Intent();
                        loadBRetIntent.setAction("com.mivorio.dev130378.app295281.Radio141618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loadBRetIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadBRetIntent.putExtra(extra_status, status.name());
                        loadBRetIntent.putExtra(extra_filename, filename);
                        localBroadcastManager.sendBroadcast(loadBRetIntent);
                    }
                    else {
                            Intent loadBRetIntent = new Intent();
                            loadBRetIntent.setAction("com.mivorio.dev130378.app295281.Radio141618.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadBRetIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            if(playlist != null) {
                                // The shared playlist is replaced only on a successful load;
                                // failures leave the previous one in place.
                                currentPlaylist = playlist;
                                loadBRetIntent.putExtra(extra_filename, filename);
                                loadBRetIntent.putExtra(extra_playlistId, playlist.id);
                                localBroadcastManager.sendBroadcast(loadBRetIntent);
                            }
                    }
                }
            }

            else if(action_expandPlaylist.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist orig = currentPlaylist;
                // Expanding needs a playlist from an earlier load or from setCurrentPlaylist.
                // Without one, the ERROR broadcast carries neither a filename nor an id.
                if(orig == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String basePlaylistid = null;
                if(orig != null)
                    basePlaylistid = orig.id;

                // All four ids must name string-array resources. A missing extra leaves 0, which
                // getStringArray rejects with Resources.NotFoundException.
                int filesResId =
                        intent.getIntExtra(extra_filesResId, 0);
                int descripsResId =
                        intent.getIntExtra(extra_descriptionsResId, 0);
                int titlesResId =
                        intent.getIntExtra(extra_titlesResId, 0);
                int trackImagesResId =
                        intent.getIntExtra(extra_trackTypesResId, 0);
                String filename = intent.getStringExtra(extra_filename);
                // A null filename passes this test because "".equals(null) is false. The later
                // savePlaylist call then rejects it and reports ERROR_SAVING.
                boolean saveWhenComplete = (!("".equals(filename)) &&
                        intent.getBooleanExtra(extra_saveAfter, false));

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, orig != null ? orig.id : null);
                    return;
                }
                else if(orig == null)
                    playlist = null;

                else {
                    Resources res = getResources();
                    if (res != null) {
                        // The new builder is assigned to the field before the arrays are read, so
                        // a cancel arriving during the build can reach it.
                        expander =
                                new Playlist.PlaylistBuilder(orig.id, orig.title);

                        if (expander != null) {
                            String[] files =
                                    res.getStringArray(filesResId);
                            String[] titles =
                                    res.getStringArray(titlesResId);
                            String[] descriptions =
                                    res.getStringArray(descripsResId);
                            String[] trackTypes =
                                    res.getStringArray(trackImagesResId);

                            // The expanded playlist keeps the original's id, title and metadata,
                            // so receivers identify it by the same playlist id.
                            expander.description = orig.description;
                            expander.author = orig.author;
                            expander.image = orig.image;
                            expander.category = orig.category;

                            // The arrays are passed in the order files, titles, descriptions,
                            // track types.
                            playlist =
                                    expander.addTracks(files, titles, descriptions,
                                            trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before the null test, so a build cancelled mid-way is
                // reported as cancelled, not as an expand error.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistid);
                }
                else if(playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The listener is handed the expanded playlist, which also becomes
                    // currentPlaylist just below.
                    AudioService.onPlaylistExpanded(playlist);

                        Intent loadBRetIntent = new Intent();
                        loadBRetIntent.setAction("com.mivorio.dev130378.app295281.Radio141618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        loadBRetIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        if(playlist != null) {
                            currentPlaylist = playlist;
                            loadBRetIntent.putExtra(extra_playlistId, playlist.id);
                            localBroadcastManager.sendBroadcast(loadBRetIntent);
                        }

                    // The save runs after the EXPANDED broadcast, so receivers see
                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
                    if(saveWhenComplete) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistid);
                }
            }

            else if(action_savePlaylist.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(extra_filename);
                // Whatever playlist is current at this moment is saved. With none loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }

            else if(action_cancel.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the calling thread as the intent arrives, not on the busy worker, so it can
        // flag and stop a job that is already running. The intent is still passed to super, which
        // queues it.
        if(intent != null && action_cancel.equals(intent.getAction())) {
            cancelled = true;

            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(expander != null) {
                expander.cancel();
            }

            // stopSelf leads to onDestroy, which repeats the cancellation for any loader or
            // builder still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // The result is UNKNOWN when no status has been stored yet. valueOf accepts the stored
        // value because setStatus only ever writes enum names.
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(pref_status))
            ret = PlaylistStatus.valueOf(prefs.getString(pref_status, PlaylistStatus.UNKNOWN.name()));
        return ret;
    }

    /**
     * These checks read only the persisted status, so callers need a context but no reference to
     * the running service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A maximum age of 0 tells loadPlaylist to accept the file however old it is.
     */
    static Intent newLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(action_loadPlaylist, null, ctx, Radio141618_PlaylistManager.class);
        intent.putExtra(extra_filename, filename);
        intent.putExtra(extra_maxAgeMilliSecs, 0L);

        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * commit writes synchronously, so readStatus already returns the new value when the broadcast
     * that follows is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(pref_status, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // toward the file's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if(loader.isCancelled())
                    return null;
                if(loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Example: maxAge 86400000 and a timestamp two hours old give an age of 7200000,
                // which is within the limit, so the result is FRESH. A timestamp in the future
                // gives a negative age, which is STALE unless maxAge is 0 or less.
                long fileAgeMilliSecs = now - loader.timestamp;
                if (maxAgeMilliSecs <= 0 || (fileAgeMilliSecs >= 0 && fileAgeMilliSecs <= maxAgeMilliSecs)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told of the playlist before onHandleIntent sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                    setStatus(PlaylistStatus.STALE);
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass, so
                // a missing file is reported as NOT_FOUND, not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;

    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // The flag starts true, so an invalid argument or a failed write both fall through to the
        // ERROR_SAVING report below.
        boolean error = true;

        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy, seeing SAVING, leaves this writing
            // loader running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent saveBRetIntent = new Intent();
                    saveBRetIntent.setAction("com.mivorio.dev130378.app295281.Radio141618.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saveBRetIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveBRetIntent.putExtra(extra_filename, filename);

                    localBroadcastManager.sendBroadcast(saveBRetIntent);

                    error = false;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        if(error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The current status name is always attached, so one ERROR action covers load, expand and save
     * failures as well as cancellations.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errBRetIntent = new Intent();
        errBRetIntent.setAction("com.mivorio.dev130378.app295281.Radio141618.PlaylistManager.broadcast.ERROR");
        errBRetIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errBRetIntent.putExtra(extra_status, status.name());

        if(filename != null)
            errBRetIntent.putExtra(extra_filename, filename);
        if(playlistId != null)
            errBRetIntent.putExtra(extra_playlistId, playlistId);

        localBroadcastManager.sendBroadcast(errBRetIntent);
    }
}
