/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records a PlaylistStatus in a
 * field and under the "STATUS" key in shared preferences, so the static is* helpers can query
 * progress from any ContextWrapper. Results go out as local broadcasts carrying filename, status
 * or playlist id extras. The static currentPlaylist links requests: a load or expand sets it, and
 * expand and save read it, so expand needs an earlier load or setCurrentPlaylist call. A CANCEL
 * intent is handled at once in onStartCommand, flagging the running loader and builder.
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

public class Radio141614_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and is readable through getCurrentPlaylist
     * without a service reference.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * it is only ever set to true, so later EXPAND requests reaching this same instance end as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader playlistIo = null;
    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast copy its name into
     * the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio141614_PlaylistManager() {
        super("Radio141614_PlaylistManager");
    }

    /**
     * A max age of 0 accepts the saved file whatever its age; an intent without this extra falls
     * back to 86400000 ms (one day) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio141614.PlaylistManager.action.LOAD", null, context, Radio141614_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", str);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * young enough; every other path sets the status to the reason and returns null, leaving the
     * broadcast to onHandleIntent.
     */
    private Playlist loadPlaylist(String str, long j) {
        this.playlistIo = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader playlistLoader = this.playlistIo;
        if (playlistLoader == null) {
            return null;
        }
        try {
            long currentTimeMillis = System.currentTimeMillis();
            this.playlistIo.load(this, str);
            if (this.playlistIo.isCancelled() || this.playlistIo.isFailed()) {
                setStatus(this.playlistIo.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Age of the saved playlist; a max age of 0 or less disables the staleness check
            long j2 = currentTimeMillis - this.playlistIo.timestamp;
            // With j = 86400000 and a file saved two hours ago, j2 = 7200000, so it is FRESH; a
            // timestamp in the future gives a negative j2 and counts as STALE unless j is 0 or
            // less.
            if (j <= 0 || (j2 >= 0 && j2 <= j)) {
                Playlist read = this.playlistIo.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the load here, before onHandleIntent checks for
                // cancellation, so it can receive a playlist that is then not stored or broadcast
                // as loaded.
                AudioService.onPlaylistLoaded(read);
                return read;
            }
            setStatus(PlaylistStatus.STALE);
            return null;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Reads the last persisted status, or UNKNOWN when none was stored; the stored string must be
     * a PlaylistStatus name, as setStatus writes, because valueOf throws otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev130378.app295281.Radio141614.PlaylistManager", 0);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Action and broadcast names share this prefix, e.g. appending "action.LOAD" gives the load
     * action; the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app295281.Radio141614.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty inputs report ERROR_SAVING with the filename, possibly null, in the error
     * broadcast; success moves SAVING to SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String str) {
        if (playlist == null || str == null || "".equals(str)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistIo here matters for onDestroy, which leaves the loader alone while the
        // status is SAVING.
        this.playlistIo = new Playlist.PlaylistLoader(playlist);
        if (this.playlistIo == null) {
            return;
        }
        try {
            this.playlistIo.save(this, str);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev130378.app295281.Radio141614.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", str);
            this.broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
        }
    }

    /**
     * commit writes synchronously, so the new status is stored before the next step runs and the
     * static helpers see it.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev130378.app295281.Radio141614.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the status field, so callers set the failure status first;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app295281.Radio141614.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS", this.status.name());
        if (str != null) {
            intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", str);
        }
        if (str2 != null) {
            intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID", str2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Only the latest status is stored, so once a load ends as FRESH or NOT_FOUND this returns
     * false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, so it must be created before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // A save in progress is not cancelled; a pending or running load is stopped by setting its
        // state directly.
        if (this.status != PlaylistStatus.SAVING && this.playlistIo != null && (this.playlistIo.isPending() || this.playlistIo.isRunning())) {
            this.playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.mivorio.dev130378.app295281.Radio141614.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
            // true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            String stringExtra = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME");
            if (stringExtra == null || "".equals(stringExtra)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(stringExtra, null);
                return;
            }
            Playlist loadPlaylist = loadPlaylist(stringExtra, intent.getLongExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
            // Cancellation wins over the result: even a loaded playlist is neither stored in
            // currentPlaylist nor broadcast as loaded.
            if (this.cancelled || ((this.playlistIo != null && this.playlistIo.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(stringExtra, null);
            } else if (loadPlaylist == null) {
                Intent intent2 = new Intent();
                intent2.setAction("com.mivorio.dev130378.app295281.Radio141614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent2.addCategory("android.intent.category.DEFAULT");
                intent2.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS", this.status.name());
                intent2.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", stringExtra);
                this.broadcastManager.sendBroadcast(intent2);
            } else if (loadPlaylist != null) {
                Intent intent2 = new Intent();
                intent2.setAction("com.mivorio.dev130378.app295281.Radio141614.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intent2.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = loadPlaylist;
                intent2.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", stringExtra);
                intent2.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                this.broadcastManager.sendBroadcast(intent2);
            }
        } else if ("com.mivorio.dev130378.app295281.Radio141614.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            // Expansion builds on the playlist kept from an earlier load or setCurrentPlaylist
            // call; without one it fails at once.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String str = playlist.id;
            // The four ids name string-array resources whose entries are handed together to
            // addTracks; an intent must supply all of them.
            int intExtra = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", 0);
            int intExtra2 = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", 0);
            int intExtra3 = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int intExtra4 = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String stringExtra2 = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME");
            // Saving follows only when the flag is true and the filename is not empty; a missing
            // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean z = (!"".equals(stringExtra2)) && intent.getBooleanExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist playlist2 = null;
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder takes the loaded playlist's id and title, then its description,
                    // artist, album and image URL, so these carry over to the expanded playlist.
                    this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (this.expander != null) {
                        String[] stringArray = resources.getStringArray(intExtra);
                        String[] stringArray2 = resources.getStringArray(intExtra2);
                        String[] stringArray3 = resources.getStringArray(intExtra3);
                        String[] stringArray4 = resources.getStringArray(intExtra4);
                        Playlist.PlaylistBuilder playlistBuilder = this.expander;
                        playlistBuilder.description = playlist.description;
                        playlistBuilder.artist = playlist.artist;
                        playlistBuilder.album = playlist.album;
                        playlistBuilder.imageUrl = playlist.imageUrl;
                        playlist2 = playlistBuilder.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
                    }
                }
            }
            // A builder cancelled by onStartCommand or onDestroy ends as CANCELLED_EXPANDING;
            // otherwise a null result means the build failed.
            if (this.expander == null || !this.expander.isCancelled()) {
                if (playlist2 == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, str);
                    return;
                }
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist, which also becomes currentPlaylist.
                AudioService.onPlaylistExpanded(playlist2);
                if (playlist2 != null) {
                    Intent intent3 = new Intent();
                    intent3.setAction("com.mivorio.dev130378.app295281.Radio141614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist2;
                    intent3.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                    this.broadcastManager.sendBroadcast(intent3);
                }
                if (!z) {
                    return;
                }
                // The save runs after the EXPANDED broadcast, so the status moves EXPANDED,
                // SAVING, then SAVED or ERROR_SAVING.
                savePlaylist(playlist2, stringExtra2);
                return;
            }
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str);
        } else if ("com.mivorio.dev130378.app295281.Radio141614.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever currentPlaylist holds; when it is null, savePlaylist turns this into
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME"));
        } else {
            "com.mivorio.dev130378.app295281.Radio141614.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int i, int i2) {
        // onStartCommand runs on the main thread before an intent is queued, so CANCEL takes
        // effect while the worker is still busy with an earlier request instead of waiting its
        // turn.
        if (intent != null && "com.mivorio.dev130378.app295281.Radio141614.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistIo != null) {
                this.playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf asks the system to stop the service, which leads to onDestroy cancelling
            // the loader and builder again if they are still active.
            stopSelf();
        }
        // Every intent, CANCEL included, is still passed on and queued; CANCEL later reaches
        // onHandleIntent, where it matches no branch that does work.
        return super.onStartCommand(intent, i, i2);
    }
}
