/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, choosing the job by the
 * intent action, and reports each outcome as a local broadcast. Progress is kept as a
 * PlaylistStatus that setStatus writes both to a field and to private SharedPreferences, so the
 * static isX/getStatus helpers can read it from any context. The static currentPlaylist links the
 * jobs: a successful LOAD or EXPAND sets it, and EXPAND and SAVE read it, so a playlist must be
 * loaded or set before it can be expanded or saved. CANCEL is acted on in onStartCommand on the
 * main thread, through the volatile loader, expander and cancelled fields that the worker checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Radio141627_PlaylistManager extends IntentService {
    /**
     * Returned by getActionPrefix; every action and broadcast string below starts with it, while
     * the EXTRA_ keys do not.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev130378.app295281.Radio141627.PlaylistManager.";
    static final String ACTION_LOAD = "com.mivorio.dev130378.app295281.Radio141627.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev130378.app295281.Radio141627.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev130378.app295281.Radio141627.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev130378.app295281.Radio141627.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent through LocalBroadcastManager, each with CATEGORY_DEFAULT;
     * ACTION_ERROR covers load, expand and save failures and cancellations, told apart by
     * EXTRA_STATUS.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev130378.app295281.Radio141627.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app295281.Radio141627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app295281.Radio141627.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev130378.app295281.Radio141627.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.mivorio.dev130378.app295281.Radio141627.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME";
    /**
     * Largest allowed age of the playlist file, in milliseconds; 0 turns the age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the private preferences file; SP_KEY_STATUS in it holds PlaylistStatus.name() of the
     * last status set.
     */
    static final String SHARED_PREFS_KEY = "com.mivorio.dev130378.app295281.Radio141627.PlaylistManager";
    static final String SP_KEY_STATUS = "STATUS";
    /**
     * 86400000 ms is 24 hours, used only when a LOAD intent carries no max-age extra;
     * createLoadIntent always passes 0, so intents it builds skip the check.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives this service instance and is shared by the static accessors and every
     * intent handled in the process.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Both are volatile so the main thread, in onStartCommand and onDestroy, sees the object the
     * worker is using at that moment.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Max age 0 means the file is loaded however old it is.
     */
    static Intent createLoadIntent(Context context, String m3uFilename) {
    	return new Intent(ACTION_LOAD, null, context, Radio141627_PlaylistManager.class)
    		.putExtra(EXTRA_FILENAME, m3uFilename)
    		.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

	public Radio141627_PlaylistManager() {
        super("Radio141627_PlaylistManager");
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or throws, with the
     * status naming the cause, except that a cancel leaves the status as it was; the new loader is
     * stored in the field first so a CANCEL can reach it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long then = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() ||
                        loader.isFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // Age of the file at the start of the load. Example: with maxAge 86400000 and a
                // timestamp two hours before then, tfile is 7200000, within range, so loading goes
                // on.
                long tfile = then - loader.timestamp;  // then minus playlistLastModified
                // A negative age, a timestamp later than the start of the load, also counts as
                // stale.
                if ((maxAge > 0) && ((tfile < 0) || (tfile > maxAge))) {  // just load it if maxAge==0
                setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the result as currentPlaylist.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }


    /**
     * Reads the persisted status rather than an instance field, so it works without a running
     * service; with no stored key it gives UNKNOWN, and valueOf throws IllegalArgumentException
     * for a stored name that is not a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(SP_KEY_STATUS)) {
                result = PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio141627_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without touching the loader; otherwise the playlist is wrapped in a new loader that replaces
     * the loader field.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED is set before the broadcast goes out, so receivers that query getStatus
                // see it.
                setStatus(PlaylistStatus.SAVED);
                Intent LocalBroadcast = new Intent();
                LocalBroadcast.setAction(ACTION_PLAYLIST_SAVED);
                LocalBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcast.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(LocalBroadcast);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * These helpers all go through getStatus, so they reflect the last status committed by any
     * instance of this service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus ps = getStatus(contextWrapper);
        return (PlaylistStatus.LOADING == ps) || (PlaylistStatus.EXPANDING == ps);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus ps = getStatus(contextWrapper);
        return (PlaylistStatus.SAVING == ps) || (PlaylistStatus.EXPANDING == ps);
    }

    /**
     * commit() writes synchronously, so the new value is on disk before the next step runs and
     * sends a broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(SP_KEY_STATUS, status.name());
                spe.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS takes the current status field, so callers set the failure status first; the
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent LocalBroadcast = new Intent();
        LocalBroadcast.setAction(ACTION_ERROR);
        LocalBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            LocalBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            LocalBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(LocalBroadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast path can use this.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // stop running processes nicely
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) &&
                    (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Intents are handled one at a time on the worker thread, in the order they were queued.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra falls back to the one-day default.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {  // filename is set
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the null result, so a cancelled load sends
                    // ACTION_ERROR with CANCELLED_LOADING rather than NOT_LOADED; a cancelled
                    // expander from an earlier EXPAND in this instance also counts.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl == null) {
                        Intent LocalBroadcast = new Intent();
                        LocalBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        LocalBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        LocalBroadcast.putExtra(EXTRA_STATUS, status.name());
                        LocalBroadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(LocalBroadcast);
                    } else {
                        if (pl != null) {
                            Intent LocalBroadcast = new Intent();
                            LocalBroadcast.setAction(ACTION_PLAYLIST_LOADED);
                            LocalBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the current playlist.
                            currentPlaylist = pl;
                            LocalBroadcast.putExtra(EXTRA_FILENAME, filename);
                            LocalBroadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            localBroadcastManager.sendBroadcast(LocalBroadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot, so a concurrent setCurrentPlaylist cannot change the playlist
                // mid-expansion.
                final Playlist currPlaylist = currentPlaylist;
                if (currPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = currPlaylist.id;
                    // Absent extras give id 0, and getStringArray throws
                    // Resources.NotFoundException for an id that matches no resource.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist is called and reports ERROR_SAVING. Example: filename "" gives
                    // false whatever the flag.
                    final boolean saveAfterExpanding = (!("".equals(filename))) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist pl = null;
                    // A CANCEL that arrived before this point stops the job before any resource is
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                        return;
                    } else if (currPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the current playlist's id and title, and the
                            // lines below copy its other attributes, so the expanded playlist
                            // keeps its identity.
                            expander = new Playlist.PlaylistBuilder(currPlaylist.id, currPlaylist.title);
                            if (expander != null) {
                                // read resource string-arrays
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // first, copy the playlist's attributes to the builder
                                expander.lastModified = currPlaylist.lastModified;
                                expander.version = currPlaylist.version;
                                expander.url = currPlaylist.url;
                                expander.creator = currPlaylist.creator;

                                // now process arrays and generate new playlist
                                pl = expander
                                        .addTracks(files,
                                                titles,
                                                descriptions,
                                                trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during building wins over any result, so a built playlist is
                    // dropped and ACTION_ERROR is sent.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, which becomes current just below.
                        AudioService.onPlaylistExpanded(pl);
                        if (pl != null) {
                            Intent LocalBroadcast = new Intent();
                            LocalBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            LocalBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            LocalBroadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            localBroadcastManager.sendBroadcast(LocalBroadcast);
                        }

                        // Saving comes after the EXPANDED broadcast, so receivers see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(pl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set at once so onDestroy leaves the loader alone during the save;
                // savePlaylist then checks the playlist and filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist currPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy instead of waiting behind it; the intent is then passed on to super and
     * reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service; onDestroy then cancels whatever loader or expander is still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
