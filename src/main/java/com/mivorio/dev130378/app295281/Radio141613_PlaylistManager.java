/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static getStatus and is* queries can
 * read progress from any component without binding to the service. A loaded or expanded playlist
 * becomes the static currentPlaylist, which expansion and saving then take as input, so a load or
 * setCurrentPlaylist must come before them. Cancel requests skip the queue in onStartCommand,
 * which marks the loader or builder as cancelled and stops the service.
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
 * Helper methods are provided for starting and controlling the service.
 */
public class Radio141613_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below starts with this prefix; the extra keys and the
     * preferences file name do not.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app295281.Radio141613.PlaylistManager.";
    private static final String ACTION_LOAD = "com.mivorio.dev130378.app295281.Radio141613.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app295281.Radio141613.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app295281.Radio141613.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app295281.Radio141613.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app295281.Radio141613.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app295281.Radio141613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app295281.Radio141613.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app295281.Radio141613.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app295281.Radio141613.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is stored under PREFERENCE_STATUS in this private file as the enum constant's
     * name, which getStatus turns back into a constant with valueOf.
     */
    private static final String PREFERENCES = "com.mivorio.dev130378.app295281.Radio141613.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * 24 × 60 × 60 × 1000 = 86400000; used as the age limit when a LOAD intent carries no max-age
     * extra.
     */
    private static final long MILLISECONDS_PER_DAY = 86400000L;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile; once set it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast read it,
     * and onDestroy checks it so a save in progress is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader is reused for saving as well as loading, and both fields are touched from the
     * main thread by onStartCommand and onDestroy while the worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE read it, and successful
     * loads and expansions replace it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Radio141613_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Radio141613_PlaylistManager");
    }

    // Methods for building intents...

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns the age check off in loadPlaylist, so a stored playlist of any age
        // is accepted; an intent without this extra would get the one-day default instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio141613_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null unless the file opened cleanly and passed the age check; the status is set on
     * every path that does not end in cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long timeStarted = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.isFailed())) {
                    long age = timeStarted - loader.timestamp;
                    // A non-positive limit accepts any age; otherwise the age must lie between 0
                    // and the limit. Example: with the one-day limit 86400000 and a timestamp
                    // 90000000 ms before the start, the age is over the limit, so the status is
                    // STALE and null is returned; a timestamp later than the start gives a
                    // negative age and is also STALE.
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Called on the worker thread as soon as the playlist is read, before
                        // onHandleIntent checks for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so any component can query it without the service instance;
     * UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
            String value = preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(value);
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Installs the playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING with
     * an error broadcast; only a completed save sets SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the save in the loader field lets onDestroy see it; onDestroy leaves the
            // loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Covers both the rejected-argument path and the IOException path, since saved is set only
        // after save returns.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the calling thread, so a getStatus call made right afterward
     * sees the new value; the field copy serves the broadcasts built by this instance.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;

        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the failure status with setStatus
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Like isSaving, this also returns true while EXPANDING; all three queries read the persisted
     * status, not the field.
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

        // Obtained once per service instance; every broadcast from this class goes through it, so
        // only receivers registered in this process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked CANCELLED, but not while the status is SAVING,
        // because the loader then holds a save.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoading reports true for the whole request,
                // including the empty-filename failure below.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent always passes 0 to turn
                // the check off.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the playlist first...
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation overrides the result: even a playlist that loaded is dropped here
                // and reported as CANCELLED_LOADING through the error broadcast.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        // Now the playlist is loaded, so broadcast the status
                        // and activate the playlist...
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so a receiver reacting to the broadcast can read it
                        // through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    return;
                }

                // No playlist was loaded...
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Copied to a local so a concurrent setCurrentPlaylist cannot change the source
                // during the expansion.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // Each id must name a string-array resource; a missing extra yields 0, which
                    // is then passed to getStringArray below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is set; savePlaylist then
                    // rejects it and reports ERROR_SAVING after the EXPANDED broadcast.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the source's id and title, and the four metadata
                            // fields below are copied across, so the expanded playlist keeps the
                            // source's identity and gains the tracks from the arrays.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = sourcePlaylist.description;
                                expander.imageName = sourcePlaylist.imageName;
                                expander.creator = sourcePlaylist.creator;
                                expander.link = sourcePlaylist.link;

                                playlist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after build, so a cancel from onStartCommand that arrives during
                    // addTracks or build throws the result away.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        // EXPANDED is persisted before the optional save, which then overwrites it
                        // with SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Given the expanded playlist, not the source one.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Now the playlist is expanded, so broadcast the status
                            // and activate the playlist...
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source, so a later SAVE writes
                            // the expanded one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            // Save the expanded playlist...
                            savePlaylist(playlist, filename);
                        }

                        return;
                    }

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                    return;
                }

                // There is no current playlist to expand from, so the error carries no playlist
                // id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, null);
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // savePlaylist receives the static current playlist, which is null until a load,
                // an expansion or setCurrentPlaylist has set it.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }

            // The cancellation work is already done in onStartCommand; the queued intent only
            // needs to be consumed.
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives instead of waiting behind the
        // queued request, so the flag and the cancelled loader or builder reach work already
        // running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
