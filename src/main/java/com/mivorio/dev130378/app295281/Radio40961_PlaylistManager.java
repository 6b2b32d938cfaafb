/*
 * Runs playlist jobs (load from a file, expand with tracks from string-array resources, save to a
 * file) one at a time on the IntentService worker thread, and reports each outcome as a local
 * broadcast. Every step writes a PlaylistStatus both to a volatile field and to private shared
 * preferences, so the static query methods can read progress without a service instance. The
 * loaded or expanded playlist is kept in a static field that expand and save read and that
 * getCurrentPlaylist exposes. A cancel request is caught in onStartCommand on the main thread,
 * which flags the running loader or builder before the queued work checks for cancellation.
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

/**
 *
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio40961_PlaylistManager extends IntentService {

    // The argument keys
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds for a load; zero or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // The actions
    private static final String ACTION_LOAD = "com.mivorio.dev130378.app295281.Radio40961.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app295281.Radio40961.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app295281.Radio40961.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app295281.Radio40961.PlaylistManager.action.SAVE";
    // The broadcasts
    private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app295281.Radio40961.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app295281.Radio40961.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app295281.Radio40961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app295281.Radio40961.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app295281.Radio40961.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Name of the shared-preferences file holding the persisted status under the STATUS key.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev130378.app295281.Radio40961.PlaylistManager";
    private static final String PREFERENCES_PREFIX = "com.mivorio.dev130378.app295281.Radio40961.PlaylistManager.";
    private static final String PREFERENCE_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives one service instance and is shared by the load, expand and
     * save actions and the static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * changes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a cancel intent in onStartCommand; the load and expand paths read it on the worker
     * thread, and no shown code sets it back to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio40961_PlaylistManager() {
        super("Radio40961_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio40961_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Ensure the returned file is not older than the specified time, in msecs (defaults to 0 = load regardless of age)
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finishes without cancel or failure and the age
     * check passes; every other outcome returns null with the reason left in the status (for a
     * cancelled load it stays as set by the caller).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load runs, so the age is measured from the request, not from when
                // loading ended.
                long timestamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = timestamp - playlistLoader.timestamp;
                    // Example: maxAge 86,400,000 and a loader timestamp two hours earlier gives
                    // age 7,200,000, which passes and yields FRESH; 25 hours gives STALE and null.
                    // A timestamp later than the request makes age negative, which also gives
                    // STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist here, before onHandleIntent
                        // broadcasts the load.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, so a missing file is reported as NOT_FOUND and not as
                // a general load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, not the instance field, so callers outside the service see the
     * last status written by any instance; UNKNOWN when nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREFERENCE_STATUS)) {
                String playlistStatusName = sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
                // Enum valueOf throws IllegalArgumentException if the stored text matches no
                // PlaylistStatus constant.
                playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
            }
        }
        return playlistStatus;
    }

    public static String getPrefix() {
        return PREFERENCES_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty name and a null playlist all end in ERROR_SAVING plus an error
        // broadcast, without touching the loader field.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared loader field so onDestroy and a cancel intent can reach this save;
        // onDestroy leaves it alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                // The SAVED status and broadcast only follow if save returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes the preference synchronously, so the status is on disk before the next
        // step on the worker thread; static readers may see it before any broadcast is sent.
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the failing status first, as every
     * call here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
     * save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this service goes through this
        // local manager, so only receivers in the same process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we are saving, allow the save to complete
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        Intent broadcastIntent;
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (24×60×60×1000 = 86,400,000 ms) only when the intent has no
                // max-age extra.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // Default is 1 day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancel that arrived during the load wins over the result, even if
                    // loadPlaylist returned a playlist.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Becomes the source for later expand and save actions.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason for the null result, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs an earlier load or setCurrentPlaylist; with no playlist it goes
                // straight to ERROR_EXPANDING.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // Each of the four ids must name a string-array resource; a missing extra
                    // gives 0, which getStringArray cannot resolve.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off; a null name with the flag set still tries to
                    // save, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Ends the intent early, so no expanded broadcast or save follows.
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String[] expandedFiles = resources.getStringArray(filesResId);
                                String[] expandedTitles = resources.getStringArray(titlesResId);
                                String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
                                String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);
                                // The builder starts from the source playlist's arrays, so the new
                                // tracks are appended after the existing ones.
                                playlistExpander.files = sourcePlaylist.files;
                                playlistExpander.descriptions = sourcePlaylist.descriptions;
                                playlistExpander.titles = sourcePlaylist.titles;
                                playlistExpander.trackTypes = sourcePlaylist.trackTypes;
                                playlist = playlistExpander.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                            }
                        }
                    }
                    // A cancel that reached the builder during addTracks or build is reported even
                    // if a playlist was produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service receives the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                // Runs after EXPANDED is broadcast, so receivers see a SAVED or
                                // error broadcast as a separate second event.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on success or replaces it with ERROR_SAVING when
                // the playlist or name is missing.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                // The loader gets its state set directly, while the builder is asked through
                // cancel.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service also runs onDestroy, which cancels any pending or running
            // loader or expander again.
            stopSelf();
        }
        // The cancel intent is still queued by the superclass; onHandleIntent later reaches the
        // ACTION_CANCEL branch, which does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
