/*
 * Runs a radio track list screen that shows a playlist in a RecyclerView and drives playback
 * through a bound audio service, with a bound cache service for downloaded copies. The playlist is
 * either built straight from resource arrays or, when expandable, loaded and expanded by a
 * playlist manager service whose results arrive as local broadcasts and are adopted by the
 * receiver. Playback state, position, title and errors also come back as local broadcasts and
 * update the title, time text, seek bar, blinking pause display and play/pause buttons. Binding
 * and receiver registration happen in onStart and are undone in onStop, while list position, modes
 * and the playlist itself are written back through SharedPreferences and the manager. Context menu
 * actions chain through a write-settings check, a storage permission request and applyAsAudio to
 * set sounds, control cached downloads, or fetch track info in background tasks that end in
 * dialogs.
 */
package com.mivorio.dev130378.app295281;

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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * A music player.
 */
public class Radio40965 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it with the fixed key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Dialog ids for showDialog: the first shows the gathered track fields, the second is the
     * progress dialog whose preparation starts the lookup.
     */
    private static final int DISPLAY_INFORMATION_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Set only when onToolbarSwatchReady receives a color other than -1, and then painted onto the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTitleText; kept in instance state and compared with the no_track
     * string to decide whether a stopped state blanks the title.
     */
    private String statusText;

    /**
     * Filled by audioConnection when binding completes and cleared in onDestroy; nearly every
     * method null-checks it because commands may arrive before the bind.
     */
    private AudioService audioService;
    private AudioServiceReceiver stateReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection; when null, download and delete requests are sent to the cache
     * service as intents instead.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a sync still running does not touch the list after the
     * screen stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated each time the info dialog is created; onSaveInstanceState reads the scroll position
     * out of it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, restored by a posted scrollTo when the description is
     * shown and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * These track fields fill the info dialog rows; each survives recreation through its own
     * instance state key, and an empty or null value hides its row.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being looked up; a non-null value restored from the bundle marks a lookup
     * as still pending.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written outside this class's shown methods and read by isNewHtml; volatile so a value set on
     * another thread is seen here. A URI equal to it skips the stream lookup.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the manager service; it drives the save in onStop and the
     * reload or re-expand in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate and consumed, at most once, by onServiceConnected or setupTrackList to
     * start track 0.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, kept so the spinner can be expanded or collapsed later; null when the
     * menu has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action is kept in the menu; set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be visible; both its button and its cancel
     * clear it.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until onCreate fills it from AppResources.getAccentColor; later passed to
     * AppResources.getAppName for share text.
     */
    int appIndex = -1;

    /**
     * Sound request waiting on a permission prompt or the settings screen; -1 in both means
     * nothing is pending, and every outcome resets them.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast instance reused by showToast, so each new message updates the same toast.
     */
    private Toast toast = null;

    /**
     * Starting values that applyColors replaces from the theme or the toolbar swatch.
     */
    private int textColor = -536870913;
    private int highlightColor = -536870913;

    /**
     * serviceBound follows the connection callbacks; bindRequested stops onStart from binding a
     * second time while a bind is in flight. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Gates for context menu entries and their handlers; only the share entries are on by these
     * initial values.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Flips on each blinker tick so the time text alternates between visible and hidden.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread even
     * when posted from background callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; -1 if the display was not available.
     */
    private int rotation = -1;
    /**
     * Track index passed by the launching intent's AutoPlayTrack extra, -1 for none;
     * onServiceConnected or setupTrackList plays it once and resets it.
     */
    private int autoPlayTrack = -1;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Service connection

    /**
     * Callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the cast only holds when the binder
            // is a ServiceBinder from the audio service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Only updates the UI when the service is already playing this activity's playlist.
            refreshPlaybackState();

            // A paused track on this playlist restarts the blinking time display, which a freshly
            // created screen would not otherwise show.
            if (audioService != null && isPlaylistActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If there is no playlist in the service, and this activity has a good playlist,
            // use our playlist and load it into the service.
            if (playlist != null && audioService != null) {
                // An empty service takes over this playlist with autoplay off, so only the
                // explicit autoplay checks below can start playback.
                Playlist tempPlaylist = audioService.getPlaylist();
                if (tempPlaylist == null || tempPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The same player type value 3 is attached to every command this activity
                    // sends to the service.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(tempPlaylist)) {
                    // Use the one in the service.
                    playlist = tempPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) Radio40965.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(tempPlaylist);
                    }
                }

                // A requested track wins over autoPlayFirst, and both are cleared after use so a
                // later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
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
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Callbacks for cache service binding, passed to bindService()
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Switching to the shared cache file first makes the following merge land in that
            // file.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio40965_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The loader is dropped together with the cache connection.
            playlistLoader = null;
        }
    };

    // Toggles the elapsed time view on and off while paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The view may be absent before the controls are found; when callers stop the blinker
            // they force the view back to VISIBLE so it cannot stay hidden.
            if (timeView != null) {
                if (blinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Repaints position every second while the service plays and re-posts itself only while
     * isPlaying holds, so it stops after a pause or stop. A position of -1 means none and shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // With a seek bar present it is the view used for posting; the second half covers
                // the layout without one and posts on the time view instead.
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    // Return here so the no-seek-bar path below does not post a second copy of
                    // this runnable.
                    return;
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Broadcast receiver routines

    /**
     * Handlers for content broadcasts sent by the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts for a different playlist in the service are ignored, so another screen's
            // playback never changes this one.
            if (!isPlaylistActive())
                return;

            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must send an
                // exact constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again lazily before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // Some file types report status changes while preparing the player,
                        // so a good title is kept instead of being cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the service's now-playing text and switches to the
                            // pause button, so the user can stop a slow start.
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackState also posts progressUpdater, which starts the
                        // once-a-second time updates.
                        refreshPlaybackState();
                        updatePlayButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // The position stays frozen on screen and blinks to mark the pause.
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so the current track's indicators match
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, so the time shows "0:00".
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. While stopped, any other text is
                // replaced by "" unless the title already shows no_track; for example, title "Song
                // A" with incoming "Song B" while stopped gives an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Some file types report status changes while preparing the player,
                    // so a good title is kept instead of being replaced.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if ("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                // A null error message leaves the current title in place.
                if (text != null) {
                    setTitleText(text);
                }
            }
        }
    }

    /**
     * Handlers for content broadcasts sent by the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from the playlist manager: a loaded playlist is adopted and saved, a missing
     * one triggers an expand, an expanded one is adopted without saving, and an expand error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app295281.Radio40965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it must compare the
                // service with the old playlist; it also counts as playing when the service has no
                // playlist.
                boolean currentPlaylistPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // Repeat is reset to OFF, while shuffle is read from the old playlist by
                // getShuffleMode before the field changes.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The managed playlist may be a different one than the current one
                Playlist managedPlaylist = Radio40965_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // When the service is bound, this hands the new playlist to it and carries
                    // over its current track and player state.
                    optimizeAdvance(playlist);

                    // Rebinds the adapter to the new playlist and restores the saved scroll row.
                    setupTrackList();

                    // The manager's current playlist is set again and written to the playlist
                    // file.
                    savePlaylist();

                    if (currentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Brings the title, time and buttons in line now that the playlist field may
                    // match the service.
                    refreshPlaybackState();

                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app295281.Radio40965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist to load, so it is rebuilt from resource arrays by the
                // manager; the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app295281.Radio40965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaylistPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The managed playlist may be a different one than the current one
                Playlist managedPlaylist = Radio40965_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    optimizeAdvance(playlist);

                    setupTrackList();

                    // Deliberately not saved here; saving will be in onStop if it needs to be done

                    if (currentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager has no playlist, so it never keeps
                // spinning after an expand.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev130378.app295281.Radio40965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app295281.Radio40965.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expand error needs the spinner stopped; save and load errors
                            // change nothing here.
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle routines

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores saved dialog and refresh state, reads the
        // autoplay extra on first launch, and either builds the playlist from resources or asks
        // the manager to load it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio40965_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID as the inflated id, the inflated root keeps the id from its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and given this activity as click listener; a missing
        // button is skipped.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once per instance.
        if (appIndex == -1) {
            appIndex = AppResources.getAccentColor(this);
        }

        boolean trackInfoPending;
        // A pending lookup is assumed when the dialog was showing or a lookup item was saved; it
        // decides the playlist max age below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title and stores statusText again through setTitleText.
                setTitleText(statusText);
            }
            progressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Extras are read only on first creation, so rotating the screen does not replay the
        // requested autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is not already loading, an expandable playlist is requested with a one
        // day max age (24 × 60 × 60 × 1000 = 86400000 ms), or 0 while track info is showing or
        // pending; otherwise the playlist is built here.
        if (!Radio40965_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio40965_track_types, R.array.Radio40965_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio40965/radio_playlist_295281_130378_40965";
                builder = builder.fromResources(this,
                        R.array.Radio40965_track_files,
                        R.array.Radio40965_track_titles,
                        R.array.Radio40965_track_descriptions,
                        R.array.Radio40965_track_types);
                // Repeat starts OFF and shuffle follows getShuffleMode, which falls back to the
                // service or SEQUENTIAL because no playlist exists yet.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // Set the owner name, to prevent playlist IDs from being the same across
                // all apps, audio and video.
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                setupTrackList();
            }
        } else {
            // The manager is already loading: on first creation the flags are computed here, on
            // recreation they came from the bundle, and the PLAYLIST_LOADED broadcast delivers the
            // result.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio40965_track_types, R.array.Radio40965_track_files);
            }
            // An expand in progress restarts the spinner, or queues it until the menu exists.
            if (Radio40965_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume controls adjust the music stream used for playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            // getRotation gives one of the Surface rotation constants for the current orientation.
            rotation = disp.getRotation();
        }
        // -1 makes applyColors take the text color from the toolbar theme.
        applyColors(-1);
    }

    private void startRefreshSpinner() {
        // Expanding the refresh item's action view shows the spinner; without a menu yet the
        // request is remembered in progressWhenReady.
        if (refreshItem != null) {
            // This handles the situation where the options menu is already created.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared in both cases so a later menu creation does not restart the spinner.
        progressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced onto the toolbar with its icon, or removed entirely when
        // sharing is hidden.
        if (shareVisible) {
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

        // The refresh action exists only for expandable playlists; a spinner requested before the
        // menu existed is started here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The overload is declared by MivorioActivity.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean foundOption;
        switch (item.getItemId()) {
            // This screen never reports a current track, so the action only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                foundOption = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expand so setupTrackList can scroll back
                // after the new playlist arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                // The refresh event is logged twice, once labelled with this screen's name and
                // once without a label.
                Analytics.logEvent("Radio", "Refresh", "Radio40965");
                Analytics.logEvent("Radio", "Refresh", null);
                foundOption = true;
                break;
            case R.id.repeat_mode_all:
                // Without a playlist the repeat items are not consumed and fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    foundOption = true;
                } else {
                    foundOption = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    foundOption = true;
                } else {
                    foundOption = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    foundOption = true;
                } else {
                    foundOption = false;
                }
                break;
            case R.id.share: {
                // Share text prefers the service's current track, then this playlist's current
                // item, then the app name; for example a playing title "Song" with a shareable URI
                // gives the listening_to text for "Song" followed by a space and the URI.
                String text = "";
                // If the service is playing, use what it is playing.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasShareableUri()) {
                        text += (text.length() > 0 ? " " : "") + trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppResources.getAppName(this, appIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                foundOption = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // These return false after changing the mode, so the superclass also sees the
                // selection.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                foundOption = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                foundOption = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop intent targets the service's own class with its stop action.
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                foundOption = true;
                break;
            default:
                foundOption = false;
                break;
        }

        if (foundOption) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each key written here must match the key read back in onCreate.
        super.onSaveInstanceState(outState);

        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is only read while the dialog is showing; otherwise no value is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    private void savePosition() {
        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible or the list is empty, is stored as row 0.
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
                    if (this.playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the screen
                    // goes away.
                    editor.commit();
                }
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

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on every pause so setupTrackList can restore it.
        savePosition();

        retaining = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds to the audio service once, registers the three local receivers, then refreshes the
        // controls from the service.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to LocalService
        if (!serviceBound && !bindRequested) {
            // Set before binding so a second onStart before the connection arrives does not bind
            // again.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.START",
                    null, this, AudioService.class);
            // The player type extra tells the service which player started it.
            intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (stateReceiver == null) {
            // The action list must match the actions AudioServiceReceiver compares against.
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                localBroadcastManager.registerReceiver(stateReceiver, filter);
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
            // The action list must match the actions PlaylistManagerReceiver compares against.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app295281.Radio40965.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio40965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio40965.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio40965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio40965.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving it, which
        // avoids two saves of the same file.
        if (this.playlistExpandable &&
                !Radio40965_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when bound; both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Each receiver is unregistered and nulled so onStart registers a fresh one.
        if (stateReceiver != null) {
            localBroadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views forces a fresh lookup and a title refresh after restart.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Cancels the running lookup so its callback cannot show a dialog on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it again.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        // This screen's layout, holding the controls stub, list and ad container.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load refills the content ad container.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: EXPANDED triggers a new expand, SAVED a load with a one
        // day max age, and any other status nothing.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio40965_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L); // 1 day max age
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Permissions

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // The request code is the sound type from setAsAudio: 1 and 2 are passed on as is and 3
        // becomes 4, matching setAsAudio's own mapping; for example a granted alarm request, code
        // 3, calls applyAsAudio(index, 4).
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAsAudio(pendingIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAsAudio(pendingIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAsAudio(pendingIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after any result, granted or denied.
        pendingType = -1;
        pendingIndex = -1;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // User interface event handlers

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service first, then asks it to play the
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio40965");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist the command goes to the service; otherwise
                // only the local cursor moves and the rows are redrawn.
                if (isPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffled play.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The toggle starts from the playlist's repeat mode, or OFF without a playlist.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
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
            return;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Custom methods

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio40965_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        // -1 means no swatch color, so the controls bar keeps its current background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(toolbarTextColor);
    }

    private void applyColors(int toolbarTextColor) {
        // With -1 the theme's toolbar text color is used; if the theme attribute does not resolve,
        // textColor keeps its previous value.
        if (toolbarTextColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, theme));
                textColor = toolbarTextColor;
            }
        } else {
            textColor = toolbarTextColor;
        }
        // highlightColor starts as the text color and becomes the theme's tint color when the
        // theme resolves.
        highlightColor = textColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            highlightColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, theme), textColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN so only their shape takes the text
        // color.
        ImageView images = (ImageView) findViewById(R.id.play);
        if (images != null) {
            images.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        images = (ImageView) findViewById(R.id.pause);
        if (images != null) {
            images.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(textColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(textColor);
        }

        images = (ImageView) findViewById(R.id.stop);
        if (images != null) {
            images.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker with the fixed key "material".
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
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Dialogs

    /**
     * Handles multiple dialogs for this activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog inflates a new view on each creation; its button and its cancel both
        // clear showingTrackInfo so the state is not restored after recreation.
        switch (id) {
            case DISPLAY_INFORMATION_DIALOG:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                };
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, clickListener).
                        setOnCancelListener(cancelListener);
                android.support.v7.app.AlertDialog dialog = builder.create();
                return dialog;
            case GETTING_TRACK_INFO_DIALOG:
                // The progress dialog spins without a value; cancelling it stops the lookup and
                // removes the dialog so the next request builds a fresh one.
                ProgressDialog localProgressDialog = new ProgressDialog(this);
                localProgressDialog.setMessage(getString(R.string.getting_track_info));
                localProgressDialog.setIndeterminate(true);
                localProgressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            }
                        });
                return localProgressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DISPLAY_INFORMATION_DIALOG) {
            // Each optional row is a heading, a line and a text view, shown only when its field is
            // non-empty; a missing title shows the track_has_no_title text instead.
            if (showingTrackInfo && trackInfoView != null) {

                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        text.setText(trackTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView;
                View lineView;

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out; scrolling earlier could be cut short by the old content
                            // height.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Preparing the progress dialog starts the lookup: live streams use StreamInfoTask
            // unless the URI equals lastBadHtml, asset items read metadata from the asset file,
            // and other items use RemoteInfoTask.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.PlayerListener callback = new Radio40965_TrackInfoPlayerListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    // A URI already marked bad skips the network and shows the dialog with empty
                    // stream info.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                trackInfoItem = item;
                MetadataCallback callback = new Radio40965_TrackInfoMetadataCallback(this, item);
                if (item.isAsset()) {
                    MetadataTask task = new MetadataTask(callback);
                    trackInfoTask = task;
                    try {
                        // Assets are stored under the playlist folder, if there is one.
                        String filename = item.uri;
                        // Without a playlist yet, the asset is looked up without a folder.
                        String subfolder = playlist != null ? playlist.folder : null;
                        if (subfolder != null && !"".equals(subfolder)) {
                            // For example, folder "music" and URI "a.mp3" open the asset
                            // "music/a.mp3"; a null or empty folder uses the URI alone.
                            filename = subfolder + "/" + filename;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        task.execute(afd);
                    } catch (IOException e) {
                        // When the asset cannot be opened, the lookup state is cleared and an
                        // error runnable is posted to the UI thread.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio40965_TrackInfoErrorRunnable(this, item));
                        }
                    }
                    return;
                }
                RemoteInfoTask task = new RemoteInfoTask(callback);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
            // With no item to look up, the progress dialog is dismissed and the failure shown.
            if (handler != null) {
                handler.post(new Radio40965_TrackInfoToastRunnable(this));
            }
            // Logged when the progress dialog was prepared without an item to look up.
            Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Menu event handlers

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id so onContextItemSelected can recover it,
        // and the group id selects the action; the ringtone entry also needs a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, so no play request or analytics event is sent.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio40965");
    }

    private static String getEventName() {
        // Always returns "radio_event".
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every handled group that breaks still reaches the final return true; only unknown groups
        // or an id of -1 go to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneAllowed) {
                        // Sound types first need write-settings access; requestWriteSettings leads
                        // to the settings screen and onActivityResult, then setAsAudio asks for
                        // storage permission.
                        if (canWriteSettings()) {
                            setAsAudio(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsAudio(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsAudio(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                        return true;
                    }
                    break;
                case 4: {
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        // A missing playlist or item shows an error toast and sends nothing.
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String text = getNowPlayingText(trackItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppResources.getAppName(this, appIndex));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // Storing the item before showDialog lets onPrepareDialog pick it up
                            // and start the lookup.
                            trackInfoItem = trackItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        // Only remote, non-live items can be downloaded and then played.
                        if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                            // Two request codes from IdGenerator keep the play and load
                            // PendingIntents distinct, since equal intents with the same request
                            // code would share one PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist parcelablePlaylist = playlist;
                            String title = trackItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                            if (parcelablePlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID",
                                        parcelablePlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio40965_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", title);
                            }
                            // The load intent lets whoever fires the play request reload this
                            // playlist from its file first.
                            Intent loadIntent = Radio40965_PlaylistManager.createLoadIntent(
                                    this, "Radio40965_playlist.json");
                            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pi == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly; otherwise the download
                            // starts through an intent carrying the autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri, false, true, pi);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", pi);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio40965");
                            return true;
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                            // Downloads without playing, either directly or through an intent with
                            // autoplay off.
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs a bound cache service; otherwise the selection is only
                    // consumed.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                            return true;
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio40965");
                    return true;
                }
                case 16: {
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean removed = false;
                        // Clearing the current track resets the service and zeroes its cached
                        // progress; for other rows only the progress is zeroed, and only with a
                        // bound cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            removed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                            removed = true;
                        }
                        if (removed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // Deletes the cached copy directly when bound, else through a delete
                            // intent to the cache service.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(trackItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Custom routines

    private String getNowPlayingText(AudioItem item) {
        // Builds the share text: title, then album, artist and year in parentheses joined by ", ",
        // then a shareable URI; for example "Song", album "A", year "1999" gives "Song (A, 1999)".
        // Without a title the URI is used, and the result is always wrapped in listening_to.
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTimeText(String text) {
        // The time view is found lazily, so this works before and after the controls are inflated.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    private boolean isPlaylistActive() {
        // True only when the service is known and holds a playlist equal to this one by
        // isSamePlaylist.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is written to both the local and the service playlist so they agree, then
        // stored under PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service applies the repeat mode itself; the local copy and the REPEAT_MODE
            // preference follow.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void refreshPlaybackState() {
        // Does nothing unless this playlist is the service's; the title is only refreshed when
        // titleView is null, which happens after onStop or playTrack.
        if (audioService != null && isPlaylistActive()) {
            // Set the title and elapsed time
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                // The first progress update is delayed by a second; progressUpdater keeps
                // re-posting itself while playing.
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            // Set the play button visibility
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Pause shows only when playing this playlist; otherwise play shows, so exactly one of the
        // two is visible when both exist.
        boolean play = (playing && isPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(play ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
        }
    }

    private void setTitleText(String text) {
        // The text is stored even when the view is missing, so it can be saved and restored.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private String getSoundTypeName(int type) {
        int stringResId;
        // Accepts the applyAsAudio types 1, 2 and 4; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case 1:
                stringResId = R.string.ringtone;
                break;
            case 2:
                stringResId = R.string.notification_sound;
                break;
            case 4:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResId);
    }

    /** Checks if there is any permission to write global settings. */
    private boolean canWriteSettings() {
        // From Android M on, writing system settings needs a separate grant; earlier versions
        // always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the settings screen from requestWriteSettings; the grant is checked
        // again instead of relying on resultCode, and on success the pending request moves on to
        // setAsAudio.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setAsAudio(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Can the user make phone calls? This checks from the perspective of the system whether
     * or not the phone is usable.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Sets the specified track to the function of the audio stream.
     * @param trackIndex the track index
     * @param type the audio stream function
     *          (ringtone, notification sound, or alarm).
     */
    private void applyAsAudio(int trackIndex, int type) {
        // Needs mounted external storage, a valid index, and an item that is not a live stream;
        // ringtones also need a phone, and the work is handed to SetRingtoneService with the item,
        // folder and type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhone() || type != 1) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Prompts the user for permission to write external storage, if needed, and
     * sets the track to that function if the permission is granted.
     */
    private void setAsAudio(int type, int trackIndex) {
        // The request code is the requested type, so the pending values are kept here.
        pendingType = type;
        pendingIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other value means storage access still
        // has to be requested.
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permission != 0) {
            // When the system advises a rationale, a confirm dialog comes first; OK requests the
            // permission with pendingType as the request code, and cancel or dismiss clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio40965.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                // The sound type is the request code, so onRequestPermissionsResult can map it
                // back to a type.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // Permission already granted: menu type 3 becomes applyAsAudio type 4, the same
            // mapping used after a granted request.
            switch (type) {
                case 1:
                    applyAsAudio(trackIndex, 1);
                    break;
                case 2:
                    applyAsAudio(trackIndex, 2);
                    break;
                case 3:
                    applyAsAudio(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /*
     * Prompts the user for permission to write global system settings.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        // Remembered so onActivityResult can continue once the user returns from the settings
        // screen.
        pendingType = type;
        pendingIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings screen for this app
                                // directly.
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * The same click listener serves both buttons, telling them apart by the which argument; a
     * dismissal goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void setupTrackList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later given each new playlist, so list setup stays in
        // place across reloads.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter =
                    new AudioListAdapter(this, this,
                            this, playlist, R.layout.audio_list_row_radio40965);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            // Scrolls to the row saved by savePosition, or row 0 when none was saved.
            int index = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Autoplay only starts when the service is stopped, or paused on another playlist, so it
        // never interrupts current playback; autoPlayFirst stays set when neither request applies.
        if (this.playlist != null && this.audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceUsingOurs = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldContinue = (audioService.isStopped() ||
                        (audioService.isPaused() && serviceUsingOurs == false));
                if (shouldContinue) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean serviceUsingOurs = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldContinue = (audioService.isStopped() ||
                        (audioService.isPaused() && serviceUsingOurs == false));
                if (shouldContinue) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The local playlist is used first, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the local index, then sends a play request only when the adapter has an item at that
     * index and the service is known; titleView is cleared so the next refresh sets the title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
            startService(playIntent);
            titleView = null;
            // If the service is not bound yet, the play intent doubles as the bind intent, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    /**
     * Seeds the manager with a named playlist carrying the current modes but no tracks added here,
     * then sends the resource array ids and file name for it to fill and save; the result arrives
     * as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio40965.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio40965_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio40965/radio_playlist_295281_130378_40965";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // Set the owner name, to prevent playlist IDs from being the same across
        // all apps, audio and video.
        builder.ownerClassName = this.getClass().getName();

        Radio40965_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio40965_track_files);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio40965_track_titles);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio40965_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio40965_track_types);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME",
                "Radio40965_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the expanded or error broadcast arrives.
        startRefreshSpinner();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio40965.PlaylistManager.action.SAVE",
                null, this, Radio40965_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio40965_playlist.json");
        // The manager saves its static current playlist, so it is set before the service is
        // started.
        Radio40965_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track and
     * player state when the service is already playing an equivalent playlist.
     */
    private void optimizeAdvance(Playlist newPlaylist) {
        // When the service has a playlist that differs from the field but is the same list as
        // newPlaylist, the service's current track is located in it, by index if it still matches,
        // otherwise by item and then URI; a playlist for another list returns early.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, service index 2 still holding its current item keeps 2; an
                    // index of -1 with the current item at row 5 of the new list gives 5; an
                    // invalid result leaves the new index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                // The new playlist takes over the service's player state before being handed to
                // the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio40965.PlaylistManager.action.LOAD",
                null, this,
                Radio40965_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio40965_playlist.json");
        // The max age lets the manager decide whether the stored file is fresh enough to load.
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private boolean isCacheFileAvailable(String filename) {
        // False without a bound cache service or with an empty name; otherwise checks that the
        // cached file exists at the service's path.
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCachePath(filename)).exists();
    }

    /**
     * Clears the lookup state at once and posts the dialog work to the UI thread, since lookup
     * callbacks may run elsewhere.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                            String separator = System.getProperty("line.separator");
                            // Compared by identity with the shared empty instance; real stream
                            // info adds its description to the title and builds the status lines
                            // from its listener counts and bitrate.
                            if (info != null && info != StreamInfo.empty()) {
                                if (info.getDescription().length() > 0) {
                                    trackTitle = item.title + separator + separator + info.getDescription();
                                } else {
                                    trackTitle = item.title;
                                }
                                trackShoutcast = getString(info.status != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline)
                                        + separator
                                        + getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners)
                                        + separator
                                        + getString(R.string.metadata_peak_listeners,
                                                info.peakListeners)
                                        + separator
                                        + getString(R.string.metadata_max_listeners,
                                                info.maxListeners)
                                        + separator
                                        + getString(R.string.metadata_bitrate,
                                                info.bitrate);
                            } else {
                                trackTitle = item.title;
                                trackShoutcast = "";
                            }
                            // Artist, album and year are blanked so their rows are hidden; the
                            // description comes from the playlist item.
                            trackArtist = "";
                            trackAlbum = "";
                            trackYear = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DISPLAY_INFORMATION_DIALOG);
                            Analytics.logEvent("Radio", "Show Track Info",
                                    isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                        }
                    });
        }
    }

    private boolean isNewHtml(String url) {
        boolean isNewHtml = false;
        // False for a null URL or one equal to lastBadHtml; any other URL counts as new.
        if (url != null && !url.equals(lastBadHtml)) {
            isNewHtml = true;
        }
        return isNewHtml;
    }

    /**
     * Reconciles the cache service's records with files on disk and with current playback in the
     * background; the radio field must be set before execute, and onPostExecute redraws the list
     * when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio40965 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = radio.playlist;
            boolean needNotifyDatasetChanged = false;
            if (playlist != null && radio.cacheService != null) {
                boolean storageAvailable = NetworkUtils.isCacheAvailable();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean usingOurPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used so no row
                    // counts as playing.
                    AudioItem playingItem = usingOurPlaylist
                            ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = radio.playlist.size();
                    for (int i = 0; i < numItems && !this.isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean audioItemPlaying = item.isSameAs(playingItem);
                            if (radio.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
                                // A record flagged cached whose file is gone, or whose storage is
                                // unavailable, loses the flag.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && radio.isCacheFileAvailable(cacheItem.fileName))) {
                                        radio.cacheService.setCached(uri, false);
                                        needNotifyDatasetChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && radio.isCacheFileAvailable(cacheItem.fileName)) {
                                        radio.cacheService.setCached(uri, true);
                                    } else {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needNotifyDatasetChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when downloads are allowed, but
                                // only for remote non-live items.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        radio.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!usingOurPlaylist || !audioItemPlaying)) {
                                    radio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needNotifyDatasetChanged = true;
                                }
                            }
                            // The playing row gets STREAMING, PLAYING or PAUSED from the service;
                            // any other state skips the change flag.
                            if (usingOurPlaylist && audioItemPlaying) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                needNotifyDatasetChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; rows whose records already
                    // match their files are skipped.
                    int numItems = radio.playlist.size();
                    for (int i = 0; i < numItems && !this.isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && radio.isCacheFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && radio.isCacheFileAvailable(cacheItem.fileName)) {
                                        radio.cacheService.setCached(uri, true);
                                    } else {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needNotifyDatasetChanged = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }
            return new Boolean(needNotifyDatasetChanged);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean needNotify = (Boolean) obj;
            // A cancelled task or a missing list skips the redraw.
            if (!this.isCancelled() && needNotify && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
