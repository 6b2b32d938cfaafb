/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, chosen by the
 * action of each incoming intent, and reports results as local broadcasts. A load reads a file
 * through a PlaylistLoader, rejects it as stale when too old, and stores the result in the static
 * currentPlaylist. An expand rebuilds currentPlaylist from four string-array resources with a
 * PlaylistBuilder and can then save it; a save writes currentPlaylist to a named file. Each step
 * records a PlaylistStatus in a field and in private shared preferences, so static helpers can
 * query progress from other components. A cancel intent is acted on in onStartCommand, before
 * queuing, and flags the active loader and builder.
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
 * Intents are handled one at a time on a single background thread; the static currentPlaylist
 * carries a playlist from a load to later expand and save requests, even across service instances
 * in the same process.
 */
public class Radio70138_PlaylistManager extends IntentService {
    // Action prefix string
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app295281.Radio70138.PlaylistManager";

    // Extras prefix string
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app295281.PlaylistManager";

    // Public actions
    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    // Broadcast action strings
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

    // Extras strings
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    // Shared Preferences ID
    protected static final String SHARED_PREFERENCES_ID = ACTION_PREFIX;

    // Preference key of the last status
    public static final String STATUS = "STATUS";

    // Playlist being managed
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value written to preferences; broadcasts read this field, so setStatus must
     * run before each broadcast that reports a status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile like the two worker fields below.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;
    /**
     * Holds the loader of the latest load or save so that onDestroy and a cancel request can mark
     * it cancelled while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Holds the builder of the latest expand; it is not cleared afterwards, so a later load still
     * checks its cancelled flag.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Radio70138_PlaylistManager() {
        super("Radio70138_PlaylistManager");
    }

    /**
     * Adds a trailing dot, giving the common start of every ACTION_ and BROADCAST_ string.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; the stored text is parsed with valueOf,
     * so it must be a PlaylistStatus constant name as setStatus writes it.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Lets other components ask about progress without binding to the service, because the status
     * lives in preferences and not only in the instance field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Builds an explicit load intent; a max age of 0 switches off the staleness check in
     * loadPlaylist, so any file that loads is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD, null, context, Radio70138_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The cast makes the extra a long, which getLongExtra needs; an int extra would not be
        // read as a long and the one-day default would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't interrupt a save in progress
        if (status != PlaylistStatus.SAVING) {
            // While a save runs, the loader wrapping the playlist is left alone so the write can
            // finish; otherwise a pending or running load is marked cancelled.
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled in every case, including during a save.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // One action is handled per intent and each branch returns; a null intent or unknown
        // action does nothing.
        if (intent != null) {
            Intent errorIntent;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without the max-age extra fall back to 86400000 ms, that is 24 × 60 × 60
                // × 1000, one day; createLoadIntent always sets 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing name fails at once with ERROR_LOADING; when the name was
                // null the error broadcast carries no filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist leaves a status behind (FRESH, STALE, NOT_FOUND, ERROR_LOADING, or
                // still LOADING when the loader was cancelled without failing) and returns a
                // playlist only with FRESH.
                Playlist p = loadPlaylist(filename, maxAgeMillisecs);

                // Check if loading was cancelled
                if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Cancellation takes precedence over any result, so a playlist that did load
                    // is discarded and not stored.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null result without cancellation comes with STALE, NOT_FOUND or
                    // ERROR_LOADING; that status travels in EXTRA_STATUS so receivers can tell the
                    // cases apart.
                    if (p == null) {
                        errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(errorIntent);
                    } else {
                        // Stored before the broadcast so a receiver that calls getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = p;
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                }
                return;

            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load or expand stored; with none, the final
                // else reports ERROR_EXPANDING with neither filename nor id.
                Playlist p = currentPlaylist;
                if (p != null) {
                    String id = p.id;
                    String saveFilename = "";
                    String[] files, titles, local_descriptions, track_types;
                    Resources resources;
                    // A missing id extra reads as 0; each of the four ids must name a string-array
                    // resource, since all four are looked up with getStringArray.
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, so saving may be requested without a
                    // name; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(saveFilename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expanded = null;
                    // A cancel that arrived before building starts ends the request here, before
                    // any builder is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, p.id);
                        return;
                    } else if (p != null
                            && (resources = getResources()) != null
                            && (playlistExpander = new Playlist.PlaylistBuilder(p.id, p.title)) != null) {

                        // Import files
                        files = resources.getStringArray(filesRes);

                        // Import titles
                        titles = resources.getStringArray(titlesRes);

                        // Import descriptions
                        local_descriptions = resources.getStringArray(descriptionsRes);

                        // Import track types
                        track_types = resources.getStringArray(trackTypesRes);

                        playlistExpander.description = p.description;
                        playlistExpander.image = p.image;
                        playlistExpander.category = p.category;
                        playlistExpander.options = p.options;

                        // Build the expanded playlist
                        expanded = playlistExpander.addTracks(files, titles, local_descriptions, track_types).build();
                    }
                    // The builder's flag is checked before the result, so a cancel during building
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, id);
                    } else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, id);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener is given the expanded playlist;
                        // currentPlaylist is replaced only after this call.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            currentPlaylist = expanded; // Update current playlist
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Save if requested
                        if (saveAfterExpanding) {
                            // Saving runs on this same worker thread and moves the status on from
                            // EXPANDED to SAVING, then SAVED or ERROR_SAVING, after the expanded
                            // broadcast went out.
                            savePlaylist(expanded, saveFilename);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
                return;

            }

            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if nothing was loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

                return;

            }

            // The cancel work already happened in onStartCommand; the queued intent only has to
            // pass through.
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader or
        // builder the worker is busy with instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still handed to super, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes the field first and then the preference; commit writes synchronously, so once it
     * returns the new status is stored for readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before the file is read, so the reading time counts toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // Example: now 10,000 and timestamp 4,000 give elapsed 6,000; with a max of
                    // 5,000 this is STALE, with a max of 0 it is FRESH; a timestamp of 12,000
                    // gives −2,000, also STALE whenever a max is set.
                    long elapsed = now - playlistFile.timestamp;
                    // If caching, deny load if playlist too old or system time set back
                    if (maxAgeMillisecs > 0
                            && (elapsed < 0
                            || elapsed > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status; FileNotFoundException is caught
                // before the more general IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist p, String filename) {
        // Checked before anything is written; a null filename is broadcast without the filename
        // extra.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Setting SAVING here keeps onDestroy from cancelling the loader created next while the
        // file is written.
        setStatus(PlaylistStatus.SAVING);
        // The save replaces playlistFile with a loader wrapping p, so a cancel request acts on
        // this save and not on an earlier load.
        playlistFile = new Playlist.PlaylistLoader(p);
        if (playlistFile == null) {
            return;
        }
        Intent savedIntent;
        try {
            // Only a completed save reaches the SAVED broadcast and returns; an IOException falls
            // through to the ERROR_SAVING report after the try.
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(savedIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * Sends one BROADCAST_ERROR with the current status field; the filename and playlist id extras
     * are added only when given, so receivers must allow them to be absent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(errorIntent);
    }
}
