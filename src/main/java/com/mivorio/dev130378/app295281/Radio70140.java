/*
 * Runs a radio playlist screen: tracks are listed in a RecyclerView, playback goes through a bound
 * AudioService, cache work goes through AudioCacheService, and Radio70140_PlaylistManager loads,
 * expands and saves the playlist. Requests to the manager go out as startService intents, with the
 * playlist passed through the manager's static current-playlist slot. Its results return as local
 * broadcasts to PlaylistManagerReceiver, which replaces the playlist field and pushes it to the
 * service. Most controls touch the service only when isPlayingPlaylist finds that its playlist
 * matches this one. onCreate builds or requests the playlist, onStart binds and registers
 * receivers, the connection callback syncs and auto-plays, and onStop saves, unbinds and
 * unregisters.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

/**
 * Acts as its own click listener for the play, pause and stop buttons wired in onCreate. It is
 * also the adapter's item-click and context-menu listener, so row taps reach onItemClick and long
 * presses reach onCreateItemContextMenu. The context menu encodes the chosen action in the menu
 * group id and the track index in the item id, and onContextItemSelected decodes both.
 */
public class Radio70140 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean isFirstRun = true;
    /**
     * Shared by all instances of the screen; isParentReachable asks it whether the parent can be
     * reached, passing the "material" argument.
     */
    private static MivorioActivity.ParentChecker appHelper = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects to AudioCacheService and cleared when it disconnects.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background task that reconciles cache records with files and playback state. onStop cancels
     * it and drops the reference, and onPostExecute checks isCancelled, so a cancelled run never
     * redraws the list.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * ScrollView, onCreate restores it, onPrepareDialog scrolls back to it, and showTrackInfo
     * resets it to 0 for each newly fetched item.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog. setTrackInfo fills these fields and onPrepareDialog
     * hides any section whose string is null or empty. All six fields survive rotation through the
     * instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as
     * GettingTrackInfo, so a rotation during the fetch can restart it: onPrepareDialog for dialog
     * 3 reads it and launches the matching task. It is cleared by showTrackInfo, by cancelling the
     * progress dialog, by a failed asset open and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml. When a live stream's URI equals this value, onPrepareDialog skips
     * the StreamInfoTask and shows the stream with empty stream info. It is restored from and
     * saved to the bundle under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from Radio70140_PlaylistManager rather than being built in
     * place from resource arrays. Only then does onStop save the playlist and onRestart reload or
     * re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and the service are ready. onCreate
     * clears it; the connection callback and refreshList act on it and clear it, and autoPlayTrack
     * takes precedence over it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, held so showRefreshAction and hideRefreshAction can
     * expand or collapse its action view. It stays null until the menu is created, and also when
     * refreshNeeded is false because the item is then removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was requested before the menu item existed, so
     * onCreateOptionsMenu can replay showRefreshAction; it is saved across rotation.
     */
    private boolean progressWanted;
    /**
     * Keeps the refresh item in the options menu. It is set only for expandable playlists and is
     * saved across rotation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it. onCreate uses the restored value to choose a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. It can be the very object the service plays: the connection callback
     * adopts the service's copy when isSamePlaylist matches, and PlaylistManagerReceiver hands the
     * loaded playlist to the service.
     */
    private Playlist playlist;
    private PlaylistLoader cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Holds -1 until onCreate looks up the app accent colour. It is also passed to
     * AppResources.getAppName when fallback share text is built.
     */
    int accentColor;
    /**
     * Permission request waiting on a dialog, the system settings screen or the runtime prompt:
     * the request code and the track index, both -1 when nothing is pending. They carry the choice
     * through onActivityResult and onRequestPermissionsResult and are reset once the request
     * completes or is declined.
     */
    private int pendingPermissionType;
    private int pendingPermissionTrack;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType preferenceMode;
    /**
     * A single Toast reused by showToast, so a new message replaces the visible one instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * Icon and text colour for the control bar, and the tint derived from it. applyThemeColor sets
     * both, either from the toolbar theme or from the swatch text colour.
     */
    private int themeColor;
    private int themeAccent;
    /**
     * serviceBound reflects the live binding. serviceStarting marks a bind that was already
     * requested, so onStart and playTrack do not bind twice before the connection callback fires.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * Gate the ringtone, notification, alarm and share entries of the row context menu and the
     * handlers for them; only sharing starts enabled.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Keeps the share action in the options menu, always shown as an action button; when false the
     * item is removed.
     */
    private boolean shareMenuShown;
    /**
     * Phase of the current-time blink: the next blinker tick shows the time view when this is true
     * and hides it when false, then flips it.
     */
    private boolean titleBlinkOn;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity. It moves
     * dialog work out of fetch callbacks onto that thread.
     */
    private final Handler handler;
    private int rotation;
    /**
     * Track to start automatically, read from the AutoPlayTrack launch extra on a fresh start
     * only; -1 means none. It is cleared once the connection callback or refreshList acts on it.
     */
    private int autoPlayTrack;
    /**
     * Binding to AudioService. Its callback reconciles the two playlists and performs any pending
     * auto-play.
     */
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    /**
     * Drives the blinking time display while playback of this playlist is paused.
     */
    private Blinker blinkController;
    /**
     * Self-rescheduling progress tick, built in the constructor.
     */
    private Runnable progressUpdater;

    /**
     * Runtime permission request codes, also used as the pending permission type.
     * requestStoragePermission and onRequestPermissionsResult map codes 1, 2 and 3 to ringtone
     * types 1, 2 and 4.
     */
    private static final int PERMISSION_REQUEST_SAVE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SAVE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SAVE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Managed dialog id of the track info dialog. The progress dialog shown during the fetch uses
     * the literal id 3.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Shared preferences file for the shuffle and repeat modes. The list scroll position, player
     * state and current index go to the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app295281.AudioActivity";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_POSITION = "listIndex";
    private static final String KEY_PLAYING = "playerState";
    private static final String KEY_TRACK = "currentTrack";
    /**
     * Actions sent to Radio70140_PlaylistManager through startService.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev130378.app295281.Radio70140.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev130378.app295281.Radio70140.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev130378.app295281.Radio70140.PlaylistManager.action.SAVE";
    /**
     * Replies broadcast by the manager, registered in onStart for PlaylistManagerReceiver. The two
     * ringtone actions below are registered for SetRingtoneReceiver.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev130378.app295281.Radio70140.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app295281.Radio70140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app295281.Radio70140.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev130378.app295281.Radio70140.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev130378.app295281.Radio70140.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_SET_RINGTONE = "com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_SET_RINGTONE_ERROR = "com.mivorio.dev130378.app295281.SetRingtoneService.ERROR";
    /**
     * File that the manager loads from and saves to. It is passed by loadPlaylist, expandPlaylist
     * and savePlaylist, and by the reload PendingIntent of the download-and-play menu action.
     */
    private static final String PLAYLIST_FILENAME = "Radio70140_playlist.json";
    /**
     * Merged into the cache service's active file each time the cache service connects.
     */
    private static final String CACHE_FILENAME = "Radio70140_cache.dat";
    private static final String EVENT_PREFIX = "Radio";
    private static final String EVENT_ACTION_PLAY = "Play";
    private static final String EVENT_ACTION_REFRESH = "Refresh";
    private static final String EVENT_ACTION_SHOW_TRACK_INFO = "Show Track Info";
    private static final String EVENT_CATEGORY_STREAM = "Radio70140";

    /**
     * Yields "radio_event": "Radio" lower-cased is "radio", and then the suffix is appended.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets the -1 "none" defaults for colours, pending permission, rotation and auto-play track.
     * It also builds the service connections, the blinker and the progress tick as inner objects
     * that read and write this activity's fields.
     */
    public Radio70140() {
        accentColor = -1;
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
        preferenceMode = PlayerType.STREAM;
        toast = null;
        // Overwritten by applyThemeColor at the end of onCreate once the toolbar theme attribute
        // resolves, and again when onToolbarSwatchReady runs.
        themeColor = -536870913;
        themeAccent = -536870913;
        serviceBound = false;
        serviceStarting = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareMenuShown = true;
        titleBlinkOn = false;
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        // On connect, stores the service, refreshes the controls and starts the blink if this
        // playlist is paused. It then reconciles the playlists and performs any pending auto-play.
        // Disconnect only clears serviceBound; the audioService reference stays until onDestroy.
        serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                startController();
                // Paused playback of this playlist blinks the time display, as
                // AudioServiceReceiver does for the Paused state.
                if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                // Reconciliation needs both playlists. If the service already holds a non-empty
                // playlist that isSamePlaylist matches, the activity adopts the service's object
                // so both share the current index and state. A non-empty playlist that does not
                // match is left playing untouched, and a null or empty one is replaced by ours.
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (audioListAdapter != null) {
                                audioListAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // An explicit auto-play track wins over the generic flag. With autoPlayTrack
                    // 4, track 4 plays, both flags are cleared and the return skips the track-0
                    // branch. autoPlayPending starts track 0 only when no index is set.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                        return;
                    }
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                serviceBound = false;
            }
        };
        // Cache binding: on connect the service is switched to audio_cache.dat, and CACHE_FILENAME
        // is merged afterwards. Disconnect clears the bound flag and cacheObserver.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.mergeCacheFile(CACHE_FILENAME);
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                cacheBound = false;
                cacheObserver = null;
            }
        };
        // Each tick toggles the current-time view between visible and hidden. titleBlinkOn starts
        // false, so the first tick hides the time and the second shows it again. stopBlinking
        // forces the view visible when blinking ends.
        blinkController = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Radio70140.this.currentTimeView != null) {
                    TextView textView;
                    int visibility;
                    if (titleBlinkOn) {
                        textView = currentTimeView;
                        visibility = View.VISIBLE;
                    }
                    else {
                        textView = currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    textView.setVisibility(visibility);
                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });
        // Updates the seek bar and time label from the service, writing 0:00 when the service
        // reports position -1. It reposts itself after 1000 ms only while the service is still
        // playing, so a pause or stop ends the chain. Without a seek bar it posts through
        // currentTimeView instead.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        final int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                    else {
                        final int position = audioService.getPosition();
                        if (position != -1) {
                            setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share line for an item: the title, with any of artist, album and year in
     * parentheses joined by commas, then the URI after a space when hasShareableUri is true.
     * Without a title the bare URI is used. The result is always wrapped in the listening_to
     * string.
     */
    private String nowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Example: title Song, artist Band, no album and year 1999 give "Song (Band,
                // 1999)". With only an album it gives "Song (Album)", and with none of the three
                // the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        if (hasAlbum) {
                            withArtist = withArtist + ", " + album;
                        }
                        details = withArtist;
                        if (hasYear) {
                            details = withArtist + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else {
                // No title: fall back to the URI, or leave the text empty when the URI is missing
                // too.
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { text });
    }

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE or, when it is already
     * granted, sets the sound at once. The request code equals the permission type, so
     * onRequestPermissionsResult can tell which sound was wanted. The track index waits in
     * pendingPermissionTrack until that callback.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        this.pendingPermissionType = requestCode;
        this.pendingPermissionTrack = trackIndex;
        // Not granted: when the platform says a rationale is due, explain first and request only
        // after OK; otherwise prompt directly.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // -2 is the negative button and clears the pending request. -1 is the
                        // positive button and requests the permission with the stored type as the
                        // request code.
                        switch (which) {
                            case -2: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Radio70140.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
                                return;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        // Already granted: permission codes 1, 2 and 3 become setRingtone types 1, 2 and 4,
        // matching ringtoneTypeName. The pending pair is then cleared because no callback will
        // follow.
        switch (requestCode) {
            case PERMISSION_REQUEST_SAVE_RINGTONE: {
                this.setRingtone(trackIndex, 1);
                break;
            }
            case PERMISSION_REQUEST_SAVE_NOTIFICATION: {
                this.setRingtone(trackIndex, 2);
                break;
            }
            case PERMISSION_REQUEST_SAVE_ALARM: {
                this.setRingtone(trackIndex, 4);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Asks the manager service to read the playlist file, passing maxAge in milliseconds; 86400000
     * is 24 hours. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Radio70140_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Called with a fetched item and its stream info. Clearing trackInfoTask and pendingItem first
     * means a rotation from this point no longer restarts the fetch. The UI steps are posted to
     * the handler: close progress dialog 3, store the text, reset the scroll, then show the info
     * dialog, whose onPrepareDialog fills the views.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio70140.this.removeDialog(3);
                    setTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.logEvent(EVENT_PREFIX, EVENT_ACTION_SHOW_TRACK_INFO, Radio70140.this.isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * With real stream info, the title gains the stream description after a blank line. The stream
     * section lists online status, current and unique listeners, peak, maximum and bitrate, one
     * per line. StreamInfo.empty() is matched by identity and treated like null: title only, with
     * an empty stream section. Artist, album and year are always emptied here, so onPrepareDialog
     * hides those sections.
     */
    private void setTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        String shoutcastText;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String property = System.getProperty("line.separator");
            if (streamInfo.getDescription().length() > 0) {
                trackInfoTitle = audioItem.title + property + property + streamInfo.getDescription();
            }
            else {
                trackInfoTitle = audioItem.title;
            }
            shoutcastText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property
                    + getString(R.string.metadata_current_listeners, new Object[] { streamInfo.currentListeners, streamInfo.uniqueListeners }) + property
                    + getString(R.string.metadata_peak_listeners, new Object[] { streamInfo.peakListeners }) + property
                    + getString(R.string.metadata_max_listeners, new Object[] { streamInfo.maxListeners }) + property
                    + getString(R.string.metadata_bitrate, new Object[] { streamInfo.bitrate });
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Applies the shuffle mode to both the screen's playlist and the service's, which may be the
     * same object. It persists the enum name under PLAYLIST_MODE with a synchronous commit and
     * toasts the text if given; menu callers pass null for a silent change.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String text) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Follows the setPlaylistMode pattern for repeat mode, except that the service is told through
     * setRepeatMode rather than by editing its playlist.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog reaches the cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when the service is playing this screen's playlist; if it
     * plays another playlist, play stays visible. The buttons are looked up lazily on first use.
     * Visibility 0 is VISIBLE and 8 is GONE.
     */
    private void updatePlayControls(final boolean playing) {
        final boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service maps the name to. CacheSyncTask uses it to confirm downloads.
     */
    private boolean isCachedFileAvailable(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachePath(path)).exists();
    }

    /**
     * False for a null URI; otherwise true unless the URI equals lastBadHtml.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Reached only when canWriteSettings is false, which happens on API 23 and later. OK opens the
     * system write-settings screen for this package. Its result comes back in onActivityResult
     * with code 50, which continues to requestStoragePermission with the stored type and track.
     * Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingPermissionType = requestCode;
        this.pendingPermissionTrack = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Radio70140.this.pendingPermissionType = -1;
                        Radio70140.this.pendingPermissionTrack = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                        Radio70140.this.startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        return;
                    }
                    default: {
                        Radio70140.this.pendingPermissionType = -1;
                        Radio70140.this.pendingPermissionTrack = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio70140.this.pendingPermissionType = -1;
                Radio70140.this.pendingPermissionTrack = -1;
            }
        });
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service plays another playlist object that does not match the new one,
                // the service is left alone.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Index carry-over: the service's current index is reused if it still points
                    // at the item the service is on. Otherwise the item is looked up in the new
                    // playlist by equality, then by URI. Example: a service index of 2 that
                    // matches its item puts the new playlist at 2. If the index points elsewhere
                    // and the item sits at 5 in the new list, 5 is used. An index outside the new
                    // list is ignored.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // When the service already had a playlist, its playback state is copied onto the
                // new one. Unless the early return above fired, the service then receives the new
                // playlist, even if it had none before.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text. The Toast is made once with an empty message and short duration,
     * then reused.
     */
    private void showToast(final String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", 0);
        }
        if (this.toast == null) {
            return;
        }
        this.toast.setText(text);
        this.toast.show();
    }

    /**
     * -1 means the colour is derived from the text colour of the toolbar theme; any other value is
     * used as given. The accent is the theme's tint for that colour, falling back to the colour
     * itself when the theme attribute is missing. Play, pause and stop icons are tinted with
     * SRC_IN, which recolours them while keeping their shape, and the title and time text take the
     * colour too.
     */
    private void applyThemeColor(final int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeResId));
            }
        }
        else {
            this.themeColor = color;
        }
        this.themeAccent = this.themeColor;
        final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.themeAccent = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, themeResId), this.themeColor);
        }
        final ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.themeColor);
        }
        final TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.themeColor);
        }
        final ImageView stopImage = (ImageView) this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order, and each failure shows a long toast: external storage mounted, playlist
     * present, index valid, item not a live stream, and, for type 1 only, a device with telephony.
     * If all pass, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.ringtoneTypeName(ringtoneType) }), 1).show();
                    }
                    else if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.ringtoneTypeName(ringtoneType) }), 1).show();
        }
    }

    /**
     * Looks up the time view lazily; the text is dropped when the layout has no such view.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Sets the playlist's current index, then starts the service only when the adapter has an item
     * at that index and a service reference exists. The play intent carries the index. titleView
     * is cleared so that startController re-reads the now-playing text. If unbound, the same
     * intent binds the service, and serviceStarting blocks a second bind from onStart; the
     * connection callback then runs startController.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.serviceConnection, 1);
                return;
            }
            this.startController();
        }
    }

    /**
     * statusText is stored even when the view is missing, so the title survives rotation as
     * StatusText and can be compared in AudioServiceReceiver.
     */
    private void setTitle(final String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Maps types 1, 2 and 4 to localized names for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(final int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(resId);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A descriptor with name,
     * automatic source, current shuffle mode and repeat OFF goes into the manager's static slot,
     * and the intent carries the array ids and asks the manager to save when done. The refresh
     * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, this.getApplicationContext(), Radio70140_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio70140/radio_playlist_295281_130378_70140";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = this.getClass().getName();
        Radio70140_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", R.array.Radio70140_track_files);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio70140_track_titles);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio70140_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio70140_track_types);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on the first call; afterwards it only swaps the adapter's playlist. It
     * then scrolls to the saved first row. Auto-play runs only if the service is stopped, or
     * paused on some other playlist, so existing playback of this list is not restarted. Without a
     * playlist or a service nothing is consumed, which leaves the request for the connection
     * callback.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio70140));
        }
        else {
            final AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int position = preferences.getInt(KEY_POSITION, 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Example: a service paused on this same playlist makes samePlaylist true, so
                // nothing starts; a service paused on another playlist starts the requested track.
                // autoPlayTrack is cleared either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Holds the shuffle and repeat modes written by setPlaylistMode and setRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences(PREFS_NAME, 0);
    }

    /**
     * The playlist's mode is used, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes three values to the activity's own preferences with a synchronous commit: the first
     * fully visible row, with 0 used when none is fully visible (-1), and the playlist's player
     * state name and current index. refreshList scrolls back to that row. Nothing is written
     * before the layout manager exists.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt(KEY_POSITION, firstVisiblePosition);
                    if (this.playlist != null) {
                        edit.putString(KEY_PLAYING, this.playlist.playerState.name());
                        edit.putInt(KEY_TRACK, this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists, the screen has a playlist and isSamePlaylist matches it
     * to the service's. Most controls and AudioServiceReceiver use it to ignore playback of other
     * playlists.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Forces the time view visible after stopping, since the blink may have ended on the hidden
     * phase.
     */
    private void stopBlinking() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Below API 23 there is no per-app write-settings permission to check, so it returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present, while phone type 0 (no phone radio)
     * counts as absent. Setting a ringtone requires telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * If the menu item exists, its action view is expanded now; otherwise progressWanted keeps the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean progressWanted;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressWanted = false;
        }
        else {
            progressWanted = true;
        }
        this.progressWanted = progressWanted;
    }

    /**
     * Resets the seek bar and time label to zero, looking up the seek bar lazily.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Collapses the refresh action view and drops any remembered request, so a later menu creation
     * does not show the spinner again.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWanted = false;
    }

    /**
     * Syncs the controls with the service, but only while it plays this screen's playlist. An
     * active service sets the title when titleView is unset, shows the position and starts the
     * one-second progress tick if playing; an inactive one shows 0:00. The play and pause buttons
     * follow the playing flag in both cases.
     */
    private void startController() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.isActive()) {
                if (this.titleView == null) {
                    this.setTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                this.setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                this.setCurrentTime("0:00");
            }
            this.updatePlayControls(this.audioService.isPlaying());
        }
    }

    /**
     * Places the current playlist in the manager's static slot before starting the save, since the
     * intent itself carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Radio70140_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio70140_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Negative indexes are ignored; otherwise the tapped track plays and a play event is logged.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent(EVENT_PREFIX, EVENT_ACTION_PLAY, EVENT_CATEGORY_STREAM);
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action (6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the row index. Each
     * entry appears only when its allowed flag is set, and the ringtone entry also needs
     * telephony. Invalid indexes get no entries.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio70140_activity_title);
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
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio70140.appHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write-settings screen: if the permission is now held and a request is pending,
     * continue to the storage permission step; if not, drop the request. Every request code, this
     * one included, is then passed to the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    this.requestStoragePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control bar and indicator clicks by view id. Play re-hands the playlist to the
     * service and starts its current track (0 without a playlist); pause and stop go straight to
     * the service. Previous and next go through the service only when it plays this playlist.
     * Otherwise they move this playlist's selection locally and redraw the list.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_PREFIX, EVENT_ACTION_PLAY, EVENT_CATEGORY_STREAM);
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
            // with a toast either way.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The cycle starts from the playlist's current repeat mode, or from OFF.
            final Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Example: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
            // each with a toast.
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the track index. Item id -1 and
     * unknown groups go to the superclass. Every known group returns true even when its
     * preconditions fail, so the menu selection counts as handled.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            // Track info: the item is parked in pendingItem and progress dialog 3 is shown;
            // onPrepareDialog for that id starts the fetch.
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Ringtone, notification and alarm share one path. With write-settings access they go
            // straight to the storage permission step; without it they ask for write-settings
            // first. The pending type and index travel with the request.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(PERMISSION_REQUEST_SAVE_RINGTONE, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(PERMISSION_REQUEST_SAVE_RINGTONE, itemId);
                }
                return true;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(PERMISSION_REQUEST_SAVE_NOTIFICATION, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(PERMISSION_REQUEST_SAVE_NOTIFICATION, itemId);
                }
                return true;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(PERMISSION_REQUEST_SAVE_ALARM, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(PERMISSION_REQUEST_SAVE_ALARM, itemId);
                }
                return true;
            }
            case 4: {
                // Share builds the nowPlayingText line for the tapped item and sends it as plain
                // text, falling back to the app-name line when the text is empty.
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String nowPlayingText = this.nowPlayingText(item);
                            final String shareText = nowPlayingText.length() == 0
                                    ? this.getString(R.string.listening_to, new Object[] { AppResources.getAppName(this, accentColor) })
                                    : nowPlayingText;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            }
            // Download, then play: only downloadable, non-live items qualify. A play intent for
            // this track is wrapped in a PendingIntent and handed to the cache download with
            // autoplay on. The bound cache service is called directly when connected; otherwise a
            // DOWNLOAD intent carrying the same PendingIntent starts the service.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator request code, because
                        // PendingIntents with the same request code and equal intents resolve to
                        // one shared token.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                        // Besides the track index and player type, the play intent carries the
                        // playlist id, the manager prefix, the title when present, and a
                        // PendingIntent that loads the playlist file.
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX", Radio70140_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio70140_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            return true;
                        }
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(item.uri, false, true, service);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", service);
                            this.startService(downloadIntent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.logEvent(EVENT_PREFIX, EVENT_ACTION_PLAY, EVENT_CATEGORY_STREAM);
                    }
                }
                return true;
            }
            // Download without playing: a direct call when the cache service is bound, otherwise a
            // DOWNLOAD intent with autoplay false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                    }
                }
                return true;
            }
            // Cancelling a download works only through a bound cache service.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            // Groups 14 and 15 both play the track, like a row tap.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_PREFIX, EVENT_ACTION_PLAY, EVENT_CATEGORY_STREAM);
                return true;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Reset progress: when the row is the current track of the service's playlist, the
            // service is reset and its cached progress set to 0. Any other track only has its
            // cached progress set to 0, and only when the cache service is bound. The list redraws
            // only when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.reset();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Delete cached file: a direct call when bound, otherwise a DELETE intent to the cache
            // service.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * Builds the view, restores saved state and obtains the playlist. An expandable playlist is
     * requested from the manager and arrives later through PlaylistManagerReceiver; any other
     * playlist is built here from the resource arrays. When the manager is already busy loading,
     * nothing new is requested and its broadcast will deliver the playlist.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio70140_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The control bar layout is inflated into the stub; if inflation yields nothing, the
            // stub is hidden.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppResources.getAccentColor(this);
        }
        boolean trackInfoPending;
        // Restoring: trackInfoPending becomes true if the info dialog was showing or a fetch was
        // in flight (a saved GettingTrackInfo item). It then forces a max age of 0 for the
        // playlist load below.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTitle(this.statusText);
            }
            this.progressWanted = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        final Intent intent = this.getIntent();
        // The launch intent is read only on a fresh start, so a rotation does not trigger
        // auto-play again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Radio70140_PlaylistManager.isBusyLoading(this)) {
            // Expandable playlists are marked for the refresh action and loaded from file with a
            // 24-hour max age, or with 0 while track info is showing or pending.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio70140_track_types, R.array.Radio70140_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // Non-expandable: build the playlist synchronously from the four resource arrays
                // with automatic source, current shuffle mode and repeat OFF, then show it.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio70140/radio_playlist_295281_130378_70140";
                final Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this, R.array.Radio70140_track_files, R.array.Radio70140_track_titles,
                        R.array.Radio70140_track_descriptions, R.array.Radio70140_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = this.getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshList();
            }
        }
        else {
            // Manager busy: on a fresh start, expandability is worked out again; after rotation
            // the restored flags already hold it. A running expansion shows the refresh spinner.
            if (bundle == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio70140_track_types, R.array.Radio70140_track_files);
            }
            if (Radio70140_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // Stream 3 is the music stream, so the volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // Colours the controls from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        this.applyThemeColor(-1);
    }

    /**
     * Managed dialogs. Id 2 inflates the track info layout and keeps the view in trackInfoView,
     * where onPrepareDialog fills it and onSaveInstanceState reads its scroll. Id 3 is the
     * indeterminate progress dialog shown during a fetch. Cancelling it cancels the task, drops
     * the pending item and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio70140.this.trackInfoTask != null) {
                            Radio70140.this.trackInfoTask.cancel(true);
                            Radio70140.this.trackInfoTask = null;
                            Radio70140.this.pendingItem = null;
                            Radio70140.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Inflates the options menu. Share is always shown as an action button (flag 2) with its icon,
     * or removed when shareMenuShown is false. The refresh item is kept only for expandable
     * playlists, and a progress request made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuShown) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWanted) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track info fetch and drops the pending item and the service reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only shows a toast. Refresh saves the scroll position, then re-expands
     * the playlist from resources. Share builds its text from the active service, else from the
     * playlist's current item, else from the app name. The shuffle items return false after
     * changing the mode, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaybackPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_PREFIX, EVENT_ACTION_REFRESH, EVENT_CATEGORY_STREAM);
                Analytics.logEvent(EVENT_PREFIX, EVENT_ACTION_REFRESH, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // Active service: its now-playing text, unless empty or equal to no_track, becomes
                // the listening_to line, and a shareable current item's URI is appended after a
                // space. Example: text T and URI U give the listening_to line for T followed by "
                // U".
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    final String serviceText = this.audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, new Object[] { serviceText });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.nowPlayingText(this.playlist.getCurrentItem());
                }
                final String shareText = nowPlayingText.length() == 0
                        ? this.getString(R.string.listening_to, new Object[] { AppResources.getAppName(this, accentColor) })
                        : nowPlayingText;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackPosition();
        this.retainedForConfigChange = false;
    }

    /**
     * Id 2 fills the info dialog, but only while showingTrackInfo is set. The artist, album, year,
     * stream and description sections each have a heading, a divider and a text view. All three
     * are shown with the text when the string is non-empty and set GONE otherwise. A missing title
     * shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out; the
                            // saved offset is restored only when the description section is
                            // visible.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio70140.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        }
        else if (id == 3) {
            // Id 3 starts the fetch for pendingItem. A null item posts an error toast runnable and
            // logs the error. Live streams use StreamInfoTask unless isNewBadHtml is false for the
            // URI, in which case empty info is shown at once. Other items read metadata from the
            // bundled asset, or fetch it remotely by URI.
            final AudioItem item = this.pendingItem;
            if (item == null) {
                if (this.handler != null) {
                    this.handler.post(new Radio70140_TrackInfoToastRunnable(this));
                }
                Analytics.logEvent(EVENT_PREFIX, EVENT_ACTION_SHOW_TRACK_INFO, "Error (AudioItem null)");
                return;
            }
            if (item.type.isLiveStream()) {
                if (this.isNewBadHtml(item.uri)) {
                    this.pendingItem = item;
                    final StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio70140_TrackInfoPlayerListener(this, item));
                    this.trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[] { item.uri });
                    return;
                }
                this.showTrackInfo(item, StreamInfo.empty());
                return;
            }
            this.pendingItem = item;
            final MetadataCallback programInfoCallback = new Radio70140_TrackInfoMetadataCallback(this, item);
            if (item.isAsset()) {
                final MetadataTask metadataTask = new MetadataTask(programInfoCallback);
                this.trackInfoTask = metadataTask;
                try {
                    final String url = item.uri;
                    final String folder = playlist != null ? playlist.folder : null;
                    // Asset path: folder music and URI a.mp3 give music/a.mp3; a null or empty
                    // folder leaves a.mp3.
                    final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                    metadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                    return;
                }
                catch (IOException ex) {
                    // A missing asset abandons the fetch: the task and item are cleared, and
                    // closing the progress dialog is posted to the handler.
                    ex.printStackTrace();
                    this.trackInfoTask = null;
                    this.pendingItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Radio70140.this.removeDialog(3);
                            }
                        });
                    }
                    return;
                }
            }
            final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(programInfoCallback);
            this.trackInfoTask = remoteInfoTask;
            remoteInfoTask.execute(new String[] { item.uri });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runtime permission answer. Codes 1, 2 and 3 set sound types 1, 2 and 4 for the stored track
     * when the first result is granted (0). An empty result array, as for an interrupted request,
     * does nothing. Other codes go to the superclass. The pending pair is cleared in all cases.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SAVE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionTrack, 1);
                }
                break;
            }
            case PERMISSION_REQUEST_SAVE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionTrack, 2);
                }
                break;
            }
            case PERMISSION_REQUEST_SAVE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionTrack, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Back from the stopped state: for expandable playlists only, read the manager's saved status.
     * EXPANDED re-expands from resources, SAVED reloads the file with a 24-hour max age, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Radio70140_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the instance is going through a configuration change; onPause clears the
        // flag.
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The item of a running fetch is stored only when
     * present. The dialog scroll is taken from the live ScrollView only while the info dialog
     * shows; otherwise no scroll offset is written.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWanted);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService unless it is already bound or binding, and registers each of the three
     * local receivers once; a non-null reference means that receiver is already registered. It
     * then refreshes the controls from whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.preferenceMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            final Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.serviceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(ACTION_SET_RINGTONE);
            intentFilter.addAction(ACTION_SET_RINGTONE_ERROR);
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_SAVED);
            intentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            intentFilter.addAction(ACTION_PLAYLIST_ERROR);
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        this.startController();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache sync and unbinds. It then unregisters the receivers and nulls them so onStart
     * registers fresh ones. The cached title and seek bar views are dropped so they are looked up
     * again, and the refresh action is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio70140_PlaylistManager.isBusySaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the control bar background alone; the text colour is applied to the
     * controls either way.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!ACTION_SET_RINGTONE.equals(action)) {
                ACTION_SET_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Handles manager replies. LOADED and EXPANDED install the manager's current playlist with
     * repeat forced OFF and the shuffle mode carried over, sync it to the service and redraw the
     * list; LOADED also saves it and refreshes the controls. NOT_LOADED falls back to expanding
     * from resources, and an ERROR carrying ERROR_EXPANDING hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean useForService = false;
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Decided before the playlist is replaced: the service takes the new playlist when
                // it has none, or when its playlist matches the one being replaced.
                if (Radio70140.this.audioService != null
                        && (Radio70140.this.audioService.getPlaylist() == null || Radio70140.this.audioService.getPlaylist().isSamePlaylist(Radio70140.this.playlist))) {
                    useForService = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the field is replaced, so the shuffle mode comes from the outgoing
                // playlist.
                final Playlist.ShuffleMode playlistMode = Radio70140.this.getPlaylistMode();
                final Playlist loadedPlaylist = Radio70140_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio70140.this.playlist = loadedPlaylist;
                    Radio70140.this.playlist.repeatMode = repeatMode;
                    Radio70140.this.playlist.shuffleMode = playlistMode;
                    Radio70140.this.syncServicePlaylist(Radio70140.this.playlist);
                    Radio70140.this.refreshList();
                    Radio70140.this.savePlaylist();
                    if (useForService) {
                        Radio70140.this.audioService.setPlaylist(Radio70140.this.playlist);
                        Radio70140.this.audioService.playerType = 3;
                    }
                    // With the new playlist in place, the controls and blink reflect the service's
                    // state, blinking if it is paused on this playlist.
                    Radio70140.this.startController();
                    if (Radio70140.this.audioService != null && Radio70140.this.isPlayingPlaylist()
                            && Radio70140.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio70140.this.startBlinking();
                    }
                }
                return;
            }
            if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                Radio70140.this.expandPlaylist();
                return;
            }
            if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                if (Radio70140.this.audioService != null
                        && (Radio70140.this.audioService.getPlaylist() == null || Radio70140.this.audioService.getPlaylist().isSamePlaylist(Radio70140.this.playlist))) {
                    useForService = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playlistMode = Radio70140.this.getPlaylistMode();
                final Playlist expandedPlaylist = Radio70140_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio70140.this.playlist = expandedPlaylist;
                    Radio70140.this.playlist.repeatMode = repeatMode;
                    Radio70140.this.playlist.shuffleMode = playlistMode;
                    Radio70140.this.syncServicePlaylist(Radio70140.this.playlist);
                    Radio70140.this.refreshList();
                    if (useForService) {
                        Radio70140.this.audioService.setPlaylist(Radio70140.this.playlist);
                        Radio70140.this.audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to hand over.
                Radio70140.this.hideRefreshAction();
                return;
            }
            if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_PLAYLIST_ERROR.equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Radio70140.this.hideRefreshAction();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service plays this screen's
     * playlist. STATE_CHANGED updates the title, buttons, blink and progress for each state and
     * redraws the list. POSITION_CHANGED moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED
     * retitles, and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio70140.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause, stops blinking and zeroes the progress. Stopped shows
                    // play and blanks a title that is not already no_track. Playing starts the
                    // progress tick through startController. Paused shows play and blinks the
                    // time.
                    case Preparing: {
                        if (Radio70140.this.audioService != null) {
                            Radio70140.this.setTitle(Radio70140.this.audioService.getNowPlayingText());
                        }
                        Radio70140.this.updatePlayControls(true);
                        Radio70140.this.stopBlinking();
                        if (Radio70140.this.seekBar != null) {
                            Radio70140.this.seekBar.setProgress(0);
                        }
                        Radio70140.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio70140.this.resetProgress();
                        Radio70140.this.updatePlayControls(false);
                        Radio70140.this.stopBlinking();
                        if (Radio70140.this.statusText != null && !Radio70140.this.statusText.equals(Radio70140.this.getString(R.string.no_track))) {
                            Radio70140.this.setTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio70140.this.startController();
                        Radio70140.this.updatePlayControls(true);
                        Radio70140.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Radio70140.this.updatePlayControls(false);
                        Radio70140.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Radio70140.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio70140.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    Radio70140.this.seekBar.setProgress(position);
                    Radio70140.this.setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                final int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                Radio70140.this.setCurrentTime(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // Empty text becomes no_track. Non-empty text is blanked while the service is
                    // stopped and the shown title is something other than no_track, matching the
                    // Stopped case.
                    if (Radio70140.this.audioService != null && Radio70140.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio70140.this.statusText != null
                            && !Radio70140.this.statusText.equals(Radio70140.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = Radio70140.this.getString(R.string.no_track);
                }
                Radio70140.this.setTitle(text);
                return;
            }
            if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio70140.this.setTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Works in the background to reconcile the cache records of every playlist item with the files
     * on disk and with the service's playback, stopping early if cancelled. The result says
     * whether anything changed, and onPostExecute redraws the list only then and only if the task
     * was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio70140 owner;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                final boolean cacheReady = NetworkUtils.isCacheAvailable();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (owner.audioService != null) {
                    final boolean isServicePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    final AudioItem currentItem = isServicePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            // For a tracked URI: a cached flag without a readable file is cleared,
                            // and a DOWNLOADED record is marked cached if its file exists or else
                            // reset to NONE. QUEUED items are downloaded when downloads are
                            // allowed. PLAYING or STREAMING records become STOPPED unless the item
                            // is current in the service's playlist.
                            if (owner.audioCacheService.isTracked(url)) {
                                final CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(cacheReady && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheReady && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setCached(url, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrentItem)) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of the service's playlist gets STREAMING or PLAYING
                            // while playing and PAUSED when paused; in any other state it gets no
                            // update.
                            if (isServicePlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run, and each tracked item that
                    // reaches an update counts as a change.
                    final int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (owner.audioCacheService.isTracked(url)) {
                                final CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (cacheReady && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setCached(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheReady && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setCached(url, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                final AudioCacheService service = owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // The list is redrawn only after a run that was not cancelled and changed something.
            if (!this.isCancelled() && changed && owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
