/*
 * Runs playlist jobs one intent at a time on an IntentService worker thread. LOAD reads a
 * serialised playlist file and rejects it when older than a maximum age. EXPAND builds a full
 * playlist from four string-array resources plus the current playlist's id, title and tags, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, which the static helpers read. Results go out as local
 * broadcasts and through the static currentPlaylist, while CANCEL is caught on the main thread in
 * onStartCommand.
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
 * An {@link IntentService} subclass for loading, saving and expanding {@link com.mivorio.dev130378.app295281.Playlist}s.
 */
public class Radio56023_PlaylistManager extends IntentService {
    /**
     * Creates an intent that loads the playlist stored in the given file, regardless of its age.
     *
     * @param context the context to use
     * @param filename the file containing the serialised playlist
     */
    static Intent createLoadIntent(final Context context, final String filename) {
    	final Intent intent = new Intent(
    			"com.mivorio.dev130378.app295281.Radio56023.PlaylistManager.action.LOAD", null, context, Radio56023_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 switches off the staleness check in loadPlaylist; an intent without this
        // extra gets 24 hours instead, from the default in onHandleIntent.
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Static, so it is shared by every instance and by static callers. A successful LOAD or EXPAND
     * replaces it, and EXPAND and SAVE both read it, so one of them must have succeeded first.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set in onCreate; every broadcast here goes through it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread to cancel work
     * the worker thread started; loader is used for both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Creates a new PlaylistManager.
     */
    public Radio56023_PlaylistManager() {
        super("Radio56023_PlaylistManager");
    }

    /**
     * Loads a playlist from the specified filename, as long as it is no more than the specified
     * age
     * 
     * @param filename the file containing the serialised playlist
     * @param maxAgeMillisecs the maximum age, or 0 for no limit
     * 
     * @return the loaded playlist, or null if it could not be loaded or was too old
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {
        Playlist result = null;

        long timeStamp;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before reading, so the age is measured from the start of the
                // load: a playlist stamped 90,000,000 ms earlier, checked against the default
                // 86,400,000 ms, is STALE.
                timeStamp = System.currentTimeMillis();
                
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    //  Is the playlist still up-to-date?
                    long age = timeStamp - loader.timestamp;
                    // A negative age means the stored timestamp lies in the future, and that is
                    // treated as stale too; with maxAgeMillisecs of 0 neither test applies.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }

                    // The status becomes FRESH only after a successful read; a cancelled open
                    // leaves it at LOADING, a failed one sets ERROR_LOADING, and both return null.
                    result = loader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent sends the
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(result);
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // can tell the two cases apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status written by setStatus, so it works from any component even when no service
     * instance exists; UNKNOWN is returned if nothing has been stored. A stored name that matches
     * no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final String stateFilename = "com.mivorio.dev130378.app295281.Radio56023.PlaylistManager";

        SharedPreferences preferences = contextWrapper.getSharedPreferences(stateFilename, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        // Every action and broadcast name used here begins with this prefix; the extra keys do
        // not, since they lack the Radio56023 segment.
        return "com.mivorio.dev130378.app295281.Radio56023.PlaylistManager.";
    }
    
    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param newPlaylist the currentPlaylist to set
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise it records ERROR_SAVING and
     * broadcasts an error with whatever filename it got. On success it sends PLAYLIST_SAVED with
     * the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // This replaces loader, so a CANCEL arriving during the save finds this loader;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    //  Notify that the playlist has been saved.
                    final Intent intent = new Intent();

                    intent.setAction(
                            "com.mivorio.dev130378.app295281.Radio56023.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    intent.putExtra(
                            "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
                    
                    broadcaster.sendBroadcast(intent);
                }
                catch (IOException e) {
                    e.printStackTrace();
		            setStatus(PlaylistStatus.ERROR_SAVING);
                    // The error broadcast carries ERROR_SAVING because the status was set just
                    // before it.
                    broadcastError(filename, null);
                }
            }
        }
        else {
	        setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes to the same preferences file and key that getStatus reads. commit writes
     * synchronously on the calling thread, so the stored value is already updated before any
     * broadcast that follows.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        //  Save the status of the playlist manager for future reference.
        final String stateFilename = 
                "com.mivorio.dev130378.app295281.Radio56023.PlaylistManager";

        SharedPreferences preferences = getSharedPreferences(stateFilename, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so each caller sets the status first; filename and playlistId
     * are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(
                "com.mivorio.dev130378.app295281.Radio56023.PlaylistManager.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra(
                    "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(
                    "com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * These read the stored status, which keeps its last value after the service stops.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus initialStatus = getStatus(contextWrapper);
        return initialStatus == PlaylistStatus.LOADING || initialStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus initialStatus = getStatus(contextWrapper);
        return initialStatus == PlaylistStatus.SAVING || initialStatus == PlaylistStatus.EXPANDING;
    }

    //  IntentService handled life-cycle events

    @Override
    public void onCreate() {
        super.onCreate();

        // IntentService calls onCreate before any intent is handled, so the broadcaster exists for
        // every broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a save in progress continues;
        // otherwise a pending or running loader is marked CANCELLED.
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
            if ("com.mivorio.dev130378.app295281.Radio56023.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so observers see it even for a
                // request that then fails.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms;
                // createLoadIntent passes 0 to turn the limit off.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);

    	        if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loading, so a CANCEL that arrived mid-load turns even a loaded
                    // playlist into CANCELLED_LOADING, overwriting the status loadPlaylist set.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        //  Notify that the playlist has been loaded.
                        if (playlist != null) {
                            final Intent broadcast = new Intent();

                            broadcast.setAction(
                                    "com.mivorio.dev130378.app295281.Radio56023.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;

                            broadcast.putExtra(
                                    "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra(
                                    "com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            
                            broadcaster.sendBroadcast(broadcast);
                        }

                        return;
                    }

                    //  The playlist could not be loaded or was too old.
                    final Intent broadcast = new Intent();
    
                    broadcast.setAction(
                            "com.mivorio.dev130378.app295281.Radio56023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why loading failed: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(
                            "com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra(
                            "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
    
                    broadcaster.sendBroadcast(broadcast);
	    	    }
	    	    else {
		            // A null or empty filename never reaches loadPlaylist.
		            setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
	    	    }
            }
            else if ("com.mivorio.dev130378.app295281.Radio56023.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the current playlist; when there is none it ends with
                // ERROR_EXPANDING and an error broadcast with no filename or id.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                Playlist result = null;
                if (playlist != null) {
                    playlistId = playlist.id;

                    //  Build the playlist.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME");
                    // A null filename still passes this test because !"".equals(null) is true;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveFlag = intent.getBooleanExtra(
                            "com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                            && !"".equals(filename);

                    if (cancelled) {
                        result = null;

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder takes the current playlist's id and title and copies its
                            // artist, album, artwork and genre, so only the tracks come from the
                            // resources.
                            expander = new Playlist.PlaylistBuilder(playlist.id,
                                    playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.artist = playlist.artist;
                                expander.album = playlist.album;
                                expander.artwork = playlist.artwork;
                                expander.genre = playlist.genre;

                                //  Get all the tracks.
                                result = expander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A CANCEL during building wins even if build returned a result; nothing is
                    // then stored, broadcast or saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // This receives the expanded result, as do receivers of the
                        // broadcast.
                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {
                            //  Notify that the playlist has been expanded.
                            final Intent broadcast = new Intent();

                            broadcast.setAction(
                                    "com.mivorio.dev130378.app295281.Radio56023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                            // Replaced before sending, so receivers reading getCurrentPlaylist see
                            // the expanded playlist.
                            currentPlaylist = result;

                            broadcast.putExtra(
                                    "com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            
                            broadcaster.sendBroadcast(broadcast);
                        }

                        if (saveFlag) {
                            // Saving runs on the same worker thread after the expanded broadcast,
                            // moving the status from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(result, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev130378.app295281.Radio56023.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the current playlist, so the intent carries only a filename;
                // savePlaylist sets SAVING again itself.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev130378.app295281.Radio56023.PlaylistManager.action.CANCEL".equals(action)) {
                //  Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService calls onStartCommand on the main thread before queuing the intent, so
            // CANCEL takes effect while the worker is still handling an earlier intent.
            if ("com.mivorio.dev130378.app295281.Radio56023.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service even if other intents are still
                // queued, and onDestroy then runs its own cancellation checks.
                stopSelf();
            }
        }

        // The CANCEL intent is still handed to IntentService; if it reaches onHandleIntent it does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

}
