/*
 * Drives a station-list screen that hands a Playlist to a bound AudioService and mirrors that
 * service's state in the play, pause, stop, seek and time controls. The list comes either straight
 * from resource arrays or, when it is expandable, from Radio70134_PlaylistManager, which loads,
 * expands and saves it in the background and answers through PlaylistManagerReceiver. onStart
 * binds the audio service and registers three local receivers, and onStop saves, unbinds and
 * unregisters them, so handlers in between must tolerate a null audioService or playlist.
 * isPlaylistActive, true only when the service holds this screen's playlist, decides whether
 * broadcasts and transport buttons act on the service or only on the local list. Context-menu
 * entries add a track info dialog, sharing, setting a track as a system sound behind permission
 * prompts, and cache downloads.
 */
package com.mivorio.dev130378.app295281;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the transport buttons and also the item-click and
 * context-menu listener for AudioListAdapter; refreshList hands this same instance to the
 * adapter's constructor for those roles.
 */
public class Radio70134 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // Broadcast receiver for now playing notifications
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is dropped unless isPlaylistActive holds, so playback of a playlist
         * owned by another screen leaves these controls untouched. Each action updates a different
         * part of the UI: state changes toggle buttons, blinking and the row list; position
         * changes move the seek bar and time; text changes and errors replace the title line.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant exactly; Enum.valueOf throws
                // on a null or unknown name, so a sender has to fill this extra for every
                // STATE_CHANGED broadcast.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);

                switch (playerState) {
                    case Stopped:
                        // A stop zeroes the seek bar and time, shows the play button and ends any
                        // pause blinking. The title is blanked only when it currently shows
                        // something other than the no_track text, so a screen that already says no
                        // track keeps saying it.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear track title (if already set)
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // While the service prepares a track the title is taken from the service,
                        // the pause button is shown because playback is about to start, and the
                        // position is zeroed directly here rather than through resetProgress, so a
                        // missing seek bar is not looked up at this point.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText()); // Reset current track title
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi also posts progressUpdater, which then keeps
                        // rescheduling itself every 1000 ms for as long as the service reports it
                        // is playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused shows the play button and starts the blinker, which toggles the
                        // time text's visibility to mark the paused position.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after any state change so the adapter can mark the playing,
                // paused or stopped row from the shared playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text is updated whether or not the seek bar is known. seekBar is only
                // assigned by resetProgress and is nulled in onStop, so after a restart only the
                // time text moves until a Stopped broadcast looks the bar up again.
                if (seekBar != null) {
                    int time = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setTimeText(TimeFormatter.format(time));
                } else {
                    int time = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(time));
                }
            } else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
                // An empty or missing text turns into the no_track string. A real text is replaced
                // by an empty one while the service is stopped and the title still shows something
                // other than no_track; for example a late text arriving after stop blanks the
                // title instead of showing a stale track name.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
                // A null message is ignored; any other message simply becomes the title line until
                // the next state or text broadcast overwrites it.
                String errorMsg = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    // Broadcast receiver for setting a track as ringtone, alarm sound, or notification sound
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // Broadcast receiver for playlist loading and expansion
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Results from the playlist manager service arrive here; the manager hands the finished
         * Playlist over through its static getCurrentPlaylist rather than inside the intent, so
         * this receiver reads it from there for both the loaded and the expanded case.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // shouldPlay is worked out before playlist is replaced: it is true when the
                // service has no playlist at all or still holds the same playlist this screen
                // showed, meaning the new copy may take over in the service.
                boolean shouldPlay = false;
                if (audioService != null) {
                    Playlist track = audioService.getPlaylist();
                    shouldPlay = (track == null || track.isSamePlaylist(playlist));
                }
                // Repeat is always reset to OFF for a freshly loaded list, while shuffle keeps the
                // mode that getDefaultShuffleMode reads from the old playlist, then the service,
                // then SEQUENTIAL, because it runs before the field is swapped.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                Playlist currentPlaylist = Radio70134_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Restore settings
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: syncPlaylist first carries the service's current index
                    // and player state into the new list, refreshList then shows it and may start
                    // pending auto play, and savePlaylistState finally writes it out through the
                    // manager.
                    syncPlaylist(playlist);
                    refreshList();
                    savePlaylistState();
                    // Possibly update the audio service
                    if (shouldPlay) {
                        // audioService cannot be null here, because shouldPlay only becomes true
                        // inside the null check above.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Restart blinking if paused.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved copy could be loaded the list is rebuilt by expansion, whose
                // result comes back later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded branch repeats the loaded branch without saving, because
                // expandPlaylist asks the manager to save after expanding, and without a UI
                // refresh; the refresh animation is stopped even when no playlist came back.
                boolean shouldPlay = false;
                if (audioService != null) {
                    Playlist track = audioService.getPlaylist();
                    shouldPlay = (track == null || track.isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                Playlist currentPlaylist = Radio70134_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Restore settings
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    // Possibly update the audio service
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name for valueOf; only ERROR_EXPANDING
                // changes the UI, by stopping the refresh animation started by expandPlaylist.
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-URL records with the files on disk
     * and with what the audio service is playing, returning a Boolean that tells onPostExecute
     * whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * All playlist and service reads in doInBackground go through this reference to the owning
         * activity rather than through the enclosing instance.
         */
        Radio70134 activity;

        @Override
        protected final Object doInBackground(Object[] args) {

            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                AudioCacheService cacheService = activity.cacheService;
                if (cacheService != null) {
                    // Both network flags are read once per run, so a change in connectivity during
                    // the loop is only seen by the next run.
                    boolean canKeepCached = NetworkUtils.isCacheAvailable();
                    boolean canDownload = NetworkUtils.isDownloadAllowed();

                    if (activity.audioService != null) {
                        // When the service plays another playlist, currentTrack is the empty item,
                        // so isCurrentTrack is false for every row and any PLAYING or STREAMING
                        // row of this list is marked STOPPED below.
                        boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                        AudioItem currentTrack = (isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                        int trackCount = activity.playlist.size();
                        // The loop checks isCancelled on every track, so cancelling the task in
                        // onStop ends the pass after at most the current track.
                        for (int ixTrack = 0; ixTrack < trackCount && !isCancelled(); ++ixTrack) {
                            AudioItem item = activity.playlist.getItem(ixTrack);
                            if (item == null) {
                                continue;
                            }
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            // Handle any cache service items
                            if (cacheService.isTracked(url)) {

                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // A record marked cached is kept only while caching is allowed and
                                // the file still exists under the cache path; otherwise the mark
                                // is removed, for example after the cached file was deleted
                                // outside this screen.
                                if (cacheItem.cached) {
                                    boolean canBeCached = (canKeepCached && activity.isFileCached(cacheItem.fileName));

                                    if (!canBeCached) {
                                        cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download that is not yet marked cached is
                                    // promoted to cached when its file is present, or reset to
                                    // NONE when it is missing or caching is not available; either
                                    // way the row changes, so changed is set.
                                    boolean canBeCached = (canKeepCached && activity.isFileCached(cacheItem.fileName));

                                    if (canBeCached) {
                                        cacheService.setCached(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are only started when downloads are allowed, the
                                // item is downloadable and it is not a live stream; starting a
                                // download does not set changed, because the row's status is left
                                // to the cache service.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    // Check to see if the item can be cached
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Start background download
                                        cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentTrack)) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Handle audio service items
                            if (isSamePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    } else {
                        // No audio service, but cache service is bound
                        int trackCount = activity.playlist.size();
                        for (int ixTrack = 0; ixTrack < trackCount && !isCancelled(); ++ixTrack) {
                            AudioItem item = activity.playlist.getItem(ixTrack);
                            if (item == null) {
                                continue;
                            }
                            String url = item.uri;

                            // Handle any cache service items
                            if (cacheService.isTracked(url)) {

                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean canBeCached = (canKeepCached && activity.isFileCached(cacheItem.fileName));
                                    if (!canBeCached) {
                                        cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canBeCached = (canKeepCached && activity.isFileCached(cacheItem.fileName));

                                    if (canBeCached) {
                                        cacheService.setCached(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // We have a playlist, but no cache service instance

            }
            // The result is a boxed Boolean because the raw AsyncTask passes an Object to
            // onPostExecute, which casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {

            // The adapter is only notified when something changed and the task was not cancelled,
            // which keeps a cancelled pass from redrawing a stopped activity.
            Boolean changed = (Boolean)result;

            // Update recyclerView if anything changed
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Writes the shuffle mode into both this screen's playlist and the service's current playlist,
     * which may be a different list, then persists it under PLAYLIST_MODE in the shared audio
     * preferences. A null or empty message skips the toast, which is how the options-menu path
     * sets the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist tempPlaylist = null;
        if (audioService != null) {
            tempPlaylist = audioService.getPlaylist();
        }
        if (tempPlaylist != null) {
            tempPlaylist.shuffleMode = shuffleMode;
        }
        // commit writes synchronously on the calling thread, so the mode is on disk before the
        // method returns.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Mirrors setShuffleMode for repeat: the service gets the mode through setRepeatMode, this
     * screen's playlist gets the field, and REPEAT_MODE is persisted; the toast again shows only
     * for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON copy if it is no older than maxAgeMillis;
     * onCreate and onRestart pass 24 * 60 * 60 * 1000 = 86,400,000 ms, and onCreate passes 0 while
     * track info is being shown or fetched. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager.action.LOAD", null, Radio70134.this, Radio70134_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio70134_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Remembers the menu type and row before showing the explanation, because the system
     * write-settings screen returns through onActivityResult, which needs them to continue with
     * setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int type, int index) {

        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request), // Message
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // showConfirmDialog registers this one listener for both buttons, so the
                        // button id decides whether to open the settings screen or to clear the
                        // pending request back to -1.
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch settings to enable permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // directly; the result is matched by REQUEST_WRITE_SETTINGS in
                                // onActivityResult.
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    // Hands the new playlist to the audio service, keeping the current track if possible
    private void syncPlaylist(Playlist newPlaylist) {
        // If the service has no playlist, the new one is handed over as is. Otherwise the
        // hand-over happens only when the service already holds this same playlist (or an equal
        // one), and the new list first inherits the service's current track and player state, so a
        // reloaded copy continues where playback is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // isEqualTo compares against the playlist field, not newPlaylist; the receivers
                // assign the field before calling, so in practice this checks whether the
                // service's copy already matches the new list, and a list from another playlist
                // makes the method return without touching the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item there is still the service's
                    // current item. Example: the service has index 4, but after expansion the
                    // current track sits at 2 in the new list; the item is found by indexOf, or by
                    // indexOfUri when object lookup fails, and 2 becomes the new current index. An
                    // invalid index leaves the new list's own current index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets rows and saveListState report the service's state
                // for the new list object.
                newPlaylist.playerState = audioService.getState();
            }
            // The service always ends up with newPlaylist once it passed the checks above, and the
            // player type is set on every hand-over, as in every other place that gives the
            // service a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The manager service saves whatever its static current playlist is, so this screen's playlist
     * is registered there before the SAVE intent is sent.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager.action.SAVE", null, Radio70134.this, Radio70134_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio70134_playlist.json");
        Radio70134_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Only acts when the service holds this screen's playlist. An active service gets the time
     * text from its position and restarts the one-second updater when playing; an inactive one
     * shows 0:00. The play and pause buttons follow isPlaying in both cases.
     */
    private void updatePlaybackUi() {

        if (audioService != null && isPlaylistActive()) {
            if (audioService.isActive()) {
                // The title is only refreshed when no title view is cached, which is the case
                // after onStop and after playTrack clears it, so those paths pick up the service's
                // now-playing text on the next update.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                String text = "0:00";
                // A position of -1 means no position is available and is shown as 0:00; any other
                // value goes through TimeFormatter.
                if (progress != -1) {
                    text = TimeFormatter.format(progress);
                }
                setTimeText(text);

                // Start progress updates if we are playing
                if (audioService.isPlaying()) {
                    // The updater is posted on the time view, so when that view has not been
                    // looked up yet no progress polling starts here.
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shuffle and repeat preferences live in this named private file, separate from the
     * per-activity preferences used by saveListState and refreshList.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's player state name and current index, in this activity's own preferences;
     * refreshList reads listIndex back to restore the scroll position.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    String stateName = playlist.playerState.name();
                    editor.putString("playerState", stateName);
                    int currentTrack = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentTrack);
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists and the service's playlist is the same
     * playlist; receivers, buttons and blinking all use this to decide whether the service's state
     * belongs to this screen.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The playlist's mode is used, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode() {
        // Because the activity playlist is checked first, the shuffle toggle in onClick reads that
        // playlist's mode whenever one exists, even if the service is playing a different list
        // with another mode.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    /**
     * Called with the fetched stream info when a track info request finishes, and directly by
     * onPrepareDialog when a known bad page makes fetching pointless. It clears the task and item
     * first, so onSaveInstanceState no longer records a fetch in progress, then switches to the
     * handler's thread to swap the progress dialog for the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {

        trackInfoTask = null;
        trackInfoItem = null;

        // Switch to the ui thread to display the dialog
        if (handler != null) {
            // The Handler was created with the activity, so the dialog work runs on the main
            // thread even when the caller is a background callback; without a handler nothing is
            // shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfoText(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // isNewBadHtml is true whenever the URI differs from lastBadHtml, so the
                    // analytics label reports whether this stream's page was the last known bad
                    // one.
                    String actionText = (isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                    Analytics.logEvent("Radio", "Show Track Info", actionText); // Report good or bad 7.html

                }
            });
        }
    }

    // Fills the track info texts from the item and the stream status page
    private void setTrackInfoText(AudioItem item, StreamInfo info) {
        // Fills the fields that onPrepareDialog renders. With real stream info the title gets the
        // stream description appended and a five-line status block is built; with null or the
        // empty sentinel only the item's title and description are used. Artist, album and year
        // are always cleared, so those sections stay hidden for this path.
        String shoutcastText;
        // The comparison against StreamInfo.empty() is by reference, so it only recognises the
        // exact sentinel instance that empty() returns.
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: title "Jazz" with description "Live set" becomes "Jazz", two line
            // separators and "Live set"; an empty description leaves just "Jazz".
            trackInfoTitle = (info.getDescription().length() > 0
                    ? item.title + newline + newline + info.getDescription() : item.title);
            // Lines are: online when status is non-zero and offline otherwise, current and unique
            // listeners, peak listeners, maximum listeners and bitrate, each filled into its
            // string resource and joined with the platform line separator.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null URI counts as not new, so a missing URI is treated like a known bad page.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }


    /**
     * Pause is shown only while isPlaying is true and this screen's playlist is active, and play
     * is shown otherwise, so exactly one of the two is visible whenever both views exist. The
     * buttons are looked up lazily on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = (isPlaying && isPlaylistActive());

        // Set visibility of play and pause buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves the cache service's path for the stored file name and checks it on disk; no
     * service, a null name or an empty name all count as not cached.
     */
    private boolean isFileCached(String path) {
        boolean exists = false;
        if (cacheService != null && path != null && path.length() > 0) {
            File file = new File(cacheService.getCachePath(path));
            exists = file.exists();
        }
        return exists;
    }

    /**
     * One listener serves both buttons, so callers tell OK from Cancel by the button id; a
     * dismissal without a button goes to onCancel instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Validates in this order before starting SetRingtoneService: external storage mounted, a
     * playlist present, a valid row with an item, not a live stream, and for type 1 a device with
     * telephony. Each failure shows a long toast and returns; type is the sound code 1, 2 or 4
     * used by getSoundTypeName.
     */
    private void setAsSound(int itemIndex, int type) {

        // Make sure that external storage is available
        String extStorage = Environment.getExternalStorageState();
        // getSoundTypeName is only reached on the storage and live-stream failures, where a type
        // other than 1, 2 or 4 would make it throw.
        if (!Environment.MEDIA_MOUNTED.equals(extStorage)) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // Make sure we have a valid playlist
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(itemIndex)) {
            item = playlist.getItem(itemIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            // We can't use a stream as a ringtone
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // Type 1 is the ringtone in getSoundTypeName, so only the ringtone is refused on devices
        // without a phone radio; notification and alarm sounds still proceed.
        if (!isPhoneDevice() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Launch the SetRingtoneService to do the work
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The service receives the item, the playlist folder for resolving asset paths and the
        // sound type code; success and errors come back as local broadcasts handled by
        // SetRingtoneReceiver.
        intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so writing is assumed allowed; from
     * API 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean rc = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rc = android.provider.Settings.System.canWrite(this);
        }
        return rc;
    }

    /**
     * Maps the sound type codes to their labels: 1 ringtone, 2 notification sound, 4 alarm sound;
     * any other code throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int textId;

        switch (type) {
            case 1:
                textId = R.string.ringtone;
                break;
            case 2:
                textId = R.string.notification_sound;
                break;
            case 4:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(textId);
    }

    /**
     * Returns true when no TelephonyManager is available, so only a device that reports
     * PHONE_TYPE_NONE counts as not a phone.
     */
    private boolean isPhoneDevice() {
        boolean rc = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            rc = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return rc;
    }

    /**
     * statusText is kept even when the view is missing, because onSaveInstanceState stores it and
     * the receivers compare against it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Request codes are the context-menu type codes 1, 2 and 3 passed by setSoundWithPermission,
     * mapped to sound codes 1, 2 and 4. A denied or empty result does nothing; other codes go to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
                int requestCode,
                String permissions[],
                int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending type and row are cleared for every result, granted, denied or unknown, so a
        // later permission result cannot reuse them.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * type is the context-menu code 1, 2 or 3 and doubles as the permission request code. Without
     * storage permission the method either explains first or asks directly and returns, leaving
     * the work to onRequestPermissionsResult; with permission it sets the sound now.
     */
    private void setSoundWithPermission(int type, int itemIndex) {

        pendingType = type;
        pendingIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {

            // When the rationale should be shown, the request is only made after the user
            // confirms, using pendingType, which still holds this call's type; cancelling clears
            // the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user
                showConfirmDialog(
                    getString(R.string.file_save_permission_request), // Message
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Prompt for the permission
                                    ActivityCompat.requestPermissions(
                                        Radio70134.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    }
                );
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
            // Wait for onRequestPermissionsResult
            return;
        }
        // Permission already granted
        switch (type) {
            // Menu code 3 becomes sound code 4, matching getSoundTypeName; an unknown code does
            // nothing, and the pending values are cleared afterwards in every case.
            case 1:
                setAsSound(pendingIndex, 1);
                break;
            case 2:
                setAsSound(pendingIndex, 2);
                break;
            case 3:
                setAsSound(pendingIndex, 4);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Builds the share text for an item: without a title it uses the URI alone; with a title it
     * adds available artist, album and year in parentheses and then the URI if it is shareable.
     * The result is always wrapped in the listening_to string, so the returned text is never empty
     * even for a null item.
     */
    private String getListeningText(AudioItem currentItem) {

        String text = "";
        if (currentItem != null) {
            String trackTitle = currentItem.title;

            if (trackTitle == null || trackTitle.length() == 0) {
                if (currentItem.uri != null && currentItem.uri.length() > 0) {
                    text = currentItem.uri;
                }
            } else {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0 ? true : false);
                boolean hasAlbum = (album != null && album.length() > 0 ? true : false);
                boolean hasYear = (year != null && year.length() > 0 ? true : false);

                // Example: title "Title", artist "Artist", album "Album" and no year give "Title
                // (Artist, Album)"; only an album gives "Title (Album)"; none of the three gives
                // just "Title".
                if (hasArtist || hasAlbum || hasYear) {
                    text = trackTitle + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", ";
                            text += album;
                        }
                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = trackTitle;
                }
                // Append the url also
                if (currentItem.hasShareableUri()) {
                    // The URI is appended only on the titled path, after a space, so "Title
                    // (Artist)" with a shareable URI becomes "Title (Artist) " followed by the
                    // URI.
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }
    /**
     * Each run flips the time text between visible and invisible; blinkVisible starts false, so
     * the first run hides the text and the next shows it. stopBlinking puts it back to visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * On connect, the service reference is pulled from the binder and the UI is brought up to date
     * before the playlists are reconciled. An empty service gets this screen's playlist with auto
     * play off, while a service already holding the same playlist keeps it and this screen adopts
     * the service's instance, so both share one current index and state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder svc) {
            ServiceBinder binder = (ServiceBinder)svc;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // Start blinking time display if paused.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Empty playlist, so set to the same played
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false); // turn off autoplay
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Replace playlist in memory, but leave playlist on service
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false); // turn off autoplay

                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Play track if we are supposed to
                if (autoPlayTrack >= 0) {
                    // A track requested through the launching intent wins over autoPlayFirst;
                    // either request is consumed once so a later reconnect does not restart
                    // playback.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * The cache service is switched to the shared audio cache file and this screen's own cache
     * file is merged into it right after binding, before anything reads cache records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder svc) {
            ServiceBinder binder = (ServiceBinder)svc;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // Switch the cache service to the audio cache
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio70134_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Losing the cache service also drops the playlist loader reference.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping only happens when the time view is known, and the view is forced visible so a stop
     * during the hidden half of a blink does not leave the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private TextView timeCurrentView;
    /**
     * Polls the service position and reposts itself every 1000 ms while the service reports
     * playing; the loop ends on its own once playback stops. With a seek bar it moves the bar and
     * the text; without one it updates only the text and reposts on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        // -1 is passed to the seek bar as well; ProgressBar clamps the value into
                        // its range, so the bar sits at its start while the text shows 0:00.
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    // Continue updating progress if playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    // Continue updating progress if playing
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * A single Toast is reused and its text replaced, so rapid shuffle or repeat toggles show the
     * latest message rather than queueing one per tap; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio70134.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The only place that looks up the seek bar, so a Stopped broadcast or anything calling this
     * restores seekBar after onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }
    /**
     * Moves the playlist's current index first so the row and the service agree, then plays only
     * when the adapter has an item at that row and a service is bound; otherwise only the index
     * changes. The play intent both starts the service and, when not yet bound, is used to bind
     * it.
     */
    private void playTrack(int itemIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        // The item is read from the adapter, so the index must be valid for the list the adapter
        // shows, which refreshList keeps in step with playlist.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(itemIndex) : null);

        if (item != null && audioService != null) {

            // Transfer playlist to service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false); // turn off autoplay

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", itemIndex);

            startService(intent);
            // Clearing the cached view makes the next updatePlaybackUi set the title from the
            // service's now-playing text.
            trackTitleView = null; // Force re-initialization

            // bindRequested is set so onStart does not start a second bind while this one is
            // pending.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
    /**
     * The time view is looked up lazily and any update is skipped while the layout lacks it.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    /**
     * Lowercases the type name and appends the suffix, giving "radio_event".
     */
    private String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Handles clicks on the audio control buttons.
     */
    @Override
    public void onClick(View v) {
        // Play always hands this screen's playlist to the service first, so pressing play switches
        // the service away from another screen's list. Pause and stop send their actions to
        // whatever the service is playing. Previous and next go through the service only when this
        // playlist is active; otherwise they just move the local cursor and redraw.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is told to play index 0.
                    int itemIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", itemIndex);
                    intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio70134");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                if (getDefaultShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Any mode other than SEQUENTIAL counts as on, so the toggle goes SEQUENTIAL
                    // to SHUFFLE and anything else back to SEQUENTIAL, with a toast each time.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Loop through repeat modes
                Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // the cycle starts from OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Result code for the write-settings screen, kept apart from the permission request codes 1 to
     * 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean sEnabled = true;

    /**
     * Shared by all instances of this screen for the parent reachability check.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    int accentColor = -1;
    /**
     * -1 in both means no sound-setting request is waiting for a dialog, permission or settings
     * result.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    private int toolbarColor;
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * serviceBound is set by the connection callback, while bindRequested is set when a bind call
     * is made, so onStart and playTrack together avoid a second bind before the first connects.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The context menu adds the ringtone, notification and alarm entries, and
     * onContextItemSelected acts on them, only when the matching flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Set only to false in onCreate; when true, the first track plays once a service and playlist
     * are both available.
     */
    private boolean autoPlayFirst;
    private boolean blinkVisible = false;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private boolean shareMenuEnabled = true;

    /**
     * True while the track info dialog should be visible; it survives recreation and tells
     * onCreate to load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem; // Save item if we are downloading the track info
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Reads see writes from any thread because the field is volatile; a URI equal to this one
     * skips the stream info fetch in onPrepareDialog.
     */
    volatile String lastBadHtml; // Latest 7.html url that returned an error
    private PlayerType playerType = PlayerType.STREAM; // default to stream mode
    /**
     * Display rotation taken in onCreate; -1 means it has not been read.
     */
    private int displayRotation = -1;
    private Playlist playlist;
    /**
     * Mirrors the title line so it can be saved and restored and compared by the receivers, even
     * while the title view is not looked up.
     */
    private String statusText;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;


    /**
     * Set on service connection and cleared only in onDestroy, so code must check for null until
     * the bind completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlaylistLoader playlistLoader;

    private CacheSyncTask cacheTask;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    TrackInfoTask trackInfoTask;
    private Toast toast = null;
    private TextView trackTitleView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private ImageButton stopButton;
    private LocalBroadcastManager localBroadcastManager;
    private MenuItem refreshItem;
    /**
     * True when the playlist is expandable; it keeps the refresh menu item and is saved across
     * recreation.
     */
    private boolean needRefresh;
    /**
     * Set when a refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * starts it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    private View trackInfoView; // Current track info view if showing track info (or null)
    /**
     * Created with the activity, so posted work runs on the main thread, which the track info
     * callbacks rely on.
     */
    private final Handler handler = new Handler();

    /**
     * Row requested through the launching intent's AutoPlayTrack extra, or -1 for none; it is
     * consumed by refreshList or by the service connection.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio70134_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // The parent class names come from a string array resource rather than code.
        String[] parents = res.getStringArray(R.array.activity_000_classes);
        return parents;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings result is handled here: with permission granted and a request
        // still pending, the flow continues into the storage-permission step; without it the
        // pending request is dropped. The superclass still sees every result.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores saved state, then either asks the playlist
        // manager for the list or builds it from resources, unless the manager is already busy, in
        // which case its later broadcast supplies the list.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(Radio70134.this);

        setToolbarTitle(R.string.Radio70134_activity_title);

        // The controls layout is swapped into the stub at runtime; NO_ID leaves the inflated
        // root's own id untouched, and a failed inflation hides the stub.
        ViewStub audioStub = (ViewStub)findViewById(R.id.music_controls); // inflate the music controls layout
        if (audioStub != null) {
            audioStub.setLayoutResource(R.layout.radio_controls);
            audioStub.setInflatedId(ViewStub.NO_ID);
            View audioView = audioStub.inflate();
            if (audioView == null) {
                audioStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list has a fixed size and a vertical linear layout; refreshList supplies the adapter
        // once a playlist exists.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent colour is only read the first time; it is later used for the app name in
        // share text.
        if (accentColor == -1) {
            accentColor = AppResources.getAccentColor(this);
        }
        boolean refreshList = false;
        // refreshList here is a local flag: it becomes true when the track info dialog was showing
        // or a fetch was in progress, and then the playlist is loaded with a maximum age of 0
        // instead of 24 hours.
        if (savedInstanceState != null) {
            refreshList = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = refreshList;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                refreshList = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // If we were given a track to play, use it now
        Intent intent = getIntent();
        // The auto play row is read only on a fresh launch, so recreating the activity after
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle an expandable list is requested from it, and a plain list is
        // built synchronously from the four resource arrays and shown at once; when the manager is
        // busy its pending broadcast will deliver the list.
        if (!Radio70134_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio70134_track_types, R.array.Radio70134_track_files);
            if (playlistExpandable) {
                // Expandable lists keep the refresh item and load the saved copy if it is under 24
                // hours old, or with a maximum age of 0 when track info state was restored.
                needRefresh = true;
                // Ask the playlist manager service to load the playlist if it has been expanded before
                loadPlaylist((!showingTrackInfo && !refreshList ? 24 * 60 * 60 * 1000 : 0));
            } else {
                // The playlist name matches the one expandPlaylist uses, so playlists built on
                // either path compare as the same playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio70134/radio_playlist_295281_130378_70134";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                                this,
                                R.array.Radio70134_track_files,
                                R.array.Radio70134_track_titles,
                                R.array.Radio70134_track_descriptions,
                                R.array.Radio70134_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getDefaultShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Get initial expandable flag
            if (savedInstanceState == null) {
                // After recreation the saved flags are kept; only a fresh start recomputes
                // expandability while the manager is busy.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio70134_track_types, R.array.Radio70134_track_files);
                needRefresh = playlistExpandable;
            }
            // refreshItem is still null here, so the animation is only recorded and started later
            // by onCreateOptionsMenu.
            if (Radio70134_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Track the current display rotation each time we create this activity
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes updateThemeColors take the text colour from the toolbar theme until the toolbar
        // swatch is ready.
        updateThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {

        // A running track info fetch is cancelled so its callback does not try to show a dialog
        // for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the stopped state an expandable list is refreshed according to the
        // manager's stored status: EXPANDED triggers a new expansion and SAVED reloads the saved
        // copy if older than 24 hours; other statuses leave the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio70134_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // reload if more than 24 hours old
            }
        }
    }
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag stays set until the next onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the action bar when enabled. The refresh item exists only when
        // needRefresh is set, and any refresh animation requested before the menu existed is
        // started here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu); // Base options

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Start a refresh if necessary
        if (needRefresh) {
            // Keeping the item lets startRefreshAnimation and stopRefreshAnimation expand and
            // collapse its action view later.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Called prior to showing the Options menu.
     *
     * @param menu   Options menu
     *
     * @return true if successful
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; shuffle items deliberately set handled to false after
        // acting so the superclass also sees them, and the repeat items do the same when there is
        // no playlist.
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == R.id.stop) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.refresh) {
            // The scroll position is stored before expansion so refreshList can restore it when
            // the expanded list arrives.
            saveListState();
            expandPlaylist();
            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio70134");
            Analytics.logEvent("Radio", "Refresh", null);
        } else if (itemId == R.id.shuffle_mode_off) {
            handled = false;
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            handled = false;
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.share) {
            // Share text prefers the active service's now-playing text, skipping the no_track
            // string, plus the current item's shareable URI; otherwise it is built from this
            // playlist's current item; if both give nothing, it falls back to the app name.
            String listeningText = "";
            if (audioService != null && audioService.isActive()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    listeningText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                listeningText = getListeningText(currentItem);

            }
            // Only the service path can leave the text empty, since getListeningText always wraps
            // its result in listening_to.
            if (listeningText.length() == 0) {
                String appName = AppResources.getAppName(this, accentColor);
                listeningText = getString(R.string.listening_to, appName);
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
            startActivity(intent);
        } else {
            handled = false;
        }
        // The result of the superclass decides the return value for every unhandled item.
        if (!handled) {
            // Let the parent handle the menu item
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }



    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        // The progress dialog is the trigger for fetching track info, done in onPrepareDialog;
        // cancelling it cancels the task and forgets the item. The info dialog keeps its inflated
        // view in trackInfoView for onPrepareDialog and onSaveInstanceState.
        switch (id) {
            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progress;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                // The view is kept in a field because the sections are filled and the scroll
                // position read outside this method.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Mark dialog as closed
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                // Mark track info dialog as closed
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section, with its heading and divider, is shown only when its text is non-empty and
        // hidden otherwise, so a missing artist, album, year, status block or description leaves
        // no empty heading.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                String trackTitle = trackInfoTitle;
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.track_has_no_title);
                }
                titleTextView.setText(trackTitle);
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The saved scroll position is applied in a posted runnable, after the
                    // description has been laid out, otherwise scrollTo would act on an empty
                    // view.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Showing the progress dialog starts the fetch that fits the item, and each path ends
            // in the info dialog or an error message.
            AudioItem item = trackInfoItem;

            if (item != null) {
                // A live stream whose URI is not the last known bad page gets a StreamInfoTask; a
                // known bad one goes straight to showTrackInfo with the empty info, so the dialog
                // shows just the title and description.
                if (item.type.isLiveStream()) {
                    // Get metadata for a stream
                    if (isNewBadHtml(item.uri)) {
                        // Stream with a 7.html page not known to be bad, so load the info dialog
                        trackInfoItem = item;
                        final AudioItem trackItem = item;
                        StreamInfoTask.PlayerListener listener = new Radio70134_TrackInfoPlayerListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {item.uri});
                    } else {
                        // Bad HTML already known, so just show an empty view
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    final AudioItem trackItem = item;
                    MetadataCallback listener = new Radio70134_TrackInfoMetadataCallback(this, item);
                    // Assets are opened relative to the playlist folder when one is set, for
                    // example folder "radio" and URI "a.mp3" open "radio/a.mp3"; other items are
                    // fetched remotely by RemoteInfoTask.
                    if (item.isAsset()) {
                        final MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor assetFD = getAssets().openFd(assetPath);

                            //getAssets().openFd(filename) can only open non-compressed assets.
                            metadataTask.execute(new AssetFileDescriptor[] {assetFD});

                        } catch (IOException e) {
                            // On an asset open failure the fetch state is cleared and the progress
                            // dialog is replaced by an error shown on the list as a snackbar, or
                            // as a toast if the list is missing.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                final AudioItem trackItem1 = item;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);

                                        View container = findViewById(R.id.recycler);
                                        if (container == null) {
                                            Toast.makeText(Radio70134.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                        } else {
                                            Snackbar snackbar = Snackbar.make(container, R.string.error_getting_track_info, Snackbar.LENGTH_LONG);
                                            if (snackbar != null) {
                                                snackbar.show();
                                            }
                                        }
                                        String actionText = (isNewBadHtml(trackItem1.uri) ? "Valid 7.html" : "Invalid 7.html");
                                        Analytics.logEvent("Radio", "Show Track Info", actionText); // Report good or bad 7.html
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // No track item
                if (handler != null) {
                    // Without an item there is nothing to fetch, so the progress dialog is removed
                    // and an error toast shown from the handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);

                            Toast.makeText(Radio70134.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                String actionText = "Error (AudioItem null)";
                Analytics.logEvent("Radio", "Show Track Info", actionText);

            }
        }
    }


    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Each entry uses the row index as its item id and a group id for the action: 6 track
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share. Nothing is added for an invalid row.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry additionally needs a phone device, matching the check in
            // setAsSound.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row index travels as the item id and the action as the group id; an id of -1 is left
        // to the superclass.
        int itemIndex = item.getItemId();

        if (itemIndex == -1) {
            // let the superclass methods handle this menu item
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        switch (groupId) {
            // Track info only stores the item and opens the progress dialog; onPrepareDialog does
            // the actual fetch.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        boolean isStream = audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            // Each sound entry first needs the write-settings grant, which may open the system
            // settings screen, and then storage permission through setSoundWithPermission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            // Group 3 is passed as menu code 3, which setSoundWithPermission and
            // onRequestPermissionsResult translate to the alarm sound code 4.
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            // Shares the selected row's text built by getListeningText, with toasts when there is
            // no playlist or no item at the row.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    String listeningText = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            listeningText = getListeningText(audioItem);
                            if (listeningText.length() == 0) {
                                String appName = AppResources.getAppName(this, accentColor);
                                listeningText = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads the track and plays it when the download finishes: the cache service
            // receives a PendingIntent that starts AudioService with this row, the playlist id,
            // the manager's prefix and title, plus a second PendingIntent that reloads the saved
            // playlist first. Live streams and non-downloadable items are ignored.
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct,
                        // since the platform reuses an existing PendingIntent for an equal intent
                        // with the same request code.
                        int requestCode = IdGenerator.next();

                        // Create the callback intent to start playback
                        Playlist currentTrack = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                        if (currentTrack != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", currentTrack.id);
                        }
                        String prefix = Radio70134_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", title);
                        }

                        // Add playlist load intent
                        Intent loadIntent = Radio70134_PlaylistManager.createLoadIntent(this, "Radio70134_playlist.json");
                        int pendingCode1 = IdGenerator.next();
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this, pendingCode1, loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY set and the play intent
                            // attached.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio70134");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without auto play, through the bound cache service or a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:
                // Download the track without playing it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without one nothing happens.
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play from the selected row through playTrack.
            case 14:
            case 15:
                // Play starting at the specified track
                playTrack(itemIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio70134");
                break;
            // Pause only acts when the selected row is the service's current track in this same
            // playlist, so pausing another row does nothing.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                {
                    // if already the selected item, then pause the current one, but don't mark as autoplay
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false); // turn off autoplay
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                {
                    // if already the selected item, then stop the current one, but don't mark as autoplay
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false); // turn off autoplay
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets playback progress for the row: if it is the service's current track the
            // service is reset as well, and in both cases a bound cache service gets progress 0
            // for its URI. The list is redrawn only when something was reset.
            case 18:
                boolean updated = false;
                if (audioService != null && playlist != null) {
                    // Check to see if the audioService is playing the selected item
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false); // turn off autoplay
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemIndex), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(itemIndex), 0);
                        updated = true;
                    }
                }
                if (updated) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached copy through the bound cache service, or through a DELETE intent
            // when it is not bound.
            case 19:
                // Delete the cached copy
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // let the superclass methods handle this menu item
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes from the adapter are ignored; any other row starts playback from that
        // row.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio70134");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the track info dialog state, the last bad page URI, menu refresh flags and the
        // title line under the keys that onCreate reads back.
        super.onSaveInstanceState(outState);
        // Save any settings
        if (trackInfoItem != null) { // Flag indicating that we are getting track info (recreate dialog)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while the dialog is showing;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        // The list position is saved on every pause so refreshList can restore it later.
        super.onPause();

        // Save the list state (scroll position)
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds the audio service unless bound or a bind is already pending, registers the three
        // local receivers if not already registered, and brings the controls up to date. Receivers
        // are registered here and removed in onStop, so broadcasts only reach a started activity.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null, Radio70134.this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receiver
        if (audioReceiver == null) {
            // The audio receiver listens for state, text, position, track and error broadcasts
            // from the service.
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the bind completes on a fresh start, when audioService may still be null and
        // nothing changes; the connection callback repeats it.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved when the activity stops, unless the manager is already
        // saving or expanding, to avoid competing writes.
        if (playlistExpandable && !Radio70134_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are forgotten so they are looked up again after a restart; a null title
        // view also makes updatePlaybackUi refresh the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private void updateThemeColors(int backColor) {
        // backColor is the text colour to use, with -1 meaning take it from the toolbar theme. The
        // play, pause and stop buttons are tinted with it and the title and time texts coloured
        // with it.
        if (backColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, resId));
            }
        } else {
            primaryColor = backColor;
        }
        // secondaryColor starts as the primary colour and is replaced by the theme's tint for it
        // when a toolbar theme is set.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, resId), primaryColor);
        }
        // Set colors of our custom buttons
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }
        TextView timeTextView = (TextView)findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(primaryColor);
        }
        ImageView stopImageView = (ImageView)findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }
    @Override
    protected void onToolbarSwatchReady(int backColor, int textColor) {
        // -1 means no background colour was found, so only the text colour is applied; otherwise
        // the controls area takes the toolbar colour.
        if (backColor != -1) {
            toolbarColor = backColor ;
            // Set color of our audio controls area to match toolbar
            LinearLayout audioControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (audioControlsLayout != null) {
                audioControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        updateThemeColors(textColor);
    }

    private void startRefreshAnimation() {
        // If the menu is not created yet, the request is remembered in startProgressWhenReady and
        // started by onCreateOptionsMenu.
        boolean startWhenReady = true;
        if (refreshItem != null) {
            startWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        startProgressWhenReady = startWhenReady;
    }


    private void expandPlaylist() {

        // Do the playlist expansion in the background
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio70134_PlaylistManager.class);
        // Builds a named playlist with this screen's name, source, shuffle mode and repeat OFF,
        // and registers it as the manager's current playlist so the manager can expand it from the
        // resource arrays passed as extras. The local variable shadows the field, which stays
        // unchanged until PLAYLIST_EXPANDED arrives.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio70134/radio_playlist_295281_130378_70134";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getDefaultShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Radio70134_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", R.array.Radio70134_track_files);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio70134_track_titles);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio70134_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio70134_track_types);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio70134_playlist.json");
        // The manager saves the expanded list itself, which is why the expanded branch of the
        // receiver does not call savePlaylistState.
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    // Shows the playlist in the list and starts any pending auto play
    private void refreshList() {
        // Creates the adapter on first use or points the existing one at the current playlist,
        // then restores the saved scroll row, then handles pending auto play once both a playlist
        // and a service exist.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio70134));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex defaults to 0, so a first run starts at the top.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Java binds && before ||, so playback starts when the service is stopped, or when
                // it is paused on a different playlist; a service already playing is left alone,
                // and the requested row is dropped either way.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending row or autoPlayFirst there is nothing to play, and the method
                // returns before clearing autoPlayFirst.
                if (!autoPlayFirst) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private void stopRefreshAnimation() {
        // Collapsing the refresh item and clearing the flag also cancels an animation that was
        // only waiting for the menu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
}
