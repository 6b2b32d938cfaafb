/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Progress is kept as a status value, held in memory and also saved in private shared preferences;
 * results go out as local broadcasts. A load reads a named file through a PlaylistLoader and can
 * reject it as stale. An expand rebuilds the shared playlist from four string-array resources, and
 * a save writes the shared playlist to a file. Cancel requests are acted on in onStartCommand, and
 * the static shared playlist passes a loaded or expanded result to later requests and other
 * components.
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

public class Radio243295_PlaylistManager extends IntentService {
    /**
     * Both request actions and broadcast actions use action_prefix, while extra keys use the
     * separate extra_prefix, so senders and receivers must use these exact constants.
     */
    private static final String action_prefix = "com.mivorio.dev130378.app295281.Radio243295.PlaylistManager.";
    private static final String extra_prefix = "com.mivorio.dev130378.app295281.PlaylistManager.";
    /**
     * Name of the preferences file that stores the status under the key "STATUS"; setStatus writes
     * it and readStatus reads it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app295281.Radio243295.PlaylistManager";

    private static final String ACTION_LOAD = action_prefix + "action.LOAD";
    private static final String ACTION_EXPAND = action_prefix + "action.EXPAND";
    private static final String ACTION_SAVE = action_prefix + "action.SAVE";
    private static final String ACTION_CANCEL = action_prefix + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = action_prefix + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = action_prefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = action_prefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = action_prefix + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = action_prefix + "broadcast.ERROR";

    private static final String EXTRA_PARAM_FILENAME = extra_prefix + "extra.FILENAME";
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = extra_prefix + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PARAM_FILES_RES_ID = extra_prefix + "extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID = extra_prefix + "extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = extra_prefix + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = extra_prefix + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = extra_prefix + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PARAM_PLAYLIST_ID = extra_prefix + "extra.PLAYLIST_ID";
    private static final String EXTRA_PARAM_STATUS = extra_prefix + "extra.STATUS";

    /**
     * These fields are written on the worker thread and also read or changed from onStartCommand
     * and onDestroy on the main thread, so volatile makes each write visible across threads.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The max age is set to 0, and loadPlaylistFile only checks age when it is positive, so loads
     * started this way are never rejected as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio243295_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        // Returns null when the file is stale, missing, unreadable or the load did not complete
        Playlist playlist = null;
        // Stored in the field before loading starts, so onStartCommand and onDestroy can mark this
        // loader cancelled during a load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load. Example: with maxAgeMillis 86400000 and a
                // loader timestamp 90000000 ms earlier, age is 90000000, which exceeds the limit,
                // so the status becomes STALE. A timestamp in the future gives a negative age and
                // is also STALE.
                long dateTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without setting a status, so the caller reports the
                // cancellation; a failed load sets ERROR_LOADING first.
                if (loader.isFailed() && !loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed()) return playlist;
                long age = dateTime - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Only this fresh path sets FRESH and passes the playlist to AudioService.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the saved status, so any component with a ContextWrapper can query it without the
     * service running. Returns UNKNOWN when nothing is stored; valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String string = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            value = PlaylistStatus.valueOf(string);
        }
        return value;
    }

    public static String getActionPrefix() { return action_prefix; }

    /**
     * Static, so it is shared by the whole process. Successful loads and expands set it; expand
     * and save read it.
     */
    private static Playlist sharedPlaylist;
    static Playlist getSharedPlaylist() { return sharedPlaylist; }
    static void setSharedPlaylist(Playlist playlist) { sharedPlaylist = playlist; }

    /**
     * Like the two checks below, this reads the saved status rather than the instance field.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio243295_PlaylistManager() {
        // This name is passed to the superclass for its worker thread.
        super("Radio243295_PlaylistManager");
    }

    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per service creation. Every broadcast below goes through it, so only
        // receivers in this process get them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is never cancelled
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The builder is cancelled whatever the status, even during a save.
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename is rejected before any file access. The error broadcast
                // then has status ERROR_LOADING and no filename when it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
                // Cancellation is checked first, so a cancelled request reports CANCELLED_LOADING
                // instead of NOT_LOADED.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        // Signal the loaded playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is set before sending, so receivers calling
                        // getSharedPlaylist see the new playlist.
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name lets receivers tell the cause, for example STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so later changes to the static field do not affect this request.
                Playlist source = sharedPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = source.id;
                Playlist playlist = null;
                // Each resource id must be supplied. 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // An empty filename turns off save-after-expanding. A null filename does not, but
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                }
                else if (source != null) {
                    // Expand the playlist with data from string array resources
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so a cancel can reach it. The new playlist keeps the
                        // source id and title, and the four URL fields are copied from the source.
                        builder = new Playlist.PlaylistBuilder(source.id, source.title);
                        if (builder != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder expander = builder;
                            expander.filesUrl = source.filesUrl;
                            expander.descriptionsUrl = source.descriptionsUrl;
                            expander.titlesUrl = source.titlesUrl;
                            expander.trackTypesUrl = source.trackTypesUrl;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A builder cancelled during addTracks or build is reported as
                // CANCELLED_EXPANDING, and its result is not used.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the newly built playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // Signal that this playlist is now expanded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Runs in the same request after the EXPANDED broadcast. The status then moves
                    // to SAVING and ends as SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Saves whatever the shared playlist holds at this moment; a null playlist ends
                // with ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once, so no loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left from a load. While the status is SAVING, onDestroy leaves this
        // loader alone, but a cancel request still marks it cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED and the saved broadcast come only after save returns without an
                // IOException.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Each error broadcast carries the current status name. The filename and playlist id are
        // added only when not null.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Note that this occurs BEFORE onHandleIntent
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread while the worker may be busy, so the flag and the
            // cancel calls act on the task in progress. The cancel intent still goes to super and
            // is queued, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                // Never reset within this instance, so every later load or expand already queued
                // in it ends as cancelled.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (builder != null)
                    builder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The in-memory value is updated first for the broadcasts. commit then writes the preferences
     * synchronously, so readStatus elsewhere sees the new status before any broadcast that
     * follows.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }
}
