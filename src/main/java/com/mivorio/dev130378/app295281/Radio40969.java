/*
 * Runs a radio station list screen: it shows a playlist in a RecyclerView, drives playback through
 * a bound AudioService, and keeps the play, pause, stop, title and elapsed-time controls in step
 * with the service's local broadcasts. The playlist is either built at once from four parallel
 * resource arrays or, when those arrays describe an expandable list, requested from
 * Radio40969_PlaylistManager, which answers with broadcasts and hands the result back through its
 * static getLastPlaylist. onStart binds the service and registers three receivers; onStop saves
 * the expandable playlist, unbinds and unregisters, so the two must stay paired. Context-menu
 * choices open the track info dialogs, share text, set ringtones behind a two-step permission
 * flow, or issue cache commands.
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

public class Radio40969 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Keys for the activity's private preferences written by saveListPosition; K_LIST_INDEX is
     * read back by refreshPlaylistView to scroll the list to the first fully visible row saved at
     * the last pause.
     */
    private static final String K_LIST_INDEX = "listIndex";
    private static final String K_PLAYER_STATE = "playerState";
    private static final String K_CURRENT_TRACK = "currentTrack";

    /**
     * PLAYLIST_SOURCE_RES names both playlists built here, the resource playlist in onCreate and
     * the empty placeholder in reloadPlaylist; PLAYLIST_SOURCE_FILENAME is the file the playlist
     * manager loads, saves and expands into.
     */
    private static final String PLAYLIST_SOURCE_RES = "Radio40969/radio_playlist_295281_130378_40969";
    private static final String PLAYLIST_SOURCE_FILENAME = "Radio40969_playlist.json";
    /**
     * Reported as the analytics activity type and lowercased into the event name, so getEventName
     * yields "radio_event".
     */
    private static final String PLAYER_TYPE = "Radio";

    private static boolean defaultEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it about the "material" parent on each call.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;

    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on: with these values the ringtone, notification and alarm
     * entries are left out and sharing is offered. shareMenuVisible keeps the toolbar share action
     * pinned, and removes it from the menu when false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Starts as STREAM and is replaced in every onStart by the value stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily by showToast and reused, so a quick second mode change replaces
     * the text of the visible toast instead of queuing another one.
     */
    private Toast toast = null;
    private int themeColor = -536870913;
    private String statusText;

    /**
     * Hold a ringtone request while the user is away in a permission dialog or the system settings
     * screen; -1 in either means nothing is pending. permissionRequestCode is one of the
     * MEDIA_PERMISSIONS_FOR_* codes, and permissionRingtoneType, despite its name, carries the
     * playlist index of the chosen track. The dialog, settings and permission-result paths reset
     * both to -1 when they finish.
     */
    private int permissionRequestCode = -1;
    private int permissionRingtoneType = -1;

    private int toolbarAccentColor = -536870913;

    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; the track info callbacks use it to touch dialogs and fields from the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTypeForAnalytics() {
        return PLAYER_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio40969_activity_title);
    }

    private static String getEventName() {
        return PLAYER_TYPE.toLowerCase() + "_event";
    }

    /**
     * State of the track info dialogs, written to the saved instance state so a rotation shows the
     * same values. The trackInfo* strings feed onPrepareDialog for dialog 2, and trackInfoScrollY
     * is the description scroll offset to restore. pendingTrackInfoItem is the item whose info is
     * being fetched while progress dialog 3 is up, and trackInfoTask the running fetch that dialog
     * 3's cancel listener and onDestroy cancel. lastBadHtml is a stream URI for which
     * isNewTrackInfoHtml returns false, so no stream info request is made for it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe an expandable playlist; it makes onCreate and
     * onRestart go through the playlist manager and onStop save the playlist, and it is restored
     * from the saved state.
     */
    private boolean playlistExpandable;

    /**
     * When set, the next service connection or playlist refresh plays track 0; onCreate clears it
     * and each consumer resets it after use. retainingConfig is true between
     * onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean playFirstOnResume;
    private boolean retainingConfig;

    /**
     * refreshMenuItem is non-null only while the options menu holds the refresh action.
     * refreshInProgress remembers a refresh animation asked for before that item existed, and
     * needRefreshAction decides whether onCreateOptionsMenu keeps the item at all; both survive
     * recreation through the saved state.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean needRefreshAction;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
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

    /**
     * Builds the controls and list, restores saved fields, then obtains the playlist in one of
     * three ways described below; playback itself waits for the service connection made in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio40969_activity_title);

        // The radio controls layout replaces the stub; with NO_ID as inflated id, the inflated
        // root keeps the id from its own layout. If inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and wired to onClick; a missing view is skipped so a
        // layout without that button still works.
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

        // Row changes do not resize the RecyclerView, so it can skip a full layout pass on adapter
        // updates.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks a color not yet read; the accent color is later passed to
        // AppResources.getAppName when the share text falls back to the app name.
        if (defaultColor == -1) {
            defaultColor = AppResources.getAccentColor(this);
        }

        // Kept apart from the field so a restored, still-pending info fetch counts as showing info
        // when choosing the playlist max age, without setting showingTrackInfo itself.
        boolean savedShowingTrackInfo;

        //
        // Restore instance state
        //

        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last status text is pushed into the title view straight away, so the screen
            // shows it before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            savedShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the AutoPlayTrack extra; on recreation the intent is the same
        // one, and skipping it keeps a rotation from starting the track again. -1 means no auto
        // play; the value is consumed once by onServiceConnected or refreshPlaylistView.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnResume = false;

        // While the manager is not loading, an expandable list is requested from it and a plain
        // list is built here. While it is loading, its broadcast will deliver the list, so only
        // the flags are set and the refresh animation resumed if it is expanding.
        if (!Radio40969_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio40969_track_types, R.array.Radio40969_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                boolean doReload = ((!showingTrackInfo) && (!savedShowingTrackInfo));
                // Example: a fresh start with no info dialog passes 60*60*24*1000 = 86,400,000 ms,
                // one day; if an info dialog was showing or being fetched before recreation, 0 is
                // passed instead.
                long maxAge = doReload ? 60L * 60L * 24L * 1000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // The four arrays are read as parallel lists of files, titles, descriptions and
                // types. Shuffle comes from getPlaylistMode, which in a new instance has neither
                // playlist nor service yet and so falls back to SEQUENTIAL; repeat starts off.
                Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
                plb.name = PLAYLIST_SOURCE_RES;
                Playlist.PlaylistBuilder resourceBuilder = plb.fromResources(this,
                        R.array.Radio40969_track_files,
                        R.array.Radio40969_track_titles,
                        R.array.Radio40969_track_descriptions,
                        R.array.Radio40969_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // On recreation these flags were already restored from the bundle, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio40969_track_types, R.array.Radio40969_track_files);
            }

            if (Radio40969_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        // The current rotation is recorded; it stays -1 when no default display is available.
        java.lang.Object windowService = getSystemService(WINDOW_SERVICE);
        WindowManager windowManager = (WindowManager) windowService;
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text color of the toolbar theme instead of a palette
        // color.
        applyThemeColors(-1);
    }

    private int displayRotation = -1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its share icon; when sharing is hidden it
        // is removed outright.
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. Holding it lets
        // startRefreshAnimation and stopRefreshAnimation expand or collapse its action view, and a
        // refresh requested before the menu existed starts animating now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Return from the system write-settings screen opened by requestWriteSettingsPermission. If
     * the permission was granted and a request is pending, the flow continues with the storage
     * permission check; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_RINGTONE_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRingtoneType != -1) {
                    setRingtoneIfPermitted(permissionRequestCode, permissionRingtoneType);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Track index to play once the service and playlist are ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    private int defaultColor = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Refreshes the seek bar and elapsed time once a second. It re-posts itself only while the
     * service reports playing, so it stops by itself after pause or stop. A position of -1 means
     * the service has none: the time shows 0:00 and setProgress(-1) is clamped by ProgressBar to
     * its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
                else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The pause button is shown and play hidden only when the service is playing this activity's
     * playlist; while another playlist plays, the play button is shown.
     */
    private void updatePlayPauseVisibility(boolean value) {
        boolean isPlaying = value;
        if (isPlaying) {
            isPlaying = isPlayingThisPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * State the next blinker tick applies; starting false, the first tick hides the time text and
     * the next shows it again.
     */
    private boolean blinkVisible = false;
    // Toggles the visibility of the elapsed time text on each tick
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
     * This stops the blinker and forces the time text visible, so it never stays hidden after a
     * blink phase.
     */
    private void restoreTimeView() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blinking the elapsed time marks a paused track; restoreTimeView ends it on Preparing,
     * Playing or Stopped.
     */
    private void pauseTimeView() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Clears the seek bar and shows 0:00, looking up the seek bar again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Does nothing unless the service plays this playlist. The title is rewritten only when
     * trackTitleView is null, which playTrack and onStop arrange by clearing it. While playing,
     * progressUpdater is scheduled one second ahead and then keeps itself going.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String text = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(text);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * On connection the service is taken from the binder, the controls refreshed, and the two
     * playlists reconciled: an empty service receives this playlist, and a service holding the
     * same playlist lends its own instance, with its current track and state, to this activity and
     * the adapter. A different playlist in the service is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            // A track that was paused before the screen opened starts the time text blinking at
            // once.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                pauseTimeView();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use audioService's copy to get track number, position, etc.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A requested track wins over playFirstOnResume; both are cleared so a later
                // reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnResume = false;
                }
                else if (playFirstOnResume) {
                    playTrack(0);
                    playFirstOnResume = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Switches the cache service to the shared cache file and then merges in this screen's own
     * file. On disconnect the flag and statusUpdater are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio40969_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            statusUpdater = null;
        }
    };

    /**
     * Binding is requested only when neither bound nor already requested, so a repeated onStart
     * before the connection arrives does not bind twice. Each receiver is created and registered
     * only when its field is null, matching onStop, which unregisters and nulls them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.Radio40969.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio40969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio40969.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio40969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio40969.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService is kept across onStop and cleared only in onDestroy, so after a restart
        // this can refresh the controls before the new connection arrives; on a first start it
        // does nothing.
        updateNowPlaying();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause so refreshPlaylistView can restore it after a
     * restart or a playlist reload.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds and clears both bind flags so the next onStart binds again. The cached views are
     * dropped so the setters look them up afresh, and the refresh animation is stopped, which also
     * clears refreshInProgress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio40969_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, for example with an empty list
            // or a row taller than the list; 0 is stored then.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt(K_LIST_INDEX, position);

                    if (playlist != null) {
                        editor.putString(K_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(K_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keys must match the reads in onCreate. The info scroll offset is read from the live dialog
     * only while it is showing; otherwise nothing is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist. Previous and next go to the service when it plays this playlist;
     * otherwise they only move the local selection and redraw the list, or show a toast when there
     * is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio40969");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE starting from getPlaylistMode,
                // and the new mode is announced by toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The cycle is OFF -> ONE_TRACK -> ALL_TRACKS -> OFF, starting from the playlist's
                // mode, or OFF without a playlist.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * False when there is no service or no playlist. Otherwise the result depends on
     * Playlist.isSamePlaylist against the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The manager service reads the named file; it answers with a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver turns into a refresh or an
     * expansion.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio40969.PlaylistManager.action.LOAD", null, this, Radio40969_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_SOURCE_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through the static
     * setLastPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio40969.PlaylistManager.action.SAVE", null, this, Radio40969_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_SOURCE_FILENAME);
        Radio40969_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * A playlist with name, source, modes and owner but no tracks is staged as the last playlist;
     * the manager fills it from the four resource arrays and saves it afterwards. The answer is
     * PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and both stop the animation started here.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio40969.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio40969_PlaylistManager.class);
        Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
        plb.name = PLAYLIST_SOURCE_RES;
        plb.source = Playlist.PlaylistSource.AUTOMATIC;
        plb.shuffleMode = getPlaylistMode();
        plb.repeatMode = Playlist.RepeatMode.OFF;
        plb.ownerClassName = getClass().getName();
        Radio40969_PlaylistManager.setLastPlaylist(plb.build());
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40969_track_files);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40969_track_titles);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40969_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40969_track_types);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_SOURCE_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * If the menu item does not exist yet, refreshInProgress stays true and onCreateOptionsMenu
     * calls this again once the item is there. Example: onCreate during an expansion calls this
     * before the menu is built; later onCreateOptionsMenu finds the flag set, calls again, the
     * item expands and the flag is cleared.
     */
    private void startRefreshAnimation() {
        refreshInProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * The first call creates the adapter; later calls give the existing adapter the new playlist.
     * It then scrolls to the saved row and, with a service available, consumes autoPlayTrack or
     * playFirstOnResume.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio40969));
        }
        else {
            // update the data values in the adapter from the new list, and refresh the views
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt(K_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start the requested track, or the first one, when the service is available
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean servicePlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A track is started when the service reports active, or when it is paused on
                // another playlist. Example: autoPlayTrack = 2 with the service paused on this
                // same playlist plays nothing, yet autoPlayTrack is still cleared.
                if (audioService.isActive() || (audioService.isPaused() && !servicePlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a requested track and without playFirstOnResume there is nothing to
                // start.
                if (!playFirstOnResume) {
                    return;
                }
                boolean servicePlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !servicePlayingThisPlaylist)) {
                    playTrack(0);
                }
            }
            playFirstOnResume = false;
        }
    }

    /**
     * Coming back from the background, an expandable playlist is brought up to date by its saved
     * status: EXPANDED triggers a new expansion, SAVED a load with a one-day max age of 86,400,000
     * ms; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio40969_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeInMilliSecs = 60L * 60L * 24L * 1000L;
                loadPlaylist(maxAgeInMilliSecs);
            }
        }
    }

    /**
     * The group id selects the action and the item id carries the track index, which
     * onContextItemSelected reads back. Out-of-range indexes get no entries at all; the track info
     * entry needs a non-null item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        // An item id of -1 carries no track index and goes to the base class.
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Track info: the item is stored as pending and progress dialog 3 is shown;
        // onPrepareDialog(3) then starts the fetch.
        int groupId = menuItem.getGroupId();
        if (groupId == 6) { // track info
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingTrackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        AudioItem item;

        // Groups 1 to 3 first make sure settings can be written, then check storage permission
        // before setting a ringtone, notification or alarm sound. Most branches return directly;
        // only a started cache-and-play and the play groups break out to log the play event below.
        switch (groupId) {
            case 1 :
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneIfPermitted(MEDIA_PERMISSIONS_FOR_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission(MEDIA_PERMISSIONS_FOR_RINGTONE, index);
                    }
                }
                return true;
            case 2 :
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneIfPermitted(MEDIA_PERMISSIONS_FOR_NOTIFICATION, index);
                    }
                    else {
                        requestWriteSettingsPermission(MEDIA_PERMISSIONS_FOR_NOTIFICATION, index);
                    }
                }
                return true;
            case 3 :
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneIfPermitted(MEDIA_PERMISSIONS_FOR_ALARM, index);
                    }
                    else {
                        requestWriteSettingsPermission(MEDIA_PERMISSIONS_FOR_ALARM, index);
                    }
                }
                return true;
            case 4 :
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            // buildNowPlayingText gives the title with its details and, for remote
                            // items, the URI.
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppResources.getAppName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // The play request is wrapped in a PendingIntent and given to the cache service,
            // together with a second PendingIntent that reloads the playlist file. Each
            // PendingIntent gets a fresh request code from IdGenerator, so it stays distinct
            // instead of matching an earlier one built from an equal intent.
            case 11 : // cache and play
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int streamRequestId = IdGenerator.next();

                        Playlist activePlaylist = playlist;

                        String audio_item_title = item.title;
                        Intent serviceIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                        if (activePlaylist != null) {
                            serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", activePlaylist.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX", Radio40969_PlaylistManager.getActionPrefix());
                        if (audio_item_title != null && !audio_item_title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", audio_item_title);
                        }
                        Intent loadPlaylistIntent = Radio40969_PlaylistManager.createLoadIntent(this, PLAYLIST_SOURCE_FILENAME);
                        serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent play = PendingIntent.getService(this, streamRequestId, serviceIntent, 0);

                        // Without a bound cache service the same download and autoplay request is
                        // sent as a DOWNLOAD intent to the cache service.
                        if (play != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, play);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", play);
                                startService(intent);
                            }
                            break;
                        }
                        // Reached when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            // Plain download without autoplay; live streams and non-downloadable items are
            // ignored.
            case 12 : // download
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item.uri);
                        intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case 13 : // Cancel Caching
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;

            case 14 : // play track
            case 15 :
                playTrack(index);
                break;

            // Pause and stop act only on the track the service is currently playing from this
            // playlist; for any other row they do nothing.
            case 16 : // pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17 : // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // On the current track the player is reset and the cached progress zeroed; on another
            // row only its cached progress is zeroed, which needs the cache service. The list is
            // redrawn when either happened.
            case 18 : // rewind
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached file directly through the bound service, or else by a DELETE
            // intent to the cache service.
            case 19 : // Delete Cached File
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            default :
                return super.onContextItemSelected(menuItem);
        }

        // Reached only through a break: a started cache-and-play or a play from groups 14 and 15.
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio40969");
        return true;
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as NO_POSITION from the adapter, is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio40969");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Items that leave handled false are passed to the base class as well, including the shuffle
     * entries after they have been applied here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        switch (id) {
            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Share text is built from the service's now-playing text when it has a track,
                // else from the playlist's current item, else from the app name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    // Example: now-playing text "Evening Show" for a remote item gives the
                    // listening_to string for "Evening Show", then a space and the item's URI. The
                    // no_track placeholder is not treated as a title.
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem ai = playlist.getCurrentItem();
                    text = buildNowPlayingText(ai);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppResources.getAppName(this, defaultColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                saveListPosition();
                reloadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio40969");
                Analytics.logEvent("Radio", "Refresh", null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            default:
                handled = false;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }
        else {
            return true;
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo* fields; dialog 3 starts the fetch for
     * pendingTrackInfoItem. When a managed dialog is restored after recreation this runs again,
     * which is why the pending item and field values are kept in the saved state.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2 :
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    {
                        // Each of the five sections shows its heading, separator and text only
                        // when the value is non-empty; otherwise all three are GONE so an empty
                        // field takes no space. The same pattern repeats for album, year,
                        // shoutcast and description.
                        View label1 = trackInfoView.findViewById(R.id.artist_heading);
                        View separator1 = trackInfoView.findViewById(R.id.artist_line);
                        TextView field1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (label1 != null) {
                                label1.setVisibility(View.VISIBLE);
                            }
                            if (separator1 != null) {
                                separator1.setVisibility(View.VISIBLE);
                            }
                            if (field1 != null) {
                                field1.setText(trackInfoArtist);
                                field1.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (label1 != null) {
                                label1.setVisibility(View.GONE);
                            }
                            if (separator1 != null) {
                                separator1.setVisibility(View.GONE);
                            }
                            if (field1 != null) {
                                field1.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View label1 = trackInfoView.findViewById(R.id.album_heading);
                        View separator1 = trackInfoView.findViewById(R.id.album_line);
                        TextView field1 = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (label1 != null) {
                                label1.setVisibility(View.VISIBLE);
                            }
                            if (separator1 != null) {
                                separator1.setVisibility(View.VISIBLE);
                            }
                            if (field1 != null) {
                                field1.setText(trackInfoAlbum);
                                field1.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (label1 != null) {
                                label1.setVisibility(View.GONE);
                            }
                            if (separator1 != null) {
                                separator1.setVisibility(View.GONE);
                            }
                            if (field1 != null) {
                                field1.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View label1 = trackInfoView.findViewById(R.id.year_heading);
                        View separator1 = trackInfoView.findViewById(R.id.year_line);
                        TextView field1 = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (label1 != null) {
                                label1.setVisibility(View.VISIBLE);
                            }
                            if (separator1 != null) {
                                separator1.setVisibility(View.VISIBLE);
                            }
                            if (field1 != null) {
                                field1.setText(trackInfoYear);
                                field1.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (label1 != null) {
                                label1.setVisibility(View.GONE);
                            }
                            if (separator1 != null) {
                                separator1.setVisibility(View.GONE);
                            }
                            if (field1 != null) {
                                field1.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View label1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View separator1 = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView field1 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (label1 != null) {
                                label1.setVisibility(View.VISIBLE);
                            }
                            if (separator1 != null) {
                                separator1.setVisibility(View.VISIBLE);
                            }
                            if (field1 != null) {
                                field1.setText(trackInfoShoutcast);
                                field1.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (label1 != null) {
                                label1.setVisibility(View.GONE);
                            }
                            if (separator1 != null) {
                                separator1.setVisibility(View.GONE);
                            }
                            if (field1 != null) {
                                field1.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View label1 = trackInfoView.findViewById(R.id.description_heading);
                        View separator1 = trackInfoView.findViewById(R.id.description_line);
                        TextView field1 = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (label1 != null) {
                                label1.setVisibility(View.VISIBLE);
                            }
                            if (separator1 != null) {
                                separator1.setVisibility(View.VISIBLE);
                            }
                            if (field1 != null) {
                                field1.setText(trackInfoDescription);
                                field1.setVisibility(View.VISIBLE);

                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                // Restore the saved scroll position once the view has been laid out
                                if (scroll != null) {
                                    // Posting defers the scroll until the new description text has
                                    // been laid out, so the saved offset is applied to the full
                                    // content.
                                    scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (label1 != null) {
                                label1.setVisibility(View.GONE);
                            }
                            if (separator1 != null) {
                                separator1.setVisibility(View.GONE);
                            }
                            if (field1 != null) {
                                field1.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3 :
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // Live streams: a URI that differs from lastBadHtml gets a StreamInfoTask
                    // whose listener reports back; otherwise empty stream info is shown at once
                    // without a request.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewTrackInfoHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            StreamInfoTask.PlayerListener listener = new Radio40969_TrackInfoPlayerListener(this, audioItem);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                        else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                        return;
                    }

                    pendingTrackInfoItem = audioItem;

                    // Both callbacks clear the task and pending item, then, unless the activity is
                    // finishing, post to the UI thread. There they remove progress dialog 3 so it
                    // is rebuilt next time, fill the fields and show dialog 2.
                    MetadataCallback listener = new MetadataCallback() {
                        @Override
                        public void onMetadata(final TrackMetadata metadata) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (!isFinishing() && handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        String description = audioItem.description;
                                        if (description == null) {
                                            description = "";
                                        }

                                        // Metadata values win when non-empty; the title falls back
                                        // to the item's own title and the other fields to empty
                                        // strings.
                                        String trackTitle = (metadata != null && metadata.title != null && metadata.title.length() > 0) ? metadata.title : audioItem.title;

                                        trackInfoTitle = trackTitle;
                                        trackInfoAlbum = (metadata != null && metadata.album != null && metadata.album.length() > 0) ? metadata.album : "";
                                        trackInfoArtist = (metadata != null && metadata.artist != null && metadata.artist.length() > 0) ? metadata.artist : "";
                                        trackInfoYear = (metadata != null && metadata.year != null && metadata.year.length() > 0) ? metadata.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(String message, Throwable error) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (!isFinishing() && handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        String trackTitle = audioItem.title;
                                        if (trackTitle == null || trackTitle.length() == 0) {
                                            trackTitle = getString(R.string.audio_context_menu_title);
                                        }

                                        trackInfoTitle = trackTitle;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset items are opened from the app assets, inside the playlist folder when
                    // one is set. Example: folder "radio" and uri "intro.mp3" open
                    // "radio/intro.mp3".
                    if (audioItem.isAsset()) {
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            // An asset that cannot be opened clears the fetch state and posts
                            // Radio40969_TrackInfoErrorRunnable for the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            final AudioItem item = audioItem;
                            if (handler != null) {
                                handler.post(new Radio40969_TrackInfoErrorRunnable(this, item));
                            }
                        }
                        return;
                    }

                    // Any other item is looked up remotely by its URI.
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(audioItem.uri);
                    return;
                }

                // With no pending item, Radio40969_TrackInfoToastRunnable is posted and the error
                // logged.
                if (handler != null) {
                    handler.post(new Radio40969_TrackInfoToastRunnable(this));
                }

                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                break;
        }
    }

    /**
     * A null URL counts as not new, so a live stream without URI shows empty info.
     */
    private boolean isNewTrackInfoHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Shows stream info: it clears the fetch state, then on the UI thread swaps progress dialog 3
     * for dialog 2 filled from the stream info. The analytics label records whether the URI
     * differs from lastBadHtml.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillStreamTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logEvent("Radio", "Show Track Info", isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Only the title and shoutcast text depend on the stream info; artist, album and year are
     * emptied and the description is taken from the item.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcast;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: title "City FM" with description "News" becomes "City FM", a blank line,
            // then "News"; with an empty description the title stays alone.
            trackInfoTitle = streamInfo.getDescription().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamInfo.getDescription()
                    : item.title;
            // Five lines: online when status is non-zero else offline, current and unique
            // listeners, peak listeners, maximum listeners, and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds "title (details)" from the non-empty parts, appends the URI for remote items, and
     * wraps the result in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Examples with title "T": artist "A", album "B", year "Y" gives "T (A, B, Y)";
                // album and year only give "T (B, Y)"; year only gives "T (Y)". Without a title
                // the URI alone is used, and without either the listening_to string gets an empty
                // argument.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details += year;
                        }
                    }
                    else {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Dialog 2 inflates a fresh info view and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK and cancel both mark the info as no longer showing. Dialog 3 is an
     * indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final ProgressDialog progressDialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) { showingTrackInfo = false; }} )
                        .create();
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * -1 means no main swatch color, and the controls bar keeps its color. The secondary color
     * becomes the tint of the buttons and text.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int secondaryColor) {
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * With -1 the tint comes from the text color of the toolbar theme; if no theme resource is
     * found, themeColor keeps its previous value. toolbarAccentColor is then derived from
     * themeColor by getTintColor on the toolbar theme style. Play, pause, stop, title and time
     * views are tinted with themeColor.
     */
    private void applyThemeColors(int backupColor) {
        if (backupColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                backupColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, resId));
                themeColor = backupColor;
            }
        }
        else {
            themeColor = backupColor;
        }
        toolbarAccentColor = themeColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarAccentColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, resId), themeColor);
        }
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopBtn = (ImageView) findViewById(R.id.stop);
        if (stopBtn != null) {
            stopBtn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect;
     * serviceBindRequested covers the gap between bindService and the connection. The view fields
     * are cached lookups that the setters refill when null.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;

    /**
     * Before API 23 (M) there is no runtime check for writing settings, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; only a device reporting
        // PHONE_TYPE_NONE is treated as without one.
        boolean hasPhoneRadio = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhoneRadio;
    }

    /**
     * 50 differs from the runtime permission codes 1 to 3, so onActivityResult can recognise the
     * return from the write-settings screen.
     */
    private static final int WRITE_RINGTONE_REQUEST_CODE = 50;

    /**
     * requestCode doubles as the runtime permission request code, so onRequestPermissionsResult
     * can map it back to the ringtone type. Without storage permission it asks for it, first
     * explaining in a dialog when the system says a rationale should be shown; with permission it
     * sets the sound at once and clears the pending request.
     */
    private void setRingtoneIfPermitted(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionRingtoneType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE :
                                ActivityCompat.requestPermissions(Radio40969.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            default :
                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                    }
                };

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        onClickListener,
                        onCancelListener
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case MEDIA_PERMISSIONS_FOR_RINGTONE :
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MEDIA_PERMISSIONS_FOR_NOTIFICATION :
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MEDIA_PERMISSIONS_FOR_ALARM :
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
                default :
                    break;
            }
            permissionRequestCode = -1;
            permissionRingtoneType = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionRingtoneType = index;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE :
                        // The settings screen is opened for this app's package, and its result
                        // arrives in onActivityResult under WRITE_RINGTONE_REQUEST_CODE.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                        startActivityForResult(intent, WRITE_RINGTONE_REQUEST_CODE);
                        break;
                    default :
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRingtoneType = -1;
            }
        };

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                onClickListener,
                onCancelListener
        );
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * dismissing by back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid with an item, item
     * not a live stream, and for the ringtone type a phone radio. The item, the playlist folder
     * and the type then go to SetRingtoneService.
     */
    private void setRingtoneFromTrack(int index, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Callers here pass only the three RingtoneManager types; any other value throws.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String text = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE :
                text = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM :
                text = getString(R.string.alarm_sound);
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return text;
    }

    /**
     * statusText is saved with the instance state, so the title set here reappears after
     * recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The current index is set on the playlist first, but the item is read through the adapter;
     * nothing starts without both an item and a service. Clearing trackTitleView makes
     * updateNowPlaying rewrite the title. If the service is not bound, it is bound with the play
     * intent and onServiceConnected refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null; // Force update
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    // Adopts the current track and playback state from the service's playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // An equal service playlist keeps its index. Otherwise the service must hold the
                // same playlist as newPlaylist, or nothing is changed.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // playing; otherwise the item is searched in the new list, first as an item
                    // and then by URI. An index of -1 or out of range leaves the new list's
                    // current index unchanged.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied before the service switches to the new
                // list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False for a null or empty name and when the cache service is not bound.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlaylistLoader statusUpdater;

    private boolean audioCacheBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * Broadcasts are ignored unless the service plays this activity's playlist, so playback of
     * another playlist does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button and resets progress; Stopped
                // resets progress and clears the title unless it already shows the no_track text;
                // Playing refreshes from the service; Paused shows the play button and blinks the
                // time.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        restoreTimeView();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        restoreTimeView();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseVisibility(true);
                        restoreTimeView();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        pauseTimeView();
                        break;
                    default:
                        break;
                }

                // Rows can show per-track state, so the whole list is redrawn after any state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string; when the service is stopped, a real
                // title is blanked instead, matching the Stopped handling.
                String title = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if (!"com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {

                // An error message replaces the title so the failure is visible in the controls
                // bar.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private static final int MEDIA_PERMISSIONS_FOR_RINGTONE = 1;
    private static final int MEDIA_PERMISSIONS_FOR_NOTIFICATION = 2;
    private static final int MEDIA_PERMISSIONS_FOR_ALARM = 3;

    /**
     * permissionRingtoneType holds the track index saved by setRingtoneIfPermitted. The pending
     * request is cleared whatever the result, including denial and codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRingtoneType = -1;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev130378.app295281.Radio40969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // sharedAudioPlaylist is worked out against the old playlist before it is
                // replaced: when the service had none or the same one, the service is switched to
                // the new list.
                boolean sharedAudioPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        sharedAudioPlaylist = true;
                    }
                }

                // Repeat is reset to OFF, and shuffle is read by getPlaylistMode before the
                // assignment, so the previous playlist's shuffle mode carries over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio40969_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A freshly loaded list is saved straight back; the expanded list is not,
                    // since reloadPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    if (sharedAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        pauseTimeView();
                    }
                }
            }
            else if ("com.mivorio.dev130378.app295281.Radio40969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded is rebuilt by expanding the resource arrays.
                reloadPlaylist();
            }
            else if ("com.mivorio.dev130378.app295281.Radio40969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean sharedAudioPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        sharedAudioPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio40969_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (sharedAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev130378.app295281.Radio40969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app295281.Radio40969.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs handling here, to stop the refresh animation; the
                // status extra is read as a PlaylistStatus name.
                String errorText = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);
                    switch (status) {
                        case ERROR_SAVING :
                        case ERROR_LOADING :
                            break;
                        case ERROR_EXPANDING :
                            stopRefreshAnimation();
                            break;
                        default :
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

    /**
     * Preferences file under the AudioActivity name; these screens store PLAYLIST_MODE and
     * REPEAT_MODE in it as enum names.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", Context.MODE_PRIVATE);
    }

    private void showToast(String message) {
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
     * The mode goes to this playlist and, separately, to the service's playlist, which can be a
     * different object, then is persisted. Menu calls pass a null message and so show no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service's repeat mode goes through its own setter; the local playlist field and the
     * stored preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The playlist's mode is returned, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    // Reconciles the cache state of each playlist item with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Void, Object, Boolean> {

        /**
         * The activity whose playlist and services are reconciled; the task reads its fields from
         * the background thread.
         */
        Radio40969 activity;

        /**
         * Runs on a background thread and stops between items once cancelled. For each tracked URI
         * the cached flag is matched against the file on disk and the caching setting, queued
         * downloads are started when auto download is allowed, and playing or streaming marks move
         * to STOPPED when the track is not the service's current one.
         */
        @Override
        protected final Boolean doInBackground(Void... param) {
            Playlist playlist = activity.playlist;
            boolean updated = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = NetworkUtils.isCacheAvailable();
                boolean autoDownloadEnabled = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isPlaying is false, which makes the
                    // stale-status check below true and the current-track block skip, whatever
                    // isSameTrack returns.
                    AudioItem audioServiceItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;
                            boolean isSameTrack = ai.isSameAs(audioServiceItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // Example: cached is true but caching is off or the file is
                                    // gone, so cached becomes false. Not cached but DOWNLOADED
                                    // with the file present, cached becomes true; without the file
                                    // the state drops to NONE.
                                    if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                        activity.audioCacheService.download(ai.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isSameTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The track the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other service state its status is
                            // left alone.
                            if (isPlaying && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached flags are reconciled; no playback status
                    // changes.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }

            // true tells onPostExecute that at least one item changed.
            return new Boolean(updated);
        }

        /**
         * Redraws the list on the UI thread only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
