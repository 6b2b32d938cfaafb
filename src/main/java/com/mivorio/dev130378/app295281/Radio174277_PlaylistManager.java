/*
 * Runs playlist loading, expansion and saving as queued background jobs and reports each outcome
 * as a local broadcast. A LOAD job reads a file into the static current playlist, an EXPAND job
 * rebuilds that playlist with tracks taken from string-array resources, and a SAVE job writes it
 * back to a file, so EXPAND and SAVE need an earlier LOAD. Every step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, and the static helpers read it from
 * there. A CANCEL intent is handled at once on the main thread by flagging the running loader or
 * builder, and the worker checks those flags after the work returns.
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
 * Loads, expands and saves playlists in the background and reports the results
 * through local broadcasts. The current status is also kept in shared preferences.
 */
public class Radio174277_PlaylistManager extends IntentService {

    public Radio174277_PlaylistManager() {
        super(Radio174277_PlaylistManager.class.getSimpleName());
    }

    /**
     * The prefix ends with a dot so that action names can be appended; the shared-preferences file
     * name is this prefix with the dot removed.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app295281.Radio174277.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started here accepts
     * a file of any age. An intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio174277_PlaylistManager.class);
        i.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return i;
    }

    /**
     * The status, loader, builder and cancel flag are volatile because onStartCommand and
     * onDestroy touch them on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance and the package's static helpers can
     * read it; each successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * An expansion counts as both loading and saving, so during EXPANDING this and isSaving both
     * return true.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status from shared preferences instead of a service field, so callers need no
     * running instance; it is UNKNOWN until setStatus first runs, and a stored value has to be the
     * name of a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences p = ctx.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (p != null && p.contains("STATUS")) {
            String sStatus = p.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(sStatus);
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a running load unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            // savePlaylist also stores its saver in playlistLoader, which is why this branch is
            // skipped while SAVING.
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Stop a running expansion
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * IntentService queues intents and handles them one at a time, so a CANCEL handled in
     * onHandleIntent would only arrive after the current job finishes; checking here reaches the
     * running job immediately.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for "Cancel"
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Nothing in this class sets the flag back to false, so it stays true for the rest
                // of this instance's life.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and it reaches the CANCEL branch of
        // onHandleIntent, which does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist pl;
        String filename;
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always puts 0.
                long maxAge = intent.getLongExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // Default to one day
                // A null or empty filename skips loading and goes to ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    pl = loadPlaylist(filename, maxAge);

                    // Ignore result if cancelled while loading or expanding
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (pl != null) {
                            if (pl != null) {
                                Intent i = new Intent();
                                i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                // Store the loaded playlist statically, then broadcast its ID.
                                setCurrentPlaylist(pl);
                                i.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
                                i.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID", pl.id);

                                localBroadcastManager.sendBroadcast(i);
                            }
                        } else {
                            // loadPlaylist returns null after setting STALE, NOT_FOUND or
                            // ERROR_LOADING, and that status goes out in the extra. For example,
                            // with a max age of 3600000 and a file saved two hours earlier, the
                            // age is 7200000, so STATUS is STALE.
                            Intent i = new Intent();
                            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
                            localBroadcastManager.sendBroadcast(i);
                            return;
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // A Playlist should already be loaded, otherwise nothing to expand
                setStatus(PlaylistStatus.EXPANDING);
                pl = Radio174277_PlaylistManager.getCurrentPlaylist();
                String oldPlaylistId = null;
                if (pl != null) {
                    oldPlaylistId = pl.id;
                    // The four resource IDs default to 0, and getStringArray throws
                    // Resources.NotFoundException for an ID that is not an array resource, so all
                    // four extras need valid array IDs.
                    int filesId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // "".equals(null) is false, so a null filename still reads the save flag;
                    // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist newPl = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    } else {
                        if (pl != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The builder keeps the old id and title; the fields set below
                                // copy the rest of the metadata, so only the tracks change.
                                playlistExpander = new Playlist.PlaylistBuilder(pl.id, pl.title);
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(filesId);
                                    String[] titles = res.getStringArray(titlesId);
                                    String[] descriptions = res.getStringArray(descriptionsId);
                                    String[] trackTypes = res.getStringArray(trackTypesId);
                                    playlistExpander.description = pl.description;
                                    playlistExpander.imageUrl = pl.imageUrl;
                                    playlistExpander.author = pl.author;
                                    playlistExpander.link = pl.link;
                                    newPl = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Ignore result if cancelled while expanding.
                    // The non-expanded Playlist stays loaded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else {
                        if (newPl != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Receives the expanded playlist.
                            AudioService.onPlaylistExpanded(newPl);

                            if (newPl != null) {
                                Intent i = new Intent();
                                i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                // Store the expanded playlist statically, then broadcast its ID.
                                setCurrentPlaylist(newPl);
                                i.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID", newPl.id);

                                localBroadcastManager.sendBroadcast(i);
                            }

                            // Saving runs after the expanded broadcast, so the status goes
                            // EXPANDED, SAVING, then SAVED or ERROR_SAVING, and a second broadcast
                            // follows.
                            if (saveAfterExpanding) {
                                savePlaylist(newPl, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist, oldPlaylistId is still null, so the error
                    // broadcast has no playlist ID extra.
                    broadcastError(null, oldPlaylistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                pl = Radio174277_PlaylistManager.getCurrentPlaylist();
                filename = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME");
                // A null current playlist or a missing filename gives ERROR_SAVING and an error
                // broadcast instead of a save.
                savePlaylist(pl, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            }
        }

    }

    /**
     * Returns the playlist only when the file is loaded, not cancelled and fresh; any other result
     * leaves a status explaining why and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilli) {
        Playlist pl = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is read before loading, so the time spent loading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long dAgeMilli = now - playlistLoader.timestamp;
                    // A negative age, meaning a timestamp later than now, is also treated as
                    // stale. For example, with a max age of 86400000 and a timestamp 90000000 ms
                    // old, the check fails and the status is STALE.
                    if (maxAgeMilli > 0 && (dAgeMilli < 0 || dAgeMilli > maxAgeMilli)) {
                        // Too old (only checked when maxAgeMilli > 0)
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears only about fresh loads; stale or failed ones never
                        // reach it.
                        AudioService.onPlaylistLoaded(pl);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch has to come before the IOException catch, because
                // FileNotFoundException is a subclass of it; the status then reports NOT_FOUND
                // instead of a general loading error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Success returns early after the saved broadcast; an invalid argument or an IOException falls
     * through to the one error tail.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The field is reused for the saver, which lets a CANCEL flag it and makes onDestroy
            // leave it alone while SAVING.
            playlistLoader = new Playlist.PlaylistLoader(pl);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(i);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStat) {
        this.status = newStat;
        // Write to shared prefs
        SharedPreferences p = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("STATUS", newStat.name());
                e.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so callers set the status first. Filename and
     * playlist ID are added only when non-null, and receivers use the ID to tell which playlist is
     * still loaded.
     */
    private void broadcastError(String filename, String oldPlaylistId) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
        }
        if (oldPlaylistId != null) {
            i.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID", oldPlaylistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
