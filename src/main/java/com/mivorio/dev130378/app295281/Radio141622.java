/*
 * Shows a radio playlist in a list, drives a bound AudioService for playback and mirrors its state
 * in the play, pause and stop buttons, a title line, a time display and list-row redraws. onCreate
 * either builds a fixed playlist from resource arrays or asks Radio141622_PlaylistManager to load
 * a saved one. The manager answers with local broadcasts, which replace the playlist, align it
 * with the service and refresh the list. onStart binds the service and registers three receivers,
 * and onStop undoes both, so service events only reach the activity between those calls. Setting a
 * track as a sound passes through a write-settings step and a storage-permission step, with the
 * pending group and index kept in fields. Track info shows dialog 3 as a progress dialog while a
 * task fetches data, then fills dialog 2 from fields that also survive instance state.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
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
 * The activity is the click listener for the control buttons and also the item-click and
 * context-menu listener for AudioListAdapter; refreshTrackList passes this for all three roles
 * when it creates the adapter.
 */
public class Radio141622 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener  {
    /**************************************************************************
     * Fields.
     **************************************************************************/

    private static boolean ready = true;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about this
     * activity with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    /**
     * Stored by onToolbarSwatchReady only when it gets a value other than -1, and used as the
     * background of the music controls.
     */
    private int swatchColor;

    /** Text currently shown as the track title. */
    private String statusText;

    /** Local broadcast manager used to register the receivers. */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is non-null only between onStart, which creates and registers it, and onStop,
     * which unregisters it and sets it back to null; the null checks in onStart keep a receiver
     * from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**************************************************************************
     * Fields used when showing the track info dialog.
     **************************************************************************/

    /** True if showing track info. */
    boolean showingTrackInfo;

    /** Item whose track info is being fetched. */
    AudioItem pendingItem;

    /** Stream or song track info. */
    String trackInfoTitle;
    /**
     * Set by showTrackInfo or restored in onCreate, and read by onPrepareDialog when dialog 2 is
     * shown; a null or empty value hides that row of the dialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** Vertical scroll point in scrollview of track info dialog. */
    int trackInfoScrollY;

    /** View used in track info dialog. */
    private View trackInfoView;

    /**************************************************************************
     * Internet streaming fields.
     **************************************************************************/

    /** AsyncTask used to get stream or track info. */
    TrackInfoTask infoLoader;

    /** Last bad HTML returned from a shoutcast radio stream. */
    volatile String lastBadHtml;

    /**************************************************************************
     * Playlist fields.
     **************************************************************************/

    /**
     * If true, a playlist has been specified that can be automatically
     * updated.
     */
    private boolean playlistExpandable;

    /** If true, the first track is played once the playlist is ready. */
    private boolean autoPlayFirst;

    /** If true, retaining config in onRetainCustomNonConfigurationInstance. */
    private boolean retainingConfig;

    /** The playlist. */
    private Playlist playlist;

    /**
     * Assigned in onCreate; several methods call listView.getAdapter() without a null check, so
     * they rely on onCreate having run first.
     */
    protected RecyclerView listView;
    protected LinearLayoutManager layoutManager;

    /**
     * Found in onCreateOptionsMenu only when refreshNeeded is true, and null otherwise;
     * startRefreshSpin and stopRefreshSpin only touch the action view when it is set.
     */
    private MenuItem refreshItem;

    /**
     * If true, the refresh action should have indeterminate progress spinning
     * in it.
     */
    private boolean refreshSpinning;

    /**************************************************************************
     * Cache fields.
     **************************************************************************/

    /** True if the refresh action is shown in the options menu. */
    private boolean refreshNeeded;

    /**
     * Cancelled and cleared in onStop, so a running sync never outlives the visible activity.
     */
    private Radio141622.CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheDownloader;

    /**************************************************************************
     * Playback and UI fields.
     **************************************************************************/

    /** Context menu group waiting for a permission, -1 if none. */
    private int pendingRingtoneType = -1;

    /** Index to play automatically when playlist is loaded. */
    private int autoPlayTrack = -1;

    /** If >= 0, the item index to set once permission is granted. */
    private int pendingItemIndex = -1;

    /** Resource used for the app name in share messages. */
    int appIconRes = -1;

    /** Object representing current player. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Seek bar for songs. */
    private SeekBar seekBar;

    /** Text view for track time in songs. */
    private TextView currentTimeView;

    /** Text view for track title. */
    private TextView titleView;

    /** Button to play. */
    private ImageButton playButton;

    /** Button to pause. */
    private ImageButton pauseButton;

    /** Button to stop */
    private ImageButton stopButton;

    /** Current toast for feedback messages. */
    private Toast toast = null;

    /**
     * Initial value only; applyThemeColors, called at the end of onCreate and again from
     * onToolbarSwatchReady, replaces both colors.
     */
    private int textColor = -536870913;
    /**
     * applyThemeColors first copies textColor here, then replaces it with a tint from the toolbar
     * theme when the theme resource is non-zero.
     */
    private int accentColor = -536870913;

    /** True if AudioService is bound. */
    private boolean serviceBound = false;

    /** True if in the process of binding AudioService. */
    private boolean serviceBinding = false;

    /** True if a cache service is bound. */
    private boolean cacheBound;

    /** True if ringtones can be set. */
    private boolean ringtoneAllowed = false;

    /** True if notification sounds can be set. */
    private boolean notificationAllowed = false;

    /** True if alarm sounds can be set. */
    private boolean alarmAllowed = false;

    /** True if share is allowed. */
    private boolean shareAllowed = true;

    /**
     * True if share action should be visible in action bar, false if it
     * should only be available in the options menu.
     */
    private boolean shareActionVisible = true;

    /** Indicates whether time is on or off for current track (blinks). */
    private boolean blinkState = false;

    /** Handler for runnables (i.e., main UI thread). */
    private final Handler handler = new Handler();

    /** Screen rotation. */
    private int rotation = -1;

    /** Track to play once connected, -1 if none. */
    /** AudioService object. */
    private AudioService audioService;

    /**
     * Set by cacheConnection and null while the cache service is not bound; context menu groups
     * 11, 12 and 19 then fall back to starting AudioCacheService with an intent, while group 13
     * does nothing.
     */
    private AudioCacheService cacheService;

    /** Blinker that blinks current time when track is paused. */
    private Blinker blinker = new Blinker(new Runnable() {
        // Each run flips the current-time view: blinkState holds what the next run applies, so
        // starting from false the view goes hidden, visible, hidden and so on. Code that stops the
        // blinker sets the view visible itself, because the last run may have left it hidden.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Called once the bind from onStart or playTrack completes; the activity then reads the
     * service's state and reconciles its own playlist with the one the service holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder binder) {
            // The binder carries a reference to the service; get() can yield null, which is why
            // the steps below check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update player state and visible player components.
            updatePlaybackUi();

            // After a reconnect while this playlist is paused, the time display resumes blinking
            // as it does on a Paused broadcast.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service already holds a non-empty playlist and it is the same playlist, the
            // service's instance is adopted, with its current index and state, and handed to the
            // adapter. A different non-empty playlist is left alone here.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // Load the playlist paused.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter =
                                (AudioListAdapter) listView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service holds no playlist or an empty one, so this activity's playlist
                    // is installed, loaded paused with autoplay off.
                    audioService.setPlaylist(playlist);

                    // Load the playlist paused.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // See if autoplay was specified and if so, start playing, but
                // only do this once!
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack comes from the launch intent extra "AutoPlayTrack". Both
                    // autoplay markers are cleared so a later reconnect does not start the track
                    // again, and the return skips the first-track case.
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                // Starts from index 0 when autoPlayFirst is set, then clears it so this happens at
                // most once.
                if (autoPlayFirst) {
                    playTrack(0);

                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; the service reference keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * The cache service is switched to the shared "audio_cache.dat" name first and then asked to
     * merge this activity's own cache file, so the merge happens with the shared file already
     * selected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio141622_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The downloader reference is dropped together with the bound flag.
            cacheBound = false;
            cacheDownloader = null;
        }
    };

    /**
     * Refreshes the seek bar and time text from the service's position, then posts itself again
     * 1000 ms later only while the service is playing, so the loop ends on its own after pause or
     * stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Without a service there is no position to read, and the loop ends here.
            if (audioService == null) return;

            // With a seek bar the loop reposts through it, otherwise through the current-time
            // view; updatePlaybackUi starts the loop through the current-time view.
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**************************************************************************
     * Inner classes.
     **************************************************************************/

    /**
     * Broadcast receiver for audio service events.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the audio service broadcasts registered in onStart: state changes, position
            // changes, now-playing text and errors.
            String action = intent.getAction();

            // Ignore service broadcasts if not currently in player.
            if (!isPlaylistActive()) return;

            // Enum.valueOf throws when the state name extra is missing or is not an
            // AudioService.PlaybackState constant.
            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");

                intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                // A new track is loading: show its title, show the pause button, stop any blinking
                // and reset progress to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");

                    break;
                case Playing:
                    // updatePlaybackUi starts the one-second progress loop again now that the
                    // service is playing.
                    updatePlaybackUi();

                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    break;
                case Paused:
                    // Paused shows the play button and starts blinking the time, which the Playing
                    // and Stopped cases stop.
                    updatePlayPauseButtons(false);
                    if (blinker != null) blinker.start();
                    break;
                case Stopped:
                    // onStop nulls the cached seek bar, so it is looked up again before being
                    // reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // The title is cleared on stop unless it already shows the no-track text.
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;
                default:
                    break;
                }

                // Every state change redraws the list so row indicators follow the playback state.
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                // The service sends the position in the SEEK_POSITION extra, 0 if absent; the seek
                // bar is updated only when it exists, the time text always.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition =
                            intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Null or empty text becomes the no-track string. Non-empty text is blanked while
                // the service is stopped and the title does not already show the no-track text,
                // which matches the clearing in the Stopped case.
                String title = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Clear the title while stopped.
                        title = "";
                    }
                }

                setTrackTitle(title);
            }
            else if ("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
                // Errors replace the title line; a broadcast without a message is ignored.
                String msg = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Broadcast receiver for audio cache service events.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver for ringtone setting events.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Broadcast receiver for PlaylistManager service events.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // synchronizeService is computed before the field is replaced, so it compares the
            // service's playlist with the old playlist: true when the service has none or holds
            // that same playlist.
            if ("com.mivorio.dev130378.app295281.Radio141622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean synchronizeService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded playlist always starts with repeat off, while shuffle comes from
                // getPlaybackOrder, which still reads the old playlist at this point.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();

                // The manager hands over the loaded playlist through a static slot, the same one
                // reloadPlaylist and savePlaylist fill before starting the manager; null means
                // there is nothing to apply.
                Playlist loadedPlaylist = Radio141622_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;

                    // Alignment copies the service's current track onto the new playlist, then the
                    // list is redrawn and the playlist is saved back through the manager.
                    alignServicePlaylist(playlist);

                    refreshTrackList();
                    savePlaylist();

                    // Keeps a service that held no playlist or the previous one on the new
                    // instance.
                    if (synchronizeService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app295281.Radio141622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the playlist is rebuilt from the resource arrays
                // and expanded.
                reloadPlaylist();
            }
            else if ("com.mivorio.dev130378.app295281.Radio141622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except for the save: reloadPlaylist already asks
                // the manager to save after expanding.
                boolean synchronizeService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();

                Playlist expandedPlaylist = Radio141622_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;

                    alignServicePlaylist(playlist);

                    refreshTrackList();

                    if (synchronizeService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner stops even if the manager produced no playlist.
                stopRefreshSpin();
            }
            else if ("com.mivorio.dev130378.app295281.Radio141622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app295281.Radio141622.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the UI, by stopping the refresh spinner; an unknown
                // status name makes valueOf throw.
                String message = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshSpin();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Asynchronous task to synchronize the cache and the items in the
     * playlist.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /** Owner of this task. */
        Radio141622 activity;

        /**
         * Walks every playlist item and reconciles its cache record with the files on disk and,
         * when the audio service is known, with the current playback state. The result is a
         * Boolean telling onPostExecute whether rows need redrawing. The activity field must be
         * assigned before execute, since every step reads through it.
         */
        @Override
        protected final Object doInBackground(Object... paramNotUsed) {
            boolean needsRefresh = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Both network checks are taken once per run, not per item.
                boolean cachedFilesAccessible = NetworkUtils.isCacheAvailable();
                boolean cacheOnUserNetworks = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean mainPlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
                    // When the service is playing another playlist, AudioItem.empty() is what each
                    // item is compared with, in place of the service's current item.
                    AudioItem currentItem = mainPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        final String key = item.uri;
                        final boolean currentPlaylistItem =
                                item.isSameAs(currentItem);

                        if (activity.cacheService.isTracked(key)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                            // An item marked cached whose file can no longer be found, or whose
                            // cache is not available, is marked uncached.
                            if (cacheItem.cached) {
                                // See if item is still cached...
                                boolean stillCached = cachedFilesAccessible &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!stillCached) {
                                    activity.cacheService.setCached(key, false);
                                    needsRefresh = true;
                                }
                            }
                            else {
                                // A DOWNLOADED item not yet flagged as cached becomes cached if
                                // its file exists, and otherwise goes back to NONE; either way the
                                // row changes.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = cachedFilesAccessible &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (downloaded) {
                                        activity.cacheService.setCached(key, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                            }

                            // The state comes from the cache item fetched above.
                            CacheItem.CacheState state = cacheItem.state;
                            if (cacheOnUserNetworks &&
                                    state == CacheItem.CacheState.QUEUED) {
                                // A queued item starts downloading only when downloads are allowed
                                // and it is downloadable and not a live stream; live streams stay
                                // queued.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING marker on an item that is not the
                                // service's current track of this playlist is turned into STOPPED.
                                if (!mainPlaylist || !currentPlaylistItem) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped track keeps its cache state.
                        if (mainPlaylist && currentPlaylistItem) {
                            // Get current AudioService state...
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                }
                                needsRefresh = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                needsRefresh = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run; no playback states
                    // are written.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        final String key = item.uri;
                        if (activity.cacheService.isTracked(key)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                            if (cacheItem.cached) {
                                // See if item is still cached...
                                boolean stillCached = cachedFilesAccessible &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!stillCached) {
                                    activity.cacheService.setCached(key, false);
                                    needsRefresh = true;
                                }
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = cachedFilesAccessible &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (downloaded) {
                                        activity.cacheService.setCached(key, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so it fits the Object result type of the task.
            return new Boolean(needsRefresh);
        }

        /**
         * Runs on the main thread; the list is redrawn only when the run was not cancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRedraw = (Boolean) result;
            if (!isCancelled()) {
                if (needsRedraw.booleanValue() && activity.listView != null) {
                    RecyclerView.Adapter adapter = activity.
                            listView.getAdapter();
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

    /**************************************************************************
     * Methods for constructing and describing tracks.
     **************************************************************************/

    /**
     * Creates a share message for the given item. The message contains the
     * track title and, if available, artist, album and year, and the item's
     * address when it is to be shared.
     */
    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, year)" using only the non-empty parts; for title "Song",
        // no artist, album "Best" and year "1999" the text is "Song (Best, 1999)". A shareable
        // item adds a space and its uri. Without a title the uri alone is used, and the result is
        // formatted into the listening_to string.
        String artistLine = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    artistLine = title + " (";
                    if (hasArtist) {
                        artistLine += artist;
                        if (hasAlbum) {
                            artistLine += ", " + album;
                        }
                        if (hasYear) {
                            artistLine += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        artistLine += album;
                        if (hasYear) {
                            artistLine += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        artistLine += year;
                    }
                    artistLine += ")";
                }
                else {
                    artistLine = title;
                }

                String itemFile = item.uri;
                if (item.hasShareableUri()) {
                    if (artistLine.length() > 0) {
                        artistLine += " ";
                    }
                    artistLine += itemFile;
                }
            }
            else {
                String itemFile = item.uri;
                if (itemFile != null && itemFile.length() > 0) {
                    artistLine = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, artistLine);
    }

    /**************************************************************************
     * Launching Dialog instances.
     **************************************************************************/

    /**
     * Sets the given track info in the current dialog.
     */
    void showTrackInfo(final AudioItem item,
            final StreamInfo info) {
        // The fetch has finished, so the loader and pending item are cleared before the dialog
        // work is posted.
        infoLoader = null;
        pendingItem = null;

        if (handler != null) {
            // Posted to the handler, which was created with the activity on the main thread, so
            // the dialog calls below run there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog so it is rebuilt on the next request.
                    removeDialog(3);

                    String metadata;

                    // With stream info, a non-empty description is appended below the title after
                    // two line separators; a missing or empty info object leaves the title alone
                    // and the metadata empty.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getDescription().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getDescription();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online when status is non-zero and offline otherwise, then
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        metadata = getString((info.status != 0) ?
                                R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        metadata = "";
                    }

                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // those rows.
                    trackInfoShoutcast = metadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // The first showDialog(2) builds the dialog in onCreateDialog; onPrepareDialog
                    // then fills it from the fields set above, on the first and on every later
                    // showing.
                    showDialog(2);

                    // The analytics label depends on whether the item's uri differs from
                    // lastBadHtml.
                    Analytics.logEvent("Radio",
                            "Show Track Info",
                            isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Writes the mode to this activity's playlist and then to the service's playlist, and persists
     * its name under PLAYLIST_MODE in the audio preferences.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playbackOrder,
            String message) {
        if (playlist != null) {
            playlist.shuffleMode = playbackOrder;
        }

        // This local shadows the field: from here on playlist means the service's playlist, which
        // is null when no service is bound.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = playbackOrder;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        // Menu callers pass null so the change happens without a toast; the shuffle button passes
        // a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service, then this playlist, then the REPEAT_MODE preference,
     * mirroring setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
            String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPrefs();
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

    private boolean isNewHtml(String html) {
        // False for a null value and for the value recorded in lastBadHtml, which
        // onSaveInstanceState and onCreate carry across restarts.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Carries the service's current track and state over to the given
     * playlist and hands it to the service.
     */
    private void alignServicePlaylist(Playlist newPlaylist) {
        // Works only with both a service and a playlist. If the service already has a playlist,
        // the new one takes over its current track and player state. The new playlist is then
        // installed in the service, except when the service holds a playlist that differs from the
        // field and is not the same playlist as the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // isEqualTo compares with the field; on the broadcast paths the field already
                // points at newPlaylist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // The service is playing a different playlist, so nothing is carried over and
                    // the service keeps what it has.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it points at the service's current item.
                    // Otherwise that item is searched in the new playlist, first as an item and
                    // then by uri; for example index 4 holding another track leads to a search,
                    // and a track absent from the new list gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new playlist's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, including when
                // the two playlists are equal.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**************************************************************************
     * Misc. utility methods
     **************************************************************************/

    /**
     * Displays feedback message.
     */
    private void showToast(String message) {
        // A single Toast is created lazily and reused, so a new message replaces the text of the
        // one on screen; null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the current time text.
     *
     * @param text Text to show for the current time.
     */
    private void setCurrentTimeText(String text) {
        // Looks the view up on first use or after it was cleared, and skips the update when the
        // layout has no such view.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Applies the theme colors to the various UI elements not taken care of
     * by the toolbar process.
     */
    private void applyThemeColors(int textColor) {
        // -1 means no color was given, so the text color is derived from the toolbar theme; when
        // that theme resource is 0 the previous textColor stays in place.
        if (textColor == -1) {
            // No color given, derive it from the toolbar theme.
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int primaryThemeColor = ThemeUtils.getThemeStyle(this, theme);
                textColor = ThemeUtils.getTextColor(primaryThemeColor);

                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }

        // The accent starts as the text color and becomes a tint of it when a toolbar theme is
        // set.
        accentColor = this.textColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int primaryThemeColor = ThemeUtils.getThemeStyle(this, theme);
            accentColor = ThemeUtils.getTintColor(primaryThemeColor, this.textColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN paints each icon's opaque pixels in the text color.
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.textColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the ringtone service to set the given item as a sound.
     */
    private void setAs(int itemIndex, int ringtoneType) {
        // Needs mounted external storage, a playlist, a valid index and a non-stream item; a
        // ringtone also needs telephony. Each failed check ends in a long toast naming the
        // problem, and otherwise SetRingtoneService is started with the item, its folder and the
        // RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Inform user that streams cannot be set.
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Ringtones are refused on devices without a phone, while notification and
                        // alarm sounds are still allowed.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Create an intent.
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            // The service reports back through RINGTONE_SET or ERROR broadcasts,
                            // which SetRingtoneReceiver listens for.
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Sets the item as a sound once storage permission is granted.
     *
     * @param ringtoneType Context menu group: 1 ringtone, 2 notification, 3 alarm.
     */
    private void setAsWithPermission(int ringtoneType, int itemIndex) {
        // The pending group and index are stored first so that the permission callback, or a
        // return from the write-settings screen, can resume the request.
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        // The group number 1, 2 or 3 doubles as the request code for the storage permission, and
        // onRequestPermissionsResult maps it back to a RingtoneManager type.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // When Android asks for an explanation the user confirms first; Cancel, back or
                // any other button clears the pending request.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored group as the request code, which still
                                    // equals ringtoneType at this point.
                                    ActivityCompat
                                            .requestPermissions(
                                                    Radio141622.this,
                                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                    pendingRingtoneType);
                                    // See onRequestPermissionsResult.
                                    break;
                                default:
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);

                // See onRequestPermissionsResult.
            }
        }
        else {
            // Permission has already been granted
            switch (ringtoneType) {
            // Groups map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any other
            // value does nothing.
            case 1:
                setAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAs(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            // With permission already granted the request completes here, so the pending values
            // are cleared at once.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Shows a confirmation dialog.
     * @param message Message/question to present to user.
     * @param onClick DialogInterface.OnClickListener used if user responds.
     * @param onCancel DialogInterface.OnCancelListener used if user cancels.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one listener, so callers tell OK from Cancel through the which
        // argument.
        AlertDialog.Builder alertDialog =
                new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                ;

        alertDialog.create().show();
    }

    /**
     * Updates the play/pause buttons based on the current playing state.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this activity's playlist, the play button in
        // every other case, so exactly one of them is visible once both are found.
        boolean playlistLoaded = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playlistLoaded) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playlistLoaded) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the warning dialog when changing write settings permission.
     */
    private void showWriteSettingsDialog(final int ringtoneType,
            final int itemIndex) {
        // Stores the pending request, then sends the user to the system screen that grants
        // write-settings access for this package; onActivityResult matches request code 50 and
        // resumes the request.
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                    new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Returns the name of the type of notification.
     *
     * @param type RingtoneManager.TYPE_* to lookup.
     * @return Name of notification type.
     */
    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its display name; any other value throws
        // IllegalArgumentException, so callers pass only the three TYPE constants.
        int resId;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException(
                    "Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Sets the given track title.
     */
    private void setTrackTitle(String title) {
        // statusText is stored even when the view is not found, so the title survives in the
        // instance state and is shown again by onCreate.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) titleView.setText(title);
    }

    /**
     * Gets the event name for analytics purposes.
     */
    private static String getAnalyticsEvent() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resources, then expands and saves it.
     */
    private void reloadPlaylist() {
        // Builds an empty named playlist and hands it to the manager through the static slot, then
        // asks the manager to expand it from the four resource arrays and save it to the JSON
        // file. The reply is a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh spinner runs
        // until it arrives.
        Intent reload = null;

        reload = new Intent(
                "com.mivorio.dev130378.app295281.Radio141622.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio141622_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio141622/radio_playlist_295281_130378_141622";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        // Set before startService so the manager finds this playlist when it handles the expand
        // action.
        Radio141622_PlaylistManager.setCurrentPlaylist(builder.build());

        reload.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio141622_track_files);
        reload.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio141622_track_titles);
        reload.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio141622_track_descriptions);
        reload.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio141622_track_types);

        reload.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME",
                "Radio141622_playlist.json");
        reload.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(reload);
        startRefreshSpin();

    }

    /**
     * Show the given track list.
     */
    private void refreshTrackList() {
        // Creates the adapter on the first call and later only swaps its playlist, then scrolls
        // back to the position saveListPosition stored under "listIndex".
        if (listView == null) return;

        if (listView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio141622);

            listView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) listView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Pending autoplay is handled here once the service is known. Because && binds tighter
        // than ||, a track starts when the service is stopped, or when it is paused on a different
        // playlist; a service playing anything keeps playing, though the request is still used up.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean synchronizeService = playlist
                        .isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused()
                        && !synchronizeService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayFirst) return;

                boolean synchronizeService = playlist
                        .isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused()
                        && !synchronizeService) {
                    playTrack(0);
                }
            }

            // Cleared after either branch so the first-track request is used at most once.
            autoPlayFirst = false;
        }
    }

    /**
     * Gets the shared preferences for audio settings.
     */
    private SharedPreferences getAudioPrefs() {
        // A fixed preference file name used for the shuffle and repeat modes, apart from
        // getPreferences, which holds the list position.
        String prefsKey;

        prefsKey = "com.mivorio.dev130378.app295281.AudioActivity";
        return getSharedPreferences(prefsKey, MODE_PRIVATE);
    }

    /**
     * Gets the playback order to use for the playlist.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        // The mode comes from this playlist first, then from the bound service, and is SEQUENTIAL
        // when neither exists.
        Playlist.ShuffleMode playbackOrder = null;

        // The mode is taken from the playlist, then the service, and defaults to SEQUENTIAL.
        if (playbackOrder == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playbackOrder;
    }

    /**
     * Saves the list position and playlist state.
     */
    private void saveListPosition() {
        // Stores the first fully visible row, or 0 when there is none (for example an empty list),
        // along with the playlist's player state and current index.
        if (layoutManager == null) return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                // Save playlist state.
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.playerState.name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Returns true if the service is playing this activity's playlist.
     */
    private boolean isPlaylistActive() {
        // True only with a bound service and a playlist that isSamePlaylist reports as the one the
        // service holds.
        boolean playlistActive =
                audioService != null && playlist != null;

        if (playlistActive) {
            playlistActive = playlist.isSamePlaylist(audioService
                    .getPlaylist());
        }

        return playlistActive;
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 on; earlier releases need no runtime grant,
        // so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Indicates whether has telephony.
     *
     * @return true if the current device has a telephony provider or false
     *         otherwise.
     */
    private boolean hasTelephony() {
        // Assumes telephony when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
        // no telephony.
        boolean hasTelephony = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * The flag stays true only while no refresh item exists, and onCreateOptionsMenu replays the
     * spin when it finds the flag set.
     */
    private void startRefreshSpin() {
        refreshSpinning = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
    }

    /**
     * Collapses the action view if present and always clears the pending flag.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinning = false;
    }

    /**
     * Starts playing the given track of the playlist.
     */
    private void playTrack(int index) {
        // The track is looked up through the adapter at the given index; without an adapter item
        // or a service nothing starts. The playlist is installed in the service, loaded without
        // autoplay, and the PLAY action is sent with TRACK_INDEX.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) listView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached view makes updatePlaybackUi set the title from the service
            // again, since it only sets it when titleView is null.
            titleView = null;

            // Without a bound service the PLAY intent also binds; the UI updates when
            // playerConnection connects.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from showWriteSettingsDialog. If writing settings is now allowed,
        // the stored request continues through the storage-permission step; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    setAsWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Control buttons send actions to the service. Prev and next go to the service only while it
     * plays this playlist; otherwise they move this playlist's current index locally and redraw
     * the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int vId = v.getId();
        if (vId == R.id.play) {
            // Play installs this playlist in the service and starts it at the current index, or at
            // 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                startIntent.putExtra(
                    "com.mivorio.dev130378.app295281.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                startService(startIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio141622");
            }
        }
        else if (vId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (vId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (vId == R.id.prev) {
            if (isPlaylistActive()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter =
                            listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (vId == R.id.next) {
            if (isPlaylistActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter =
                            listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (vId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
            // The toggle switches between SEQUENTIAL and SHUFFLE and shows the matching
            // message.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (vId == R.id.indicator_repeat) {
            // The starting mode is read from the playlist, so each tap advances OFF, ONE_TRACK
            // and ALL_TRACKS in turn.
            Playlist.RepeatMode repeatMode = playlist != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are playlist indexes and group ids select the action, matching
        // onCreateItemContextMenu. An id of -1 goes to the base class.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        case 1:
            // Sound groups 1 to 3 first check write-settings access; without it the settings
            // screen is offered, and the storage step follows after the user returns.
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setAsWithPermission(1, itemId);
                }
                else {
                    showWriteSettingsDialog(1, itemId);
                }
            }
            break;

        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setAsWithPermission(2, itemId);
                }
                else {
                    showWriteSettingsDialog(2, itemId);
                }
            }
            break;

        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setAsWithPermission(3, itemId);
                }
                else {
                    showWriteSettingsDialog(3, itemId);
                }
            }
            break;

        case 4:
            if (shareAllowed) {
                // Shares describeTrack text for the chosen item, with the app name as a fallback;
                // a missing item or playlist gives a toast and no share.
                String message = null;
                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem shareItem = playlist
                            .getItem(itemId);
                    if (shareItem != null) {
                        message = describeTrack(shareItem);
                        if (message.length() == 0) {
                            message =
                                    getString(R.string.listening_to,
                                            AppResources.getAppName(
                                                    this,
                                                    appIconRes));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent
                        .setType("text/plain");
                        shareIntent.putExtra(
                                android.content.Intent.EXTRA_TEXT,
                                message);
                    }
                    else {
                        Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        // Only records the item and shows progress dialog 3, whose onPrepareDialog starts the
        // fetch.
        case 6:
            if (playlist != null) {
                AudioItem infoItem = playlist
                        .getItem(itemId);
                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    pendingItem = infoItem;
                    showDialog(3);
                }
            }
            break;

        case 11:
            if (playlist != null) {
                AudioItem cacheItem = playlist
                        .getItem(itemId);
                if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                    // Downloads the item and plays it when done. The PLAY intent carries the
                    // index, playlist id, manager prefix, optional title and a PendingIntent that
                    // reloads the saved playlist; fresh IdGenerator request codes keep these
                    // PendingIntents from matching earlier ones.
                    int requestCode = IdGenerator.next();

                    Playlist cachePlaylist = this.playlist;
                    String cacheTrackTitle = cacheItem.title;
                    Intent cachePlayIntentService = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY",
                            null, this, AudioService.class);
                    cachePlayIntentService.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX",
                            itemId);
                    cachePlayIntentService.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                    if (cachePlaylist != null)
                        cachePlayIntentService.putExtra(
                                "com.mivorio.dev130378.app295281.extra.PLAYLIST_ID",
                                cachePlaylist.id);
                    cachePlayIntentService.putExtra(
                            "com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio141622_PlaylistManager.getActionPrefix());
                    if (cacheTrackTitle != null
                            && !cacheTrackTitle.isEmpty()) {
                        cachePlayIntentService.putExtra(
                                "com.mivorio.dev130378.app295281.extra.TITLE",
                                cacheTrackTitle);
                    }
                    Intent playlistLoadIntent = Radio141622_PlaylistManager.createLoadIntent(this,
                            "Radio141622_playlist.json");
                    cachePlayIntentService.putExtra(
                            "com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(),
                                    playlistLoadIntent, 0));

                    PendingIntent cachePlayIntent =
                            PendingIntent.getService(
                                    this,
                                    requestCode,
                                    cachePlayIntentService,
                                    0);
                    // The download goes through the bound cache service or, when none is bound,
                    // through a DOWNLOAD intent with autoplay and the same PendingIntent.
                    if (cachePlayIntent != null) {
                        if (cacheService != null) {
                            cacheService.startDownload(cacheItem.uri, false, true, cachePlayIntent);
                        }
                        else {
                            Intent downloadIntent =
                                new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null,
                                           getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI",
                                    cacheItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY",
                                    true);
                            downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT",
                                    cachePlayIntent);
                            startService(downloadIntent);
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio",
                                "Play",
                                "Radio141622");
                    }
                    else {
                        Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case 12:
            if (playlist != null) {
                AudioItem cacheItem = playlist
                        .getItem(itemId);
                if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                    // Download only, with no autoplay; live streams and items that cannot be
                    // downloaded are skipped.
                    if (cacheService != null) {
                        cacheService.download(cacheItem.uri);
                    }
                    else {
                        Intent cacheIntentService =
                                new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                        cacheIntentService.
                            putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI",
                                    cacheItem.uri);
                        cacheIntentService.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                        startService(cacheIntentService);
                    }
                }
            }
            break;

        case 13:
            // Cancelling needs a bound cache service; otherwise the choice is ignored.
            if (playlist != null && cacheService != null) {
                AudioItem uncacheItem =
                        playlist.getItem(itemId);
                if (uncacheItem != null) {
                    cacheService.cancelDownload(uncacheItem.uri);
                }
            }
            break;

        case 14:
        case 15:
            playTrack(itemId);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio141622");
            break;

        case 16:
            // Pause and stop act only when the service holds this playlist and the item is its
            // current track.
            if (audioService != null && playlist != null) {
                boolean synchronizeService = playlist
                        .isSamePlaylist(audioService.getPlaylist());

                if (synchronizeService && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

        case 17:
            if (audioService != null && playlist != null) {
                boolean synchronizeService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (synchronizeService && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

        case 18:
            // On the current track the service is reset and the cache progress set to 0; on any
            // other track only the progress is reset, and only with a bound cache service. The
            // list redraws when something changed.
            if (audioService != null && playlist != null) {
                boolean needRedraw = false;

                boolean synchronizeService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (synchronizeService && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    audioService.reset();

                    // Reset progress.
                    if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(itemId), 0);
                    }

                    needRedraw = true;
                }
                else if (cacheService != null) {
                    cacheService.setProgress2(playlist.getUri(itemId), 0);
                    needRedraw = true;
                }

                if (needRedraw) {
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        // Update view.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case 19:
            // Deletes the cached file through the bound service or, if none is bound, through a
            // DELETE intent.
            if (playlist != null) {
                AudioItem removeItem = playlist
                        .getItem(itemId);
                if (removeItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(removeItem.uri);
                    }
                    else {
                        Intent removeIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        removeIntent.
                            putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI",
                                    removeItem.uri);
                        startService(removeIntent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        // Handled groups return true even when a permission flag or missing data stopped the
        // action.
        return true;
    }

    @Override
    protected void onPause() {
        // Saves the list position whenever the activity leaves the foreground, so refreshTrackList
        // can restore it.
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields: each of artist, album, year, stream info
        // and description shows its heading, divider and text when non-empty, and hides all three
        // otherwise. Dialog 3 starts the fetch that later calls showTrackInfo.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Track title...
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // An empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                // Artist...
                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        String artist;
                        artist = trackInfoArtist;
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album...
                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        String album;
                        album = trackInfoAlbum;
                        albumText.setText(album);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year...
                View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine = trackInfoView
                        .findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        String year;
                        year = trackInfoYear;
                        yearText.setText(year);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast...
                View shoutCastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutCastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutCastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutCastHeading != null) {
                        shoutCastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastLine != null) {
                        shoutCastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastText != null) {
                        String shoutCast;
                        shoutCast = trackInfoShoutcast;
                        shoutCastText.setText(shoutCast);
                        shoutCastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutCastHeading != null) {
                        shoutCastHeading.setVisibility(View.GONE);
                    }
                    if (shoutCastLine != null) {
                        shoutCastLine.setVisibility(View.GONE);
                    }
                    if (shoutCastText != null) {
                        shoutCastText.setVisibility(View.GONE);
                    }
                }

                // Description...
                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        String description;
                        description = trackInfoDescription;
                        descriptionText.setText(description);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Return scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog is laid out; only the
                            // description branch restores the scroll position.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Live streams whose uri is not the recorded bad value get a StreamInfoTask, other
            // streams the dialog with empty info at once. Files use MetadataTask on an asset
            // descriptor or RemoteInfoTask on the uri; each task is kept in infoLoader so
            // cancelling the dialog can stop it.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Playlist item is a remote stream...
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio141622_TrackInfoPlayerListener(this, item));
                        this.infoLoader = streamTask;
                        streamTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                // Playlist item is a file...
                pendingItem = item;
                MetadataCallback metadataHandler = new Radio141622_TrackInfoMetadataCallback(this, item);

                if (item.isAsset()) {
                    MetadataTask metadataTask = new MetadataTask(metadataHandler);
                    this.infoLoader = metadataTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty folder is prefixed, so folder "music" and uri "a.mp3" open
                        // "music/a.mp3"; a null or empty folder opens the uri as given.
                        fileName = folder != null && !"".equals(folder) ?
                                folder + "/" + fileName : fileName;
                        metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                        return;
                    }
                    catch (IOException e) {
                        // Opening the asset failed, so the fetch state is cleared and a fallback
                        // runnable is posted for the item.
                        e.printStackTrace();

                        infoLoader = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(metadataHandler);
                this.infoLoader = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                return;
            }

            // Without a pending item there is nothing to fetch, so the progress dialog is
            // dismissed at once, with a message.
            if (handler != null) {
                // Without a pending item there is nothing to fetch.
                handler.post(new Radio141622_ToastRunnable(this));
            }

            Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // The request code is the group set in setAsWithPermission; the item index comes from the
        // stored pending value. Empty results, as when the request is interrupted, do nothing, and
        // the pending values are cleared in every case.
        switch (requestCode) {
        case 1: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Permissions granted!
                setAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Permissions granted!
                setAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Permissions granted!
                setAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
            break;
        }
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist an EXPANDED status triggers a fresh reload, while SAVED loads
        // the saved file if it is at most 86400000 ms, that is 24 hours, old.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus =
                Radio141622_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistAfter(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Asks the playlist manager to load the saved playlist if it is not
     * older than the given age.
     */
    private void loadPlaylistAfter(long maxAge) {
        // The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when there is no usable
        // file, which makes the receiver rebuild the playlist.
        Intent load = new Intent("com.mivorio.dev130378.app295281.Radio141622.PlaylistManager.action.LOAD",
                null, this, Radio141622_PlaylistManager.class);
        load.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME",
                "Radio141622_playlist.json");
        load.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(load);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is retained across a configuration change and cleared again in
        // onPause.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys here match the reads in onCreate; the item whose info was being fetched is
        // saved so its dialog can be restored.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Stream/track dialog info...
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scroll != null) {
                // The scroll offset is taken from the live view, so a rotation keeps the
                // description's scroll position.
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        // Playlist manager state for dynamic playlists...
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds once with the START action; the two flags keep a second bind from starting while
        // one is pending or bound.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if not bound already.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent bindIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // broadcastManager is set in onCreate, which always runs before onStart.
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app295281.Radio141622.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio141622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio141622.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio141622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio141622.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }

        // Shows the current state right away when the service is already bound; otherwise the
        // connection callback does it.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist when the activity is stopped.
        if (playlistExpandable && !Radio141622_PlaylistManager.isSavingOrExpanding(this)) {
            // Saved unless the manager is still saving or expanding.
            savePlaylist();
        }

        // The sync task reads activity fields, so it is stopped with the activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // serviceBinding is cleared only here, so onStart binds again after the next start.
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are cleared and looked up again when next needed.
        titleView = null;

        seekBar = null;

        stopRefreshSpin();
    }

    /**
     * Requests the Playlist Manager service to save the current playlist.
     */
    private void savePlaylist() {
        // The playlist goes into the manager's static slot before startService, so the SAVE action
        // finds it.
        Intent save = new Intent("com.mivorio.dev130378.app295281.Radio141622.PlaylistManager.action.SAVE",
                null, this, Radio141622_PlaylistManager.class);
        save.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME",
                "Radio141622_playlist.json");
        Radio141622_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Does nothing unless the service plays this activity's playlist. The title is set only while
     * titleView is null, the time is shown with "0:00" for position -1 or no track, and a playing
     * service starts the progress loop.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlaylistActive()) return;

        if (audioService.hasTrack()) {
            if (titleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPosition = audioService.getPosition();
            setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
        else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**************************************************************************
     * UI implementation.
     **************************************************************************/

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes are ignored.
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio141622");
    }

    /**
     * Every menu item uses the track index as its id, which onContextItemSelected reads back. The
     * ringtone item also needs telephony, matching the check in setAs.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Add item name to menu header title and show appropriate items
        // based on permissions and item state.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, itemIndex, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, itemIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, itemIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar or removed. The refresh item is kept only for
        // expandable playlists, and a spin requested before the menu existed is applied here.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater along with the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 inflates trackInfoView, which onPrepareDialog and onSaveInstanceState read;
        // both OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog
        // whose cancel stops the running fetch.
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoLoader != null) {
                        infoLoader.cancel(true);
                        infoLoader = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio141622_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // -1 is View.NO_ID, so the inflated controls keep their own root id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View controlsView = stub.inflate();
            if (controlsView == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list and its layout manager are created before any playlist code runs, since
        // refreshTrackList needs both.
        listView = (RecyclerView) findViewById(R.id.recycler);

        listView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        if (appIconRes == -1) {
            appIconRes = AppResources.getAccentColor(this);
        }

        // This local starts as the saved showingTrackInfo and also becomes true when a pending
        // info item was saved; the playlist load below uses it.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");

            pendingItem =
                    (AudioItem) savedInstanceState.
                    getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }

            // Stream/track dialog info...
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            // Playlist manager state for dynamic playlists...
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so recreating the activity does not play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is idle, an expandable playlist is loaded from its saved file and
        // anything else is built right away from the resource arrays. While the manager is busy,
        // its broadcast will deliver the playlist.
        if (!Radio141622_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio141622_track_types,
                            R.array.Radio141622_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Dynamic playlist (can be expanded later).
                long maxAge = (!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L;

                loadPlaylistAfter(maxAge);
            }
            else {
                // Fixed playlist defined by the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Radio141622/radio_playlist_295281_130378_141622";
                builder = builder.fromResources(
                        this,
                        R.array.Radio141622_track_files,
                        R.array.Radio141622_track_titles,
                        R.array.Radio141622_track_descriptions,
                        R.array.Radio141622_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshTrackList();
            }
        }
        else {
            // A recreated activity already has these flags from the saved state; the spinner
            // restarts if an expansion is still running.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio141622_track_types,
                                R.array.Radio141622_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio141622_PlaylistManager.isExpanding(this)) startRefreshSpin();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady gives a real
        // text color.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        // The layout holds the ViewStub and RecyclerView that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**************************************************************************
     * Init logic
     **************************************************************************/

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the same container that onCreate uses.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so its callback finds nothing to show.
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        boolean handledItem = false;

        switch (item.getItemId()) {
        case R.id.share:
            String message = "";
            // With a track in the service the message is its now-playing text plus a shareable
            // uri. Otherwise the playlist's current item is described, and an empty result falls
            // back to the app name.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem shareItem = playlist.getCurrentItem();
                message = describeTrack(shareItem);
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                        AppResources.getAppName(this, appIconRes));
            }
            Intent shareIntent =
                    new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.
                putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            handledItem = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
            handledItem = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handledItem = true;
            break;

        case R.id.refresh:
            // The list position is saved first so the rebuilt list scrolls back to it.
            saveListPosition();

            reloadPlaylist();

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio",
                    "Refresh",
                    "Radio141622");
            Analytics.logEvent("Radio",
                    "Refresh", null);

            handledItem = true;
            break;

        // Shuffle items leave handledItem false, so the base class also receives them.
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffleMode, null);
            break;

        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffleMode, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handledItem = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handledItem = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handledItem = true;
            }
            break;

        default:
            break;
        }

        if (!handledItem) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                handledItem = false;
            }
        }

        return handledItem;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio141622_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static checker decides with the "material" key whether the parent activity
        // can be reached.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().
                getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch, and the controls background is then left as it is.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

}
