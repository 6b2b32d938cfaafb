/*
 * Drives a screen that lists a playlist of radio tracks and lets the user play, pause, stop and
 * step through them, toggle shuffle and repeat, share a track, view per-track info, and set a
 * track as a device sound when those features are enabled. Playback lives in AudioService, which
 * this activity reaches in two ways: a bound connection for direct calls, and startService intents
 * for commands. The service reports back through local broadcasts that update the title, time,
 * seek bar, buttons and list rows. The playlist is either built straight from resource arrays or
 * loaded, saved and expanded by Radio70129_PlaylistManager, whose broadcasts swap the new playlist
 * into both the adapter and the service. Receivers and the service binding are held from onStart
 * to onStop, dialog and refresh state survive recreation through the instance Bundle, and list
 * position and play modes go to SharedPreferences.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as its own button, row-click and row-context-menu listener, so the buttons and the
 * AudioListAdapter call straight back into the methods below. Many actions first check that
 * audioService is connected and that the service holds this activity's playlist. The service may
 * be playing a playlist owned by another screen, and commands or broadcasts for that playlist must
 * not touch this list.
 */
public class Radio70129 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * -1 means not yet resolved; onCreate fills it from AppResources only while it still holds -1,
     * and the share fallback passes it to AppResources.getAppName.
     */
    int accentColor = -1;
    private static boolean sEnabled = true;

    /**
     * Ringtone request waiting on a permission: the ask type (1 ringtone, 2 notification, 3 alarm)
     * and the track position, both -1 when nothing is pending. They are set before a permission
     * dialog or settings screen is shown and cleared on denial, cancel or completion, so a late
     * result can still find its track.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Replaced in onStart by the player type stored in PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so a new message replaces the text of the current one
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Default text tint for the control bar; applyToolbarColor overwrites it from the theme or
     * from the toolbar swatch, and dimColor is derived from it there.
     */
    private int textColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * serviceBound is set by playerConnection once the binder arrives. serviceBindRequested stops
     * onStart and playTrack from calling bindService again while a bind is still pending. onStop
     * clears both after unbinding, so the next onStart binds afresh.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Stays null until playerConnection delivers the service, and is nulled again in onDestroy;
     * the code that uses it checks for null first or relies on isPlayingThisPlaylist, which is
     * only true when it is set.
     */
    private AudioService audioService;
    /**
     * A non-null receiver means it is registered with localBroadcaster; onStart registers each
     * missing one and onStop unregisters and nulls all three, keeping registration and field in
     * step.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcaster;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * autoPlayFirst asks for track 0 to start once both playlist and service are ready. It is
     * reset to false in onCreate and consumed by setupAdapter or onServiceConnected.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the launching intent, -1 when none. Whichever of setupAdapter or
     * onServiceConnected first finds both a playlist and a service plays it and puts it back to
     * -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Null until built from resources or delivered by the playlist manager. On connection it may
     * be replaced by the service's own instance of the same playlist, so both then share one
     * object.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    /**
     * Set true when the framework asks for a non-configuration instance, and false again in
     * onPause.
     */
    private boolean retainingInstance;
    private boolean cacheBound;
    /**
     * Set only by cacheConnection. Every use below checks it for null and otherwise falls back to
     * a startService intent for AudioCacheService, or does nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop so a running sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Feature switches: each one both adds the matching context-menu item in
     * onCreateItemContextMenu and gates its handler in onContextItemSelected. With these values
     * only sharing and track info appear in the menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the toolbar as an icon; when false it is removed from
     * the options menu.
     */
    private boolean shareIndicator = true;

    // Blinks the current time indicator while playback is paused
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility and then the flag, so the time text alternates shown and
            // hidden. The receiver and service connection start the blinker on Paused, and stop it
            // and force the text visible on Playing, Stopped and Preparing, so the text never
            // stays hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Contents of the track info dialog. They are kept in fields and saved in the Bundle so a
     * recreated activity can refill the dialog in onPrepareDialog without repeating the lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info lookup is in progress, between showDialog(3) and showTrackInfo
     * or a failure. onCreate treats a restored value as an unfinished lookup.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL whose stream info lookup failed last. isNewTrackInfo compares against it, and it is
     * saved under "LastBad7Html". It is declared volatile, so a write on any thread is visible to
     * the others.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is on screen. It is set by showTrackInfo and cleared by the dialog's OK
     * and cancel handlers, and it decides whether the scroll position is captured on save.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, created in onCreateDialog and later searched by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Created with the activity, so it posts to the main thread. The track info code uses it to
     * remove and show dialogs from callbacks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation at creation, -1 if no display was found.
     */
    private int rotation = -1;
    /**
     * Whether the refresh item stays in the options menu. It is true when the playlist is
     * expandable and restored from the Bundle on recreation.
     */
    private boolean needRefresh;

    /**
     * Set when refresh progress is requested before the menu item exists; onCreateOptionsMenu
     * applies it once refreshItem has been found.
     */
    private boolean progressWhenReady;
    private MenuItem refreshItem;
    /**
     * Whether the resource playlist must go through the playlist manager (load, expand, save)
     * rather than being built locally. onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text put in the title, kept even when the view is missing. It is saved and restored,
     * and compared against the no_track string when playback stops.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views looked up below must already exist, so super.onCreate has to run first.
        super.onCreate(savedInstanceState);

        // Enable access to local broadcast manager
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        // Title comes from a string resource shared with getActivityTitleForAnalytics.
        this.setToolbarTitle(R.string.Radio70129_activity_title);

        // Replaces the stub with the radio control layout. NO_ID lets the inflated root keep the
        // id from its own layout rather than taking the stub's.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View controlsView = musicControls.inflate();
            // If inflation produced nothing, the stub is hidden so the empty slot takes no space.
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each button is optional in the layout, so a listener is attached only when it exists;
        // updatePlayPauseButtons retries the lookups later.
        this.playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        this.stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The recycler is required here, since it is dereferenced without a null check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that item changes do not alter its own dimensions, so it
        // can skip re-measuring itself.
        recycler.setHasFixedSize(true); // use this setting to improve performance
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // The -1 test keeps a color that was already set.
        if (this.accentColor == -1) {
            this.accentColor = AppResources.getAccentColor(this);
        }


        // True when the saved state held a track whose info was still being fetched; it forces a
        // fresh playlist load below.
        boolean gettingTrackInfo = false;

        // Recover instance state
        if (savedInstanceState != null) {
            // Keys read here must match the ones written in onSaveInstanceState; a missing boolean
            // reads as false and a missing string as null.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A stored item means a lookup was running when the activity went away.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null){
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The default of 0 covers states saved while the dialog was hidden, when no scroll
            // offset is written.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Putting the saved status back into the title view restores what the user last saw
            // before the service reports anything new.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            // These three decide whether the refresh item exists and shows progress once the
            // options menu is built.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Do we have an intent?
        Intent intent = this.getIntent();
        // The intent extra is read only on a fresh launch; after recreation the Bundle is the
        // source of truth, so the track is not replayed.
        if (intent != null && savedInstanceState == null) {
            // -1 when the extra is absent, which means no automatic play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;

        // Three cases. If the manager is not busy and the playlist is expandable, a load is
        // requested. If it is not busy and not expandable, the playlist is built locally right
        // away. If the manager is busy, only the progress indicator is shown and the manager's
        // broadcast delivers the playlist.
        if (!Radio70129_PlaylistManager.isLoading(this)) {
            // The assignment inside the condition stores the expandable flag for onRestart, onStop
            // and the Bundle while choosing the branch.
            if (playlistExpandable = Playlist.isExpandable(this, R.array.Radio70129_track_types, R.array.Radio70129_track_files)) {
                // Start expanding
                needRefresh  = true;
                // Max age for the stored playlist: 0 while a track info dialog is showing or its
                // lookup is pending, otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), the
                // same value onRestart uses.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
                refreshPlaylist(maxAge);
            } else {
                // Everything is ready to go, set up adapter
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name is used by refreshPlaylistFromResources, so both routes produce
                // playlists under one name.
                builder.name = "Radio70129/radio_playlist_295281_130378_70129";
                // Builds the tracks from four parallel resource arrays: files, titles,
                // descriptions and types.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio70129_track_files, R.array.Radio70129_track_titles, R.array.Radio70129_track_descriptions, R.array.Radio70129_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // On a fresh instance neither playlist nor audioService is set yet, so
                // getShuffleMode returns SEQUENTIAL here.
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // Records this activity's class as the playlist owner.
                resourceBuilder.ownerClassName = this.getClass().getName();

                this.playlist = resourceBuilder.build();
                // The adapter is created only once a playlist exists; the expandable branch defers
                // this to the manager's broadcast.
                this.setupAdapter();
            }
        } else {
            // Without saved state, check again whether the playlist can be expanded.
            if (savedInstanceState == null) {
                // With saved state these flags were already restored above; without it they are
                // recomputed so the menu gets its refresh item.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio70129_track_types, R.array.Radio70129_track_files);
                needRefresh = playlistExpandable;
            }

            // Check if we're still loading or expanding
            if (Radio70129_PlaylistManager.isLoading(this)) {
                // Shows or queues progress because the manager is still working and its broadcast
                // will finish the job.
                updateRefreshProgress();
            }
        }

        // Volume keys control the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Update advertising code
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation stays -1 if the window manager has no default display.
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 makes applyToolbarColor derive the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a real color.
        this.applyToolbarColor(-1);

    }

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub, the recycler and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio70129_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used in requestWriteSettingsPermission. If settings can now be
        // written, the ringtone request continues to the storage permission check with the
        // remembered type and track; otherwise the pending request is dropped.
        if (requestCode == 50) {
            // Returning from Write Settings permission screen
            if (canWriteSettings()) {
                // Both pending values must be set, because a result can arrive after the request
                // was already cleared elsewhere.
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    checkStoragePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        // Called for every request code so the base class sees results it started itself.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on restart; a locally built playlist is left
        // as is.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            // The manager status picks the action: EXPANDED re-expands from resources, SAVED
            // reloads with a one-day max age (86,400,000 ms), and any other status does nothing.
            PlaylistStatus status = Radio70129_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylistFromResources();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.refreshPlaylist(86400000L);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Super first lets the framework store view and managed-dialog state alongside the keys
        // below.
        super.onSaveInstanceState(outState);

        // The item is written only when a lookup is running, so a null on restore means no lookup
        // was pending.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Save state of displayed dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Always save track info attributes
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh progress and menu flags survive recreation so the new menu looks the same.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start so a preference change made elsewhere takes effect when the screen
        // returns.
        this.streamType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding, so a repeated onStart does not stack
        // bindService calls.
        if (this.serviceBound == false && this.serviceBindRequested == false) {
            this.serviceBindRequested = true;
            // The bind intent uses the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null, this, AudioService.class);
            // The same player type value 3 is used everywhere this activity talks to the service.
            intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio broadcasts cover state, now-playing text, position, track and error;
        // AudioServiceReceiver sorts them by action.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            // DEFAULT is added to every filter in this method.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new Radio70129.AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcaster.registerReceiver(this.audioReceiver, filter);
            }
        }
        // Ringtone results from SetRingtoneService go to SetRingtoneReceiver.
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Radio70129.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcaster.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        // Playlist manager results (loaded, not loaded, saved, expanded, error) drive how the
        // playlist gets into this screen.
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.Radio70129.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio70129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio70129.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio70129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio70129.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new Radio70129.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcaster.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Does nothing until the service is bound and holds this playlist; playerConnection calls
        // it again once connected.
        this.updateNowPlaying();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded before delegating; onPause resets it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds share text: title, then any non-empty album, artist and year in parentheses joined by
     * ", ", then the URI if it is shareable. Example: title "Song", empty album, artist "Band",
     * year "1999" gives "Song (Band, 1999)". With an empty title only the URI is used, and with no
     * track the name is empty. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String name = "";
        if (track != null) {
            String title = track.title;
            // A missing or empty title skips the details, because they would have nothing to
            // attach to.
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one detail exists, so no empty "()"
                // appears.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A shareable URI is appended after a space, giving for example "Song (Band, 1999)
                // " followed by the URI.
                if (track.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                name = title;
            } else if (track.uri != null && track.uri.length() > 0) {
                // Without a title the URI stands in as the name; if it is empty too, the name
                // stays "".
                name = track.uri;
            }
        }
        return this.getString(R.string.listening_to, name);
    }

    /**
     * Checks whether the Write External Storage permission is granted and sets the ringtone if it is;
     * otherwise asks the user for it.
     *
     * @param askType    Indicates the type of ringtone (e.g ringtone, alarm or notification)
     * @param trackIndex Indicates the index of the selected track
     */
    private void checkStoragePermission(int askType, int trackIndex) {
        // Pending values are stored first so the rationale dialog and onRequestPermissionsResult
        // can recover the track after the asynchronous prompt.
        this.pendingPermissionType = askType;
        this.pendingPermissionTrack = trackIndex;
        final int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When the permission is missing, the user gets either an explanation dialog or the system
        // prompt; the ringtone is set only once it is granted.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // True when the user has declined before, so the reason is explained before asking
            // again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the ask type (1 to 3), which
                                        // onRequestPermissionsResult switches on to pick the
                                        // ringtone type.
                                        ActivityCompat.requestPermissions(Radio70129.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    // Cancel and any other button clear the pending request so a
                                    // later result cannot reuse a stale track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog without a button also drops the pending
                            // request.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                // The first time, the system prompt is shown directly with the ask type as request
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        askType);
            }
        } else {
            // Ask types map to ringtone types as 1 to 1, 2 to 2 and 3 to 4, matching the types
            // ringtoneTypeName accepts. Another ask type sets nothing but still clears the pending
            // values.
            switch (askType) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by view id; ids not listed here are ignored.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service before starting it, so the service plays
                // this list even if it last held another one.
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at the playlist's current index, or at 0 if there is no playlist.
                    intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                    this.startService(intent);

                    // Analytics event
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    // getEventName and getActivityTitleForAnalytics are called without using their
                    // results; the event itself is logged with fixed labels.
                    Analytics.logEvent("Radio", "Play", "Radio70129");
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent as intents whenever the service is bound, whichever
                // playlist it holds.
                if (audioService != null) {
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // A true result also guarantees audioService is non-null, so the calls below may
                // use it.
                boolean playingThisPlaylist = this.isPlayingThisPlaylist();
                if (playingThisPlaylist == true) {
                    // Let the service skip to the previous track.
                    this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // Otherwise only move the selection in this playlist.
                    if (playlist != null) {
                        // With the service on another playlist, only the local selection moves and
                        // the rows are redrawn; nothing starts playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service skips when it holds this playlist, otherwise
                // only the local selection advances.
                boolean playingThisPlaylist = this.isPlayingThisPlaylist();
                if (playingThisPlaylist == true) {
                    // Skip to the next track
                    this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    // Otherwise only move the selection in this playlist.
                    if (playlist != null) {
                        // MANUAL marks the move as user driven in Playlist.next.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode reported by
                // getShuffleMode; any mode other than SEQUENTIAL switches to SEQUENTIAL.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The cycle starts from the playlist's current repeat mode, or from OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step also
                // persists the mode and shows a toast.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The Toast is created lazily with empty text and then reused, so later calls only
            // swap its text.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the playlist position, because onCreateItemContextMenu passes the position
        // as the item id.
        int position = item.getItemId();
        // A -1 position skips all handling and lets the base class try the item.
        if (position != -1) {
            boolean handled = false;

            // Group ids match onCreateItemContextMenu: 1 ringtone, 2 notification, 3 alarm, 4 share, 6
            // track info; groups 11 to 19 are handled here but never added by onCreateItemContextMenu.
            switch (item.getGroupId()) {
                // Groups 1 to 3 are handled the same way: if the app can write settings, the
                // storage permission check follows; otherwise the user is first sent to the system
                // write-settings screen. The item counts as handled even when the feature is
                // disabled, so it never reaches super.
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;
                case 2: // Notification Sound
                    if (notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;
                case 3: // Alarm sound
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.checkStoragePermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;
                // Share builds plain text for ACTION_SEND from the selected row, or shows an error
                // toast naming the missing piece.
                case 4: // Share
                    if (shareEnabled) {
                        Intent intent = null;
                        // errid stays 0 only when an intent was built, so the toast branch always
                        // has a real message.
                        int errid = 0;
                        if (this.playlist != null) {
                            AudioItem item1 = this.playlist.getItem(position);
                            if (item1 != null) {
                                String description = this.describeTrack(item1);
                                // The app-name fallback is used only when describeTrack produced
                                // no text.
                                if (description.length() == 0) {
                                    // Use activity title, trimmed if needed.
                                    description = this.getString(R.string.listening_to, AppResources.getAppName(this, this.accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                errid = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errid = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        } else {
                            Toast.makeText(
                                    this,
                                    errid,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    handled = true;
                    break;

                case 6: // Track info
                    // Track info records the item and shows progress dialog 3; onPrepareDialog for
                    // id 3 starts the actual lookup.
                    if (this.playlist != null) {
                        AudioItem trackInfoAudioItem = this.playlist.getItem(position);
                        if (trackInfoAudioItem != null) {
                            if (trackInfoAudioItem.type.isLiveStream() == true) {
                                this.trackInfoItem = trackInfoAudioItem;
                                this.showDialog(3);
                            } else {
                                this.trackInfoItem = trackInfoAudioItem;
                                this.showDialog(3);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Download is allowed only for downloadable, non-live items. It builds a
                // PendingIntent that later plays this position through the service, so the track
                // starts once the file is ready.
                case 11: // Download
                    if (this.playlist != null) {
                        AudioItem downloadInfoAudioItem = this.playlist.getItem(position);
                        if (downloadInfoAudioItem != null && downloadInfoAudioItem.isDownloadable() == true && downloadInfoAudioItem.type.isLiveStream() == false) {
                            PendingIntent autoplayIntent = null;
                            // Separate ids from IdGenerator give the play PendingIntent and the
                            // nested reload PendingIntent different request codes, so Android
                            // keeps them as two distinct PendingIntents instead of merging them.
                            int pid = IdGenerator.next();

                            Playlist playlist = this.playlist;
                            String title = downloadInfoAudioItem.title;

                            // The play intent carries the track index, player type, playlist id
                            // and title, so the service can find the right list even if this
                            // activity is gone.
                            Intent userIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY", null, this, AudioService.class);
                            userIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", position);
                            userIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                userIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", playlist.id);
                            }
                            userIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX", Radio70129_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                userIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", title);
                            }
                            // A nested PendingIntent tells the service how to reload this playlist
                            // file from the manager if it needs the list again.
                            Intent playlistIntent = Radio70129_PlaylistManager.createLoadIntent(this, "Radio70129_playlist.json");
                            userIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            playlistIntent,
                                            0));

                            autoplayIntent = PendingIntent.getService(this, pid, userIntent, 0);
                            // Without a PendingIntent there is nothing to autoplay with, so an
                            // error toast is shown instead of starting a download.
                            if (autoplayIntent != null) {

                                // A bound cache service gets a direct call; otherwise the same
                                // request goes as a DOWNLOAD intent with AUTOPLAY true and the
                                // PendingIntent attached.
                                if (this.audioCacheService != null) {

                                    this.audioCacheService.startDownload(
                                            downloadInfoAudioItem.uri,
                                            false,
                                            true,
                                            autoplayIntent);

                                } else {
                                    Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", downloadInfoAudioItem.uri);
                                    intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", autoplayIntent);

                                    this.startService(intent);
                                }

                                // Analytics event
                                getEventName();
                                this.getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio70129");
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();

                            }
                        }
                    }
                    handled = true;
                    break;

                // Cache downloads the file without playing it, either directly or through a
                // DOWNLOAD intent with AUTOPLAY false.
                case 12: // Cache
                    if (this.playlist != null) {
                        AudioItem cacheAudioItem = this.playlist.getItem(position);
                        if (cacheAudioItem != null && cacheAudioItem.isDownloadable() == true && cacheAudioItem.type.isLiveStream() == false) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(cacheAudioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", cacheAudioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancel needs the bound cache service; without it the item is still consumed but
                // nothing is sent.
                case 13: // Cancel Cache
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem cacheAudioItem = this.playlist.getItem(position);
                        if (cacheAudioItem != null) {
                            this.audioCacheService.cancelDownload(cacheAudioItem.uri);
                        }
                    }
                    handled = true;
                    break;

                case 14: // Play
                case 15: // Resume
                {
                    // Play and resume share one path; playTrack makes this position current and
                    // starts the service.
                    this.playTrack(position);

                    // Analytics event
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio70129");

                    handled = true;
                }
                break;

                case 16: // Pause
                    // Pause and stop act only when the service holds this playlist and this row is
                    // its current index, so another track's menu cannot pause what is playing.
                    if (this.audioService != null && this.playlist != null) {
                        Playlist audioServicePlaylist = this.audioService.getPlaylist();
                        boolean playingThisPlaylist = false;
                        if (playlist.isSamePlaylist(audioServicePlaylist)) {
                            // Current playlist matches, check if the item in question is being played.
                            if (playlist.isCurrentIndex(position)) {
                                playingThisPlaylist = true;
                            }
                        }
                        if (playingThisPlaylist == true) {
                            this.audioService.playerType = 3;
                            // Autoplay is turned off before pausing.
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case 17: // Stop
                    if (this.audioService != null && this.playlist != null) {
                        Playlist audioServicePlaylist = this.audioService.getPlaylist();
                        boolean playingThisPlaylist = false;
                        if (playlist.isSamePlaylist(audioServicePlaylist)) {
                            // Current playlist matches, check if the item in question is being played.
                            if (playlist.isCurrentIndex(position)) {
                                playingThisPlaylist = true;
                            }
                        }
                        if (playingThisPlaylist == true) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                // Reset has two cases. If this row is the track the service is on, the service is
                // reset and the cached progress is zeroed. Otherwise only the cached progress is
                // zeroed, and only if the cache service is bound.
                case 18: // Reset
                    if (this.audioService != null && this.playlist != null) {
                        boolean reset = false;
                        Playlist audioServicePlaylist = this.audioService.getPlaylist();
                        boolean playingThisPlaylist = false;
                        if (playlist.isSamePlaylist(audioServicePlaylist)) {
                            // Current playlist matches, check if the item in question is being played.
                            if (playlist.isCurrentIndex(position)) {
                                playingThisPlaylist = true;
                            }
                        }
                        if (playingThisPlaylist == true) {
                            reset = true;

                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            // Player type and autoplay are set before the reset.
                            this.audioService.reset();

                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                            }
                        } else if (this.audioCacheService != null) {
                            reset = true;
                            this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                        }

                        // Rows are redrawn only when a reset actually happened.
                        if (reset) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Delete removes the cached file directly when the cache service is bound,
                // otherwise through a DELETE intent.
                case 19: // Delete
                    if (this.playlist != null) {
                        AudioItem deleteInfoAudioItem = this.playlist.getItem(position);
                        if (deleteInfoAudioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(deleteInfoAudioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", deleteInfoAudioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }

            // Any group matched above returns true; unknown groups go to super.
            if (handled) {
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Super first so the base class prepares its own dialogs; ids 2 and 3 are then filled in
        // here on every show.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Dialog 2 is refilled from the trackInfo fields each time. Each optional section
            // (heading, divider and text) is shown only when its text is non-empty and set to GONE
            // otherwise, so a reused dialog never shows a section left over from a previous track.
            case 2:
                if (this.showingTrackInfo == true && this.trackInfoView != null) {
                    // Title (always visible)
                    TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title is replaced by the track_has_no_title text, so
                        // the title row is never blank.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }
                    // Artist (usually hidden)
                    View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                    // Album (usually hidden)
                    View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
                    // Year (usually hidden)
                    View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    // Same visible-or-GONE rule as artist and album.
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
                    // Shoutcast (usually hidden)
                    View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    // The shoutcast text is the multi-line listener summary built in setTrackInfo,
                    // or empty for non-stream items.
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
                    // Description (usually hidden)
                    View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    // Only the description section restores the saved scroll offset.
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

                            // Restore scrolled position
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted to run after the dialog has laid out its
                            // content; scrolling earlier would be limited by a view that has no
                            // height yet.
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
                }
                break;
            // Dialog 3 is the progress dialog, and preparing it starts the lookup for
            // trackInfoItem. Live streams whose URL is not the last failed one start a
            // StreamInfoTask; others go straight to showTrackInfo with empty stream info. Non-live
            // items read metadata from an asset or a remote URI.
            case 3:
                final AudioItem audioItem = this.trackInfoItem;
                if (audioItem != null) {
                    // Stream info comes back through Radio70129_TrackInfoCallback and metadata
                    // through Radio70129_MetadataCallback.
                    if (audioItem.type.isLiveStream()) {
                        // A URL that failed before is not queried again; its dialog shows only the
                        // item's own title and description.
                        if (this.isNewTrackInfo(audioItem.uri)) {
                            this.trackInfoItem = audioItem;
                            // The task is kept in trackInfoTask so cancelling dialog 3 or
                            // destroying the activity can cancel it.
                            StreamInfoTask.PlayerListener streamListener = new Radio70129_TrackInfoCallback(this, audioItem);
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            this.trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        } else {
                            this.showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        this.trackInfoItem = audioItem;
                        MetadataCallback metadataListener = new Radio70129_MetadataCallback(this, audioItem);
                        // Assets are opened through the AssetManager and passed as a file
                        // descriptor; other URIs go to RemoteInfoTask as strings.
                        if (audioItem.isAsset()) {
                            MetadataTask metadataTask = new MetadataTask(metadataListener);
                            this.trackInfoTask = metadataTask;
                            try {
                                String trackPath = audioItem.uri;
                                String albumFolder = this.playlist != null ? this.playlist.folder : null;
                                // Example: folder "album1" and uri "a.mp3" give "album1/a.mp3"; a
                                // null or empty folder leaves the uri unchanged.
                                if (albumFolder != null && !"".equals(albumFolder)) {
                                    // Handle a playlist with an asset folder
                                    trackPath = albumFolder + "/" + trackPath;
                                }
                                metadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(trackPath)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // the progress dialog is removed on the next main-thread pass; no
                                // info dialog follows.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (this.uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Radio70129.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
                            this.trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to describe, the progress dialog is removed on the next UI pass
                    // with a toast, and the error is logged.
                    if (this.uiHandler != null) {
                        // The toast runnable is posted instead of run here because this method
                        // runs while the dialog is being prepared.
                        uiHandler.post(new Radio70129_ToastRunnable(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Fills the track info fields and shows the track info dialog on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Lookup state is cleared at once so a new lookup can start; the dialog work is posted
        // because callbacks may arrive from task threads.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is removed rather than dismissed, so the next showDialog(3) builds
                    // a new progress dialog and starts a new lookup.
                    Radio70129.this.removeDialog(3);
                    Radio70129.this.setTrackInfo(item, info);
                    // Scroll resets to the top for new content; showingTrackInfo lets
                    // onSaveInstanceState capture later scrolling.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio70129.this.showDialog(2);
                    // The analytics label depends on whether the item's URL differs from the last
                    // failed one.
                    Analytics.logEvent("Radio", "Show Track Info", Radio70129.this.isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // Real stream info fills a title and a listener summary; null or the shared empty instance
        // leaves only the item title and an empty summary.
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // With a non-empty stream description the title becomes the item title, a blank line,
            // then the description; otherwise it is just the title.
            this.trackInfoTitle = info.getDescription().length() > 0 ? item.title + newline + newline + info.getDescription() : item.title;
            // Five lines joined by the system line separator: online or offline (status 0 means
            // offline), current and unique listeners, peak listeners, maximum listeners, and
            // bitrate.
            shoutcast = new StringBuilder()
                    .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are always emptied, so onPrepareDialog hides those sections for
        // these items.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Returns true unless the given URL is the one whose stream info last failed.
     */
    private boolean isNewTrackInfo(String url) {
        // A null URL counts as not new. While lastBadHtml is null, any non-null URL is new.
        return url != null && !url.equals(this.lastBadHtml);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // All three checks must pass: the cache service is bound, the name is non-empty, and a
        // file exists at the path the service reports.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the base class also gets the item; the shuffle cases leave it
        // false, so their items are also passed on.
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items are consumed only when a playlist exists; otherwise they fall through
            // to super.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share: {
                String description = "";
                String trackTitle;
                // Share text comes from three sources in order. First the service's now-playing
                // text, unless it is the no_track placeholder, plus the current item's shareable
                // URI. Otherwise the description of the playlist's current track. Otherwise the
                // app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    // The placeholder text is skipped so the share never says the user is
                    // listening to "no track".
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        // Use service description only if it's not empty.
                        description = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    // With no usable text the URI alone is shared; otherwise it follows after a
                    // space.
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        // Use the URL.
                        description += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Use track description at the current playlist index
                    description = this.describeTrack(this.playlist.getCurrentItem());
                }
                // Only an empty description falls back to the app name, so the share text is never
                // blank.
                if (description.length() == 0) {
                    // Use activity title, trimmed if needed.
                    description = this.getString(R.string.listening_to, AppResources.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            }
            // Stop is consumed even when the service is not bound.
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The list position and player state are saved before expanding, because the new
                // playlist replaces the adapter contents.
                this.savePlaybackState();
                this.refreshPlaylistFromResources();

                // Analytics event
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio70129");

                // A second, label-less Refresh event is logged after the labelled one.
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
        }
        // Returns true when handled here, otherwise whatever the base class returns.
        if (handled == false) {
            boolean status = super.onOptionsItemSelected(item);
            if (status) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the scroll position and current track when the activity is
        // backgrounded or destroyed.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    private void savePlaybackState() {
        // Nothing is written before the layout manager exists.
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, which is stored as 0 so setupAdapter scrolls to
            // the top.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            // getPreferences is private to this activity class; the play modes use the separate
            // shared file from getPrefs.
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // listIndex is read back in setupAdapter. playerState and currentTrack are
                    // written only when a playlist exists.
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // Save the playback state
                        editor.putString("playerState", playlist.playerState.name());
                        // Save current track index
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist if required.
        if (this.playlistExpandable && !Radio70129_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // A running cache sync is cancelled so its result is not applied to a stopped screen.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // After unbinding, both flags are cleared so onStart binds again. audioService itself is
        // kept until onDestroy.
        if (this.serviceBound == true) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // Unregistering pairs with each registration made in onStart; nulling the fields lets
        // onStart register fresh receivers.
        if (this.audioReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached view references are dropped so they are looked up again. A null titleView also
        // lets updateNowPlaying rewrite the title on the next start.
        this.titleView = null;
        this.seekBar = null;
        // Collapses any refresh progress and clears the pending flag, since manager broadcasts are
        // no longer received.
        this.stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // The running lookup is cancelled and references dropped so nothing acts on this instance
        // once it is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt from resources on every call; share and refresh are then adjusted to
        // the current flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With the indicator on, share is pinned to the toolbar with its icon; otherwise it is
        // removed from the menu.
        if (shareIndicator) {
            MenuItem shareOption = menu.findItem(R.id.share);
            if (shareOption != null) {
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareOption.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for manager-backed playlists. Its reference is kept so
        // progress can be shown, and progress requested earlier is applied now.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady == true) {
                this.updateRefreshProgress();
            }
        } else {
            // Clearing refreshItem makes updateRefreshProgress fall back to setting
            // progressWhenReady.
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base class's three-argument overload, passing the inflater that built this
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only ids 2 and 3 are built here; any other id goes to the base class.
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState need its child views after the dialog is created.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int id) {
                                // OK and cancel both clear the showing flag so a later save does
                                // not restore a closed dialog.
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
                break;
            case 3:
                // Indeterminate, because the lookup reports no progress, only a result.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel aborts the lookup only if one is still running, and removes the
                        // dialog so the next show starts a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Radio70129.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Confirmation dialog with OK and Cancel buttons.
     *
     * @param message        Question displayed by the dialog for getting a confirmation from users.
     * @param listener       The listener for determining the option selected by users.
     * @param cancelListener The listener called when the dialog is cancelled.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; it tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Updates the play and pause buttons to reflect the current play/pause state.
     *
     * @param playing true for showing pause button (if this playlist is in the service), false for showing play button
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing and the service holds this playlist; in every other case
        // play shows. Exactly one of the two buttons is visible.
        boolean showPause = playing == true && this.isPlayingThisPlaylist() == true;
        // Buttons are looked up again if onCreate did not find them.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Receives broadcast messages from the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are matched against literal strings that must equal the ones added to the
            // filter in onStart.
            String action = intent.getAction();

            // Ignore all broadcasts when the service does not hold this playlist
            if (isPlayingThisPlaylist() == false) {
                // The returned broadcast is ignored, including every broadcast that arrives before
                // the service is bound.
                return;
            }
            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws for a null or unknown name.
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing:
                        // updateNowPlaying also restarts the once-a-second progress updates for
                        // the new playing state.
                        Radio70129.this.updateNowPlaying();

                        Radio70129.this.updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused keeps the current time but starts the blinker, which toggles the time
                    // text until playing, stopping or preparing stops it.
                    case Paused:
                        Radio70129.this.updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Stopped resets seek bar and time to zero. The title is blanked unless it
                    // already shows the no_track text, so that placeholder stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio70129.this.setTimeText("0:00");
                        Radio70129.this.updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            Radio70129.this.setTitleText("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets position before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            Radio70129.this.setTitleText(audioService.getNowPlayingText());
                        }
                        Radio70129.this.updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio70129.this.setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the playing marker follows the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text is updated from SEEK_POSITION whether or not the seek bar exists;
                // the default is 0.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    Radio70129.this.setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    Radio70129.this.setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. Real text is blanked while the
                // service is stopped unless the title already shows the placeholder, so a stopped
                // player shows no stale title. Example: stopped with title "Station X" gives "";
                // stopped with title no_track keeps the new text.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio70129.this.getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                Radio70129.this.setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio70129.this.setTitleText(errorMessage);
                }
            }
        }

    }

    /**
     * Sets the title text based on the given string.
     *
     * @param string
     */
    private void setTitleText(String string) {
        // statusText is updated before the view, so it is saved even when the view is missing.
        statusText = string;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Sets the text of the time (seek) indicator to the given string.
     *
     * @param string
     */
    private void setTimeText(String string) {
        // This lookup also gives the blinker and progressRunnable their view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }

    /**
     * Receives broadcast messages from the SetRingtoneService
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
     * Receives broadcast messages from the AudioCacheService; does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Receives broadcast messages about playlist loading, saving and expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Playlist manager actions are compared as full strings, which must match those
            // registered in onStart.
            String action = intent.getAction();
            // On a loaded playlist, the service should take the new copy if it had no playlist or
            // held the old copy of this one. That check runs before this.playlist is replaced, so
            // it compares against the old list.
            if ("com.mivorio.dev130378.app295281.Radio70129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Determine whether the service should be given the loaded playlist.
                boolean needReplay = false;

                if (audioService != null) {
                    // Service is running. Does the service have a playlist?
                    Playlist p2 = audioService.getPlaylist();
                    if (p2 == null || p2.isSamePlaylist(Radio70129.this.playlist)) {
                        needReplay = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while this.playlist is still the old list, so the new list inherits the old
                // list's shuffle mode, else the service's, else SEQUENTIAL. Repeat is always reset
                // to OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is taken from the manager's static current playlist; nothing
                // happens when it is null.
                Playlist playlist = Radio70129_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio70129.this.playlist = playlist;
                    Radio70129.this.playlist.repeatMode = repeatMode;
                    Radio70129.this.playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track over to the new list, hands the list to
                    // the service and copies the service's player state onto it.
                    Radio70129.this.syncServicePlaylist(Radio70129.this.playlist);

                    // Update the adapter with the new playlist
                    Radio70129.this.setupAdapter();

                    // Save the loaded playlist
                    Radio70129.this.savePlaylist();

                    // Did we need to reassign the playlist in the audioservice?
                    if (needReplay) {
                        // Reassigned when needed even after syncServicePlaylist, so the service
                        // ends up with this activity's instance.
                        audioService.setPlaylist(Radio70129.this.playlist);
                        audioService.playerType = 3;
                    }
                    // Playlist was loaded, restore UI state.
                    updateNowPlaying();
                    // A paused service on this list starts the blinker again, since the UI was
                    // just rebuilt.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app295281.Radio70129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Could not find playlist, refresh it.
                Radio70129.this.refreshPlaylistFromResources();
            } else if ("com.mivorio.dev130378.app295281.Radio70129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev130378.app295281.Radio70129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Determine whether the service should be given the expanded playlist.
                boolean needReplay = false;

                // Expanded playlists follow the loaded path (replay check before replacement, same
                // mode rules, sync and adapter update), but are not saved here and do not restore
                // the now-playing UI.
                if (audioService != null) {
                    // Service is running. Does the service have a playlist?
                    Playlist p2 = audioService.getPlaylist();
                    if (p2 == null || p2.isSamePlaylist(Radio70129.this.playlist)) {
                        needReplay = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Radio70129_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio70129.this.playlist = playlist;
                    Radio70129.this.playlist.repeatMode = repeatMode;
                    Radio70129.this.playlist.shuffleMode = shuffleMode;

                    Radio70129.this.syncServicePlaylist(Radio70129.this.playlist);

                    // Update the adapter with the new playlist
                    Radio70129.this.setupAdapter();

                    // Did we need to reassign the playlist in the audioservice?
                    if (needReplay) {
                        audioService.setPlaylist(Radio70129.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress stops whether or not a playlist arrived, so the indicator never spins
                // forever.
                Radio70129.this.stopRefreshProgress();
            } else if ("com.mivorio.dev130378.app295281.Radio70129.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, since Enum.valueOf throws
                // otherwise; only an expanding error needs action, because only expanding shows
                // progress.
                String status = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            Radio70129.this.stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        } // onReceive
    } // PlaylistReceiver class

    /**
     * Checks if there is a telephone available on the device.
     *
     * @return Returns true if a telephone is available, false otherwise.
     */
    private boolean isPhoneAvailable() {
        // No telephony service counts as available, so the ringtone option is not hidden on that
        // basis.
        TelephonyManager phoneManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneManager == null) {
            // Always enable the feature when there's no phone API available
            return true;
        } else if (phoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // PHONE_TYPE_NONE is what devices without a phone radio report; ringtone is then left
            // out of the menu and refused by setRingtone.
            return false;
        } else {
            return true;
        }
    }

    /**
     * Asks the user to grant the Write Settings permission in the system settings screen.
     *
     * @param askType        Indicates the type of ringtone (1:ringtone, 2:notification, and 3:alarm)
     * @param selectedtrack  Indicates the index of the selected track.
     */
    private void requestWriteSettingsPermission(int askType, int selectedtrack) {
        // Pending values survive the trip to the settings screen and are used by onActivityResult
        // with request code 50.
        this.pendingPermissionType = askType;
        this.pendingPermissionTrack = selectedtrack;

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system page where the user grants write-settings
                                // access for this package.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing drops the pending request so
                                // onActivityResult will not continue it.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Callback used to handle results from requesting the Write External Storage permission when
     * setting a ringtone, notification sound, or alarm sound.
     *
     * @param requestCode  The integer request code originally supplied to requestPermissions(),
     *                     allowing you to identify who this result came from.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ask types passed as request codes in checkStoragePermission; any
        // other code goes to the base class.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                // Empty grantResults happens when the prompt was interrupted; that case, like a
                // denial, sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Same mapping as checkStoragePermission: 1 to ringtone 1, 2 to notification
                    // 2, 3 to alarm 4.
                    switch (requestCode) {
                        case 1:
                            this.setRingtone(this.pendingPermissionTrack, 1);
                            break;
                        case 2:
                            this.setRingtone(this.pendingPermissionTrack, 2);
                            break;
                        case 3:
                            this.setRingtone(this.pendingPermissionTrack, 4);
                            break;
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes handled by super.
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Verifies whether the Write Settings permission is granted. In Android versions lower than 23, Write Settings
     * permission is granted right away. For Android 23 and above, the permission is granted by the users.
     *
     * @return Boolean value indicating whether the Write Settings permission is granted.
     */
    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23, M) there is no runtime check, so writing settings counts as
        // allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    private void setupAdapter() {
        // Without the recycler nothing can be shown, and autoplay is skipped too.
        if (recycler == null) {
            return;
        }
        // The adapter is created once; later calls only swap in the new playlist so the
        // RecyclerView keeps its scroll state.
        if (recycler.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio70129);
            recycler.setAdapter(adapter);
        } else {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                AudioListAdapter listAdapter = (AudioListAdapter) adapter;
                listAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the row saved by savePlaybackState, 0 when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay needs both a playlist and a connected service; otherwise the request stays
        // pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Starting play based on automatic parameters (i.e. intent from notification, etc.)
                boolean sameList = this.playlist.isSamePlaylist(audioService.getPlaylist());

                // Plays only if the service is stopped, or paused on another list. Example: paused
                // on this same list means no autoplay, so the user's paused track is not
                // restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    this.playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was played, so the intent's track is tried only once.
                autoPlayTrack = -1;
            } else if (this.autoPlayFirst) {
                boolean sameList = this.playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    this.playTrack(0);
                }
            } else {
                // With no autoplay request there is nothing to clear.
                return;
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Hands the given playlist to the audio service, carrying over the current track index when
     * the service already plays an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist; otherwise nothing changes.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // With no service playlist the new list is handed over unchanged, with no index or
            // player state copied.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list equals this.playlist (already the new list when the
                // receiver calls this), the index is left alone. Otherwise the new list must be
                // the same playlist as the service's, or the method returns and the service keeps
                // its other playlist.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only if its item matches the item the
                    // service reports as current. Otherwise the current item is searched in the
                    // new list, first as an item, then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // Fall back to searching by URI.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the list so its rows show the right
                // state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private SharedPreferences getPrefs() {
        // Shared preference file under the AudioActivity name, holding PLAYLIST_MODE and
        // REPEAT_MODE.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * The playlist's mode is used, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Prefers the playlist's mode, then the service's, then SEQUENTIAL when neither exists.
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            // Check playlist
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String text) {
        // The mode is set on this playlist and on the service's playlist, which may be the same
        // object, so both stay in step.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist p2;
        if (this.audioService != null) {
            p2 = this.audioService.getPlaylist();
        } else {
            p2 = null;
        }
        if (p2 != null) {
            p2.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by constant name; the commit is synchronous.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so only the toolbar indicator toggles show a toast.
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        // The service gets the mode through its setter, and this playlist through its field.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by name, like the shuffle mode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    private static String getEventName() {
        // Lower-casing "Radio" gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Returns true when the audio service holds this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // True only with a connected service, a playlist, and the service holding this same
        // playlist, so a true result also guarantees audioService is non-null.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Update advertising code
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void playTrack(int position) {
        // The index is set even if playback cannot start yet, so the list shows the chosen row.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        // Play selected item
        RecyclerView.Adapter adapter = recycler.getAdapter();
        // The item is fetched from the adapter; without an adapter or an item at that position
        // nothing is played.
        AudioItem audioItem = null;
        if (adapter != null) {
            AudioListAdapter listAdapter = (AudioListAdapter) adapter;
            audioItem = (AudioItem) listAdapter.getItem(position);
        }
        if (audioItem != null) {
            if (audioService == null) {
                // Nothing to do except wait for service to spin up.
            } else {
                // The service gets this playlist, autoplay off, and a PLAY intent with the
                // position.
                audioService.setPlaylist(this.playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", position);
                this.startService(intent);
                // Clearing titleView lets updateNowPlaying write the new track's title.
                titleView = null;
                // If not yet bound, binding with the play intent delivers the service and
                // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
                if (this.serviceBound == false) {
                    this.serviceBindRequested = true;
                    this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updateNowPlaying();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        this.playTrack(position);

        // Analytics event
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio70129");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each item's id is the row position and its group id the action, which
        // onContextItemSelected decodes.
        AudioItem audioItem = null;
        // An invalid position adds nothing, so no menu appears for it.
        if (playlist != null && playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
            // Track info is offered only when the row has an item; otherwise the menu shows a
            // generic header.
            if (audioItem == null) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } else {
                // Track title
                menu.setHeaderTitle(audioItem.title);
                // Track info option
                menu.add(
                        6, // Group ID
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }

            if (this.ringtoneEnabled == true) {
                // Ringtone also needs a phone, because setRingtone refuses type 1 without one.
                if (this.isPhoneAvailable() == true) {
                    // Ringtone option
                    menu.add(
                            1, // Group ID
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (this.notificationEnabled == true) {
                // Notification sound option
                menu.add(
                        2, // Group ID
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled == true) {
                // Alarm sound option
                menu.add(
                        3, // Group ID
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled == true) {
                // Share option
                menu.add(
                        4, // Group ID
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets the selected item as either the ringtone, notification, or alarm for the device based on the provided
     * ringtone type.
     *
     * @param position
     * @param ringtoneType
     */
    private void setRingtone(int position, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, item at a valid index, not a
        // live stream, and a phone available for type 1. Each failure shows its own toast, and
        // only a full pass starts SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem ringtone = null;
                if (this.playlist.isValidIndex(position)) {
                    ringtone = this.playlist.getItem(position);
                }
                if (ringtone != null) {
                    // Live streams have no file to use as a sound.
                    if (ringtone.type.isLiveStream() == true) {
                        // Can't set live streams
                        Toast.makeText(
                                this,
                                this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (isPhoneAvailable() == false && ringtoneType == 1) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // The service gets the item, the playlist folder and the ringtone type;
                        // its result comes back as RINGTONE_SET or ERROR broadcasts.
                        Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                        ringtoneService.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", ringtone);
                        ringtoneService.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneService.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(ringtoneService);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(
                    this,
                    this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private String ringtoneTypeName(int ringtoneType) {
        String type;
        // Accepts 1, 2 and 4, the values setRingtone receives in this activity; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case 1:
                type = this.getString(R.string.ringtone);
                break;
            case 2:
                type = this.getString(R.string.notification_sound);
                break;
            case 4:
                type = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return type;
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's reference may yield null, which the null checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshing first fills title, time and buttons as soon as the service exists.
            updateNowPlaying();
            // A paused service on this list starts the blinker so the paused time shows at once.
            if (audioService != null) {
                // Start a blinker for current track time indicator if we have paused state.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this one, with autoplay off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Nothing usable in the service, assign this playlist to it.
                    audioService.setPlaylist(Radio70129.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service already holds this playlist, its instance is adopted so the
                    // activity and service share one object. The adapter is switched to it too. A
                    // different playlist in the service is left as it is.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service already holds this playlist; use its instance.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Pending autoplay runs here whatever the service state, then both requests are
                // cleared; an intent track comes before autoPlayFirst.
                if (autoPlayTrack >= 0) {
                    Radio70129.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    Radio70129.this.playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference is kept.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache file is switched first and the per-activity cache file merged into it, so
            // cache state is ready before any cache call.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio70129_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Also drops playlistLoader along with the bound flag.
            cacheBound = false;
            playlistLoader = null;
        }

    };

    private void updateNowPlaying() {
        // Acts only when the service is bound and holds this playlist.
        if (audioService != null && this.isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when titleView is null, that is before the first
                // lookup or after onStop or playTrack cleared it, so live text from broadcasts is
                // not overwritten.
                if (titleView == null) {
                    Radio70129.this.setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                // A position of -1 shows as "0:00".
                Radio70129.this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // While playing, progressRunnable is scheduled once a second later; it keeps
                // rescheduling itself.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                Radio70129.this.setTimeText("0:00");
            }
            // Buttons follow the service's playing flag.
            Radio70129.this.updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Redraws time (and seek bar when present) from the service, then reposts itself one
            // second later only while the service is still playing, so the loop ends on pause or
            // stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        Radio70129.this.setTimeText(time);
                    } else {
                        // -1 is passed to the seek bar as is, and the time text shows "0:00".
                        seekBar.setProgress(position);
                        Radio70129.this.setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated; the repost goes through
                    // currentTimeView.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        Radio70129.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio70129.this.setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void refreshPlaylist(long maxAge) {
        // Asks the manager to load the saved playlist file, passing the max age in milliseconds;
        // the result arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio70129.PlaylistManager.action.LOAD", null, this, Radio70129_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio70129_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void refreshPlaylistFromResources() {
        // The application context is used for the expand intent.
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio70129.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio70129_PlaylistManager.class);

        // The playlist carrying only name, source, modes and owner is given to the manager as its
        // current playlist before it expands the tracks from the resource arrays passed below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio70129/radio_playlist_295281_130378_70129";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio70129_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", R.array.Radio70129_track_files);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio70129_track_titles);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio70129_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio70129_track_types);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio70129_playlist.json");
        // Asks the manager to save after expanding, so the expanded path needs no save of its own.
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Progress is shown once the expand request is sent, and stopped by PLAYLIST_EXPANDED or
        // an expanding error.
        this.startService(intent);
        // Update any UI that the process is active.
        this.updateRefreshProgress();
    }

    private void updateRefreshProgress() {
        // If the menu item exists, its action view is expanded now and the flag cleared; otherwise
        // the flag is set so onCreateOptionsMenu shows it later.
        boolean startProgress = false;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            // Set the flag so when it's created we display the progress indicator
            startProgress = true;
        }
        this.progressWhenReady = startProgress;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            // The flag is cleared even when there is no item, so a later menu does not show
            // progress.
            MenuItemCompat.collapseActionView(refreshItem);
        }
        this.progressWhenReady = false;
    }

    private void savePlaylist() {
        // The SAVE intent carries only the filename; the playlist is handed over through
        // setCurrentPlaylist just before.
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio70129.PlaylistManager.action.SAVE", null, this, Radio70129_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio70129_playlist.json");
        Radio70129_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void applyToolbarColor(int color) {
        // -1 asks for the theme's text color. If the theme has no toolbar style, the current
        // textColor is kept, which is the default on the first call.
        if (color == -1) {
            // Derive the text color from the toolbar theme.
            int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarStyle));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }
        // Set the dim text color based on text color
        // if we can load that information from the theme.
        this.dimColor = this.textColor;
        // dimColor starts as textColor and becomes the theme's tint of it when a toolbar style
        // exists.
        int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            this.dimColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, toolbarStyle), this.textColor);
        }

        // The same text color tints the play, pause and stop icons, the title and the time, so the
        // controls match the toolbar.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // bgColor -1 means no background color; only the text tint is then applied.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            // The control bar is found by the music_controls id and painted with the toolbar
            // color.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // Text color -1 falls back to the theme in applyToolbarColor.
        this.applyToolbarColor(textColor);
    }

    /**
     * Brings the cache state of the playlist items in line with the cached files and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads playlist and services through it.
         */
        Radio70129 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread. Nothing happens without a playlist and a cache service;
            // the Boolean result tells onPostExecute whether to redraw.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Each cache entry is checked against its file: a cached entry without a file loses
            // cached, and a downloaded one gains cached or drops back to NONE.
            if (playlist != null && activity.audioCacheService != null) {
                // Storage availability decides whether a cached file still counts. Download
                // permission decides whether queued items are started.
                boolean storageAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                // With a playback service, play states are also synced; without one only the
                // cached and downloaded flags are checked.
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // An empty item stands in for another list's track, so no row here counts as
                    // current.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Only items the cache service tracks are checked. A cached entry
                            // whose file is gone or whose storage is missing loses its cached
                            // flag. A DOWNLOADED entry becomes cached if its file exists,
                            // otherwise drops back to NONE.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED items start downloading when allowed and the item is
                                // downloadable and not live. A PLAYING or STREAMING row that is
                                // not the service's current track is set to STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's row gets STREAMING or PLAYING while playing and
                            // PAUSED while paused; any other state leaves it alone.
                            if (sameList && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // Skipping here avoids setting a status and marking a
                                        // change for an idle current track.
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached and downloaded flags are checked,
                    // with the same file rules.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // Already consistent entries are skipped with continue, so
                                    // they do not mark a change.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a cached flag or status was changed.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result is boxed because the task's result type is Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only if the task was not cancelled, something changed and the
            // recycler still exists; a null result would fail when unboxed.
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
