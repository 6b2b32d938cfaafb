/*
 * An IntentService that runs load, expand and save requests for a playlist one at a time on its
 * worker thread. It records progress as a status name in private shared preferences and reports
 * each outcome with a local broadcast. A load reads a file through a PlaylistLoader and treats it
 * as stale when it is older than the requested maximum age. An expand rebuilds the static current
 * playlist with tracks from four string-array resources and can save the result afterwards, and a
 * save writes the current playlist to a file. Expand and save read the static currentPlaylist, so
 * they need an earlier successful load or a call to setCurrentPlaylist. A cancel request is
 * handled in onStartCommand on the main thread, where it marks the active loader or builder as
 * cancelled and stops the service.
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
 * Background service that loads, expands and saves a {@link Playlist}
 * and broadcasts the outcome, so that activities only deal with a single {@link Playlist}.
 */
public class Radio141615_PlaylistManager extends IntentService {

    /**
     * Request actions handled in onHandleIntent; ACTION_CANCEL is also intercepted in
     * onStartCommand before the intent is queued.
     */
    static final String ACTION_LOAD = "com.mivorio.dev130378.app295281.Radio141615.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev130378.app295281.Radio141615.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev130378.app295281.Radio141615.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev130378.app295281.Radio141615.PlaylistManager.action.CANCEL";

    /**
     * Actions of the local broadcasts sent back to callers, each sent with CATEGORY_DEFAULT.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev130378.app295281.Radio141615.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app295281.Radio141615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app295281.Radio141615.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev130378.app295281.Radio141615.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.mivorio.dev130378.app295281.Radio141615.PlaylistManager.broadcast.ERROR";

    static final String FILENAME = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME";
    /**
     * Extra key for the load age limit in milliseconds; a value of 0 turns the stale check off in
     * loadPlaylist.
     */
    static final String MAX_AGE_MILLISECS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String STATUS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS";
    static final String PLAYLIST_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID";
    static final String FILES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file that holds the status under key "STATUS", so the static
     * query methods can read it without a service instance.
     */
    static final String PlaylistManager_Prefs = "com.mivorio.dev130378.app295281.Radio141615.PlaylistManager";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every service instance and by callers; successful loads and
     * expands replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    public Radio141615_PlaylistManager() {
        super("Radio141615_PlaylistManager");
    }


    /**
     * Setting the max age to 0 accepts a file of any age; without this extra onHandleIntent would
     * fall back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio141615_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Matches the start of every ACTION_ constant, so a caller can recognise all of this service's
     * actions by prefix; the extra keys do not share it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app295281.Radio141615.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the instance field, so they work from any
     * component even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns the playlist only when it loaded fresh; every other outcome returns null and leaves
     * the reason in the status field for the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the age does not include the time spent reading the
                // file.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && // Might have been cancelled by onStartCommand
                    !playlistLoader.isFailed()) {
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                    // the age exceeds the limit, so the status becomes STALE and null is returned.
                    // A negative age, meaning a timestamp in the future, is also stale.
                    long ageMillis = now - playlistLoader.timestamp;
                    if ((maxAgeMillis > 0L) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh loads, not stale or failed ones.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * A null playlist or a null or empty filename skips straight to the error path. Any failure
     * ends in ERROR_SAVING plus ACTION_ERROR, and success ends in SAVED plus ACTION_PLAYLIST_SAVED
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field while saving; onDestroy does not cancel the loader while
            // the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PlaylistManager_Prefs, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes synchronously, so the new status is on disk before any broadcast that follows,
     * and receivers calling getStatus see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PlaylistManager_Prefs, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the instance field, so callers must call setStatus before this
     * method. Filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish; otherwise a pending or running loader is
        // cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) // started or running
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) // started or running
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so a missing name moves the
                // status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS,
                        86400000L); // one day
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel overrides a load that
                    // succeeded. The cancelled flag is never cleared, so every later load or
                    // expand in the same service instance is also reported as cancelled.
                    if (cancelled || // cancel request received while loading
                        ((playlistLoader != null) && playlistLoader.isCancelled()) || // cancelling while loading
                        ((playlistExpander != null) && playlistExpander.isCancelled())) // cancelling while expanding
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) // playlist loaded ok
                    {
                        if (playlist != null)
                        {
                            Intent intent2 = new Intent();
                            intent2.setAction(ACTION_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the shared current playlist.
                            currentPlaylist = playlist;
                            intent2.putExtra(FILENAME, filename);
                            intent2.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    } else {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING results; the STATUS extra
                        // tells receivers which one applied.
                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(STATUS, status.name());
                        intent2.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the shared playlist; with none available, an error
                // broadcast is sent that carries neither a filename nor a playlist id.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = (playlistToExpand != null) ? playlistToExpand.id : null;
                Playlist playlistExpanded = null;
                // Resource ids default to 0, and getStringArray throws Resources.NotFoundException
                // for an invalid id, so requests must supply all four.
                int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(FILENAME);
                // A null filename passes this check because "".equals(null) is false; savePlaylist
                // then rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
                if (cancelled) // cancel request received while loading
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, ((playlistToExpand != null) ? playlistToExpand.id : null));
                    return;
                } else if (playlistToExpand != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the original id and title, copies the remaining
                        // metadata, and then adds tracks from the four parallel arrays.
                        playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistExpander.description = playlistToExpand.description;
                            playlistExpander.category = playlistToExpand.category;
                            playlistExpander.author = playlistToExpand.author;
                            playlistExpander.imageUrl = playlistToExpand.imageUrl;

                            playlistExpanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked before the null result, so a cancelled build is reported as
                // CANCELLED_EXPANDING rather than as an error.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) // cancelling while expanding
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlistExpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // On success, AudioService is notified, the shared playlist is replaced and
                    // the new id is broadcast before any save runs. The optional save then moves
                    // the status on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlistExpanded);

                    if (playlistExpanded != null) // succeeded
                    {
                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlistExpanded;
                        intent2.putExtra(PLAYLIST_ID, playlistExpanded.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlistExpanded, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The filename comes from the extra; a null current playlist or a missing filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super queues the intent, so a cancel takes effect while an earlier request
        // is still running on the worker thread. The cancel intent itself is still queued, and
        // onHandleIntent then ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
