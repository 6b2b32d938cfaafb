/*
 * Shows a radio station list as a screen that plays its tracks through a bound AudioService. The
 * playlist is either built directly from resource arrays or, when those arrays describe an
 * expandable list, loaded and expanded by Radio234219_PlaylistManager, which reports back through
 * local broadcasts. onStart binds the audio service and registers three receivers, and onStop
 * saves, unbinds and unregisters them. Between those calls, service broadcasts drive the
 * play/pause buttons, title line and time display, but only while this screen's playlist is the
 * one the service holds. Context-menu actions for track info, setting sounds, sharing and
 * downloads rely on shared fields that survive dialogs, permission round trips and recreation.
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
import android.graphics.Color;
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

public class Radio234219 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // global (static) configuration data
    private static boolean enabled = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent
     * section named by PARENT_SECTION can be reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    private static final String PARENT_SECTION = "material";

    /**
     * These codes serve three roles: context-menu group ids, runtime-permission request codes and
     * the keys that requestSetAsSound and onRequestPermissionsResult map to RingtoneManager types.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 3;

    /**
     * Ids for the legacy showDialog mechanism. Showing the loading dialog is what starts a lookup,
     * in onPrepareDialog, and the info dialog then displays the fields that populateTrackInfo
     * filled in.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_LOADING_DIALOG = 3;

    /**
     * Background colour from the toolbar swatch, applied to the music control bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    // local copy of what we last set the GUI to, in case the activity is paused
    private String statusText;

    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; almost every use
     * checks it for null because broadcasts and clicks can arrive before binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheServiceConnection. When audioCacheService is null, the download, delete and
     * download-and-play actions fall back to starting AudioCacheService with explicit intents.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver mRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistReceiver;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    // view that can be accessed by onPrepareDialog()
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog's description, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog after layout; showTrackInfo resets it to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by populateTrackInfo, saved and restored across
     * recreation, and read by onPrepareDialog; an empty or null value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up. It is set before the loading dialog is shown and
     * cleared when results arrive, the lookup is cancelled or the asset fails to open; it is saved
     * as a Parcelable so a recreated activity treats the lookup as still running.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled when the loading dialog is cancelled and in onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * The volatile modifier makes a write from any thread visible to the next read; isNewBadHtml
     * compares a track's uri against this value, and it is saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a list the playlist manager must expand; it decides
     * whether onCreate loads, onRestart reloads or re-expands, and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is started as soon as both the service and the playlist are ready, in
     * onServiceConnected or refreshPlaylistView.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration change retains instance data and cleared again in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Menu item whose action view carries the refresh animation; it is null when the menu is not
     * built or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the animation should be running, so onCreateOptionsMenu can start it if the
     * request came before the menu existed; it is also saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True from the moment showTrackInfo shows the info dialog until OK or cancel closes it; saved
     * so the dialog content is rebuilt after recreation.
     */
    boolean showingTrackInfo;

    /**
     * The activity's copy of the playlist. When the service already holds the same playlist,
     * onServiceConnected replaces this with the service's instance so both sides share one index
     * and state.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingTask;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The value -1 means the accent colour has not been fetched yet; onCreate fills it once.
     */
    int accentColor = -1;

    /**
     * Hold a request across a permission dialog or the system settings screen: pendingRequestCode
     * keeps the sound-type code (1 to 3) and pendingSoundType keeps the track index. The value -1
     * in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * A single Toast is reused, so a new message replaces the visible one instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Both colours are overwritten by applyThemeColors, which onCreate calls; toolbarColorValue
     * tints the controls and themedColor holds the theme-adjusted variant.
     */
    private int toolbarColorValue = 0xdfffffff;
    private int themedColor = 0xdfffffff;

    /**
     * serviceBound means onServiceConnected has run. serviceStarting means a bind is already in
     * flight, so onStart does not bind twice; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
     * checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Visibility the next blinker tick applies to the time view; it flips on every tick.
     */
    private boolean timeBlinkVisible = false;

    /**
     * The no-argument Handler attaches to the looper of the thread that creates the activity, so
     * runnables posted here reach the UI even when the poster is a background callback.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none, and it is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService. On connect, the screen and the service agree on one
     * playlist and any pending auto-play is started.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to its service in serviceRef, which is cast to the
            // concrete AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            isRadio();
            refreshPlaybackUi();
            // Resumes the blinking time display if the service is paused on this screen's
            // playlist.
            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // Make sure we are synced with the service
            if (playlist != null && audioService != null) {
                // Three cases: the service holds a non-empty copy of this playlist (adopt the
                // service's instance), it holds nothing or an empty list (hand ours over), or it
                // holds a different non-empty list (leave it playing untouched).
                Playlist plBack = audioService.getPlaylist();
                if (plBack != null && plBack.size() != 0) {
                    if (playlist.isSamePlaylist(plBack)) {
                        // If the saved playlist was the one playing, use it
                        playlist = plBack;
                        // Every hand-over to the service in this class sets this same player type
                        // value, matching the PLAYER_TYPE extra sent in its intents.
                        audioService.playerType = 3;
                        // Auto-play follows the cache setting, which is fixed to false for this
                        // screen.
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(plBack);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // An explicit track from the launch intent takes priority over the generic
                // auto-play of track 0; the early return makes sure only one of them runs.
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
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service: on connect, switch to the shared cache file first,
     * then merge this screen's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio234219_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // On disconnect, the pending loader reference is dropped along with the bound flag.
            cacheBound = false;
            pendingTask = null;
            isCacheEnabled();
        }
    };

    // toggles the visibility of the current time while playback is paused
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms for as long as the service reports playing; once playback
     * stops, the next run does not repost, so the loop ends by itself. A position of -1 from the
     * service is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // With a seek bar, the next tick is posted on the seek bar and the method
                        // returns; without one, the time view carries the repost.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isRadio();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * These constant answers fix this screen's behaviour: it is not a podcast, it is radio, it
     * shows now-playing text and it does not use the cache.
     */
    private static boolean isPodcast() {
        return false;
    }

    private static boolean isRadio() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Lower-cases "Radio_event", giving "radio_event".
     */
    private static String getEventName() { return ("Radio" + "_event").toLowerCase(); }

    /**
     * Builds a share line from the item's title and details. For example, title "Song", artist
     * "A", no album and year "1999" give "Song (A, 1999)", and a shareable uri is appended after a
     * space. With no title the item's uri is used alone, and a null item gives an empty core. The
     * result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                result = title;
                // Details go in parentheses with ", " only between the parts present: artist,
                // album, year; album alone gives "Song (Album)".
                if (haveArtist || haveAlbum || haveYear) {
                    result = title + " (";
                    if (haveArtist) {
                        result += artist;
                        if (haveAlbum) {
                            result += ", " + album;
                        }
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveAlbum) {
                        result += album;
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String streamUri = item.uri;
                if (streamUri != null && streamUri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Sets a track as a ringtone, notification or alarm sound once storage write permission is
     * held. Both pending fields are set first because the permission answer arrives later, in
     * onRequestPermissionsResult, keyed by the request code.
     */
    private void requestSetAsSound(int soundType, int index) {
        pendingRequestCode = soundType;
        pendingSoundType = index;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {

            // When Android wants a rationale, a confirm dialog explains the request first. OK then
            // asks with pendingRequestCode as the request code, while Cancel or dismissal clears
            // both pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio234219.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            } else {
                // The sound type doubles as the request code, so onRequestPermissionsResult can
                // tell which sound was asked for.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        soundType);
            }
        } else {
            // Permission is already held: map the screen's code to the RingtoneManager type and
            // save straight away. Any other code saves nothing, and the pending fields are still
            // cleared.
            switch (soundType) {
                case SOUND_TYPE_RINGTONE: {
                    saveAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case SOUND_TYPE_NOTIFICATION: {
                    saveAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case SOUND_TYPE_ALARM: {
                    saveAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAge milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio234219.PlaylistManager.action.LOAD", null,
                this, Radio234219_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio234219_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Package-private entry for lookup results. Lookup state is cleared immediately on the calling
     * thread, while the dialog swap is posted to handler so it runs on the handler's looper
     * whatever thread called.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The loading dialog is removed rather than dismissed, so the next lookup gets
                    // a freshly built one; the info fields are filled before showDialog so
                    // onPrepareDialog reads current values.
                    removeDialog(TRACK_INFO_LOADING_DIALOG);
                    populateTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    Analytics.logEvent("Radio", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which can
     * be a different object, then persists it by name under PLAYLIST_MODE. commit writes
     * synchronously. A null or empty message skips the toast, as the options-menu callers use.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Repeat mode goes to the service through its setter and to the activity's playlist directly,
     * and is persisted under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Fills the dialog fields for one item. The comparison with StreamInfo.empty() is by
     * reference, so only a real result adds the stream section.
     */
    private void populateTrackInfo(final AudioItem item, final StreamInfo info) {
        String shoutCastText = "";
        if (info != null && info != StreamInfo.empty()) {
            String nl = System.getProperty("line.separator");
            // With a non-empty stream description the title becomes the item title, a blank line
            // and the description; otherwise it is the item title alone.
            trackInfoTitle = info.getDescription().length() > 0 ? item.title + nl + nl +
                    info.getDescription() : item.title;
            // A non-zero status reads as online and zero as offline; listener counts, peak,
            // maximum and bitrate each follow on their own line.
            shoutCastText = getString(info.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            shoutCastText += nl + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
            shoutCastText += nl + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
            shoutCastText += nl + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
            shoutCastText += nl + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutCastText;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections for every lookup.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; back or
     * outside-tap dismissal goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playing is true and this screen's playlist is the
     * service's, so another screen's playback shows play here. Exactly one of the two buttons is
     * visible; the buttons are looked up lazily because they come from an inflated stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the cache
     * service's path for it exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri is never new.
     */
    boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * On Android 6 and later, changing system sounds needs the write-settings grant, which only
     * the system settings screen can give. OK opens that screen for this package with request code
     * 50, and onActivityResult resumes the request from the pending fields.
     */
    private void requestWriteSettings(int soundType, int index) {
        pendingRequestCode = soundType;
        pendingSoundType = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev130378.app295281"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service, keeping the track that is playing. If the service's list
     * differs from the activity's playlist but is the same logical playlist as newPlaylist, the
     * current index is carried over. If the service holds a different playlist, it is left alone.
     * If the service holds nothing, newPlaylist is handed over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if its item matches what the service
                    // is actually playing; otherwise the playing item is searched in newPlaylist,
                    // first as an item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // The carried index is applied only if newPlaylist accepts it, so an item
                    // missing from the new list leaves newPlaylist's own index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the new list whenever the service
                // already had a playlist, including when the lists are equal.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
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
     * Colours the play, pause and stop buttons, the title and the time with the toolbar text
     * colour. White is treated as having no swatch colour, so the toolbar theme's text colour is
     * used instead, if the theme attribute resolves; otherwise the previous value stays.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == Color.WHITE) {
            int defaultStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (defaultStyle != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, defaultStyle));
                toolbarColorValue = textColor;
            }
        } else {
            toolbarColorValue = textColor;
        }
        themedColor = toolbarColorValue;
        // themedColor starts as the chosen colour and is replaced by the theme's tint of it when
        // the toolbar theme resolves.
        int defaultStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (defaultStyle != 0) {
            themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, defaultStyle),
                    toolbarColorValue);
        }
        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) { btn.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN); }
        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) { btn.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN); }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) { tv.setTextColor(toolbarColorValue); }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) { tv.setTextColor(toolbarColorValue); }
        btn = (ImageView) findViewById(R.id.stop);
        if (btn != null) { btn.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN); }
    }

    /**
     * Checks in turn that external storage is mounted, that a playlist exists, that the index is
     * valid and that the item is not a live stream, showing a specific toast for each failure. A
     * ringtone also needs telephony, while notification and alarm sounds do not. The copy is done
     * by SetRingtoneService, whose result arrives as a local broadcast.
     */
    private void saveAsSound(int index, int soundType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem linkItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (linkItem != null) {
                    if (linkItem.type.isLiveStream()) {
                        // a live stream can't be used as a sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", linkItem);
                        intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up lazily and cached; onStop does not clear it, unlike the title and
     * the seek bar.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Starts the track at index through the service. The item is taken from the adapter, so a
     * missing adapter or a null item does nothing beyond moving the playlist cursor. recyclerView
     * must already exist, as onCreate sets it.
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
            Intent audioIntent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
            startService(audioIntent);
            // refreshPlaybackUi sets the title only while trackTitleView is null, so clearing it
            // makes the next refresh fetch the service's new now-playing text.
            trackTitleView = null; // force GUI update
            // If the service is not bound yet, binding and returning defer the UI refresh to
            // onServiceConnected.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * statusText keeps the last text so it can be saved and restored, even when the view is
     * missing.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, and callers pass the mapped types only.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. A descriptor carrying the name, source, current shuffle mode and repeat OFF is
     * registered as the manager's current playlist before the intent goes out, and
     * PLAYLIST_EXPANDED later delivers the result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio234219.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio234219_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = "Radio234219/radio_playlist_295281_130378_234219";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getPlaylistMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.ownerClassName = getClass().getName();
        Radio234219_PlaylistManager.setCurrentPlaylist(pb.build());
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio234219_track_files);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio234219_track_titles);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio234219_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio234219_track_types);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio234219_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAnimation();
    }

    /**
     * Shows the current playlist in the RecyclerView and starts any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            // set up the initial adapter
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio234219));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the scroll position that savePosition stored under listIndex, defaulting to the
        // top.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int restoredIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(restoredIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play never interrupts active playback of this list: it plays only if the
                // service is stopped, or paused on another playlist (&& binds tighter than ||). A
                // requested track is consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track and without a pending auto-play there is nothing to
                // start, and the return skips the flag reset.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE; this file stores the shuffle and repeat choices.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", 0);
    }

    /**
     * Priority order: the activity's playlist, then the service's shuffle mode, then SEQUENTIAL
     * when neither is available.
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

    /**
     * Stores the first fully visible row as listIndex, with -1 (no fully visible row) treated as
     * 0, plus the playlist's player state and current index. commit writes synchronously, which
     * matters because onPause calls this.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate for most UI updates: true only when the service is bound and holds the same
     * playlist as this screen.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The view is forced visible so stopping mid-blink never leaves the time hidden.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only an explicit PHONE_TYPE_NONE
     * blocks ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise refreshAnimating stays
     * true, so onCreateOptionsMenu calls this again once the item is available.
     */
    private void showRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // the menu isn't ready yet, so start the animation once it is
            pending = true;
        }
        refreshAnimating = pending;
    }

    /**
     * The seek bar is looked up lazily because onStop clears it.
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

    private void hideRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Brings the title, time and buttons in line with the service, but only while this playlist is
     * active. The title is set only when trackTitleView is null, after onStop or playTrack cleared
     * it, and the progress loop starts only while playing.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static current slot, so that slot must be set before
     * the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio234219.PlaylistManager.action.SAVE", null,
                this, Radio234219_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio234219_playlist.json");
        Radio234219_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Negative positions, such as the "no position" value a list can report, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio234219");
    }

    /**
     * The group id encodes the action and the item id carries the track position;
     * onContextItemSelected decodes both. Track info is offered only for a non-null item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem menuItem = playlist.getItem(position);
            if (menuItem != null) {
                menu.setHeaderTitle(menuItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio234219_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with this screen's parent section.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, PARENT_SECTION);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the grant is
     * now present, the pending request runs again and proceeds to the storage-permission check;
     * otherwise the pending fields are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // we came from the write settings screen
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    requestSetAsSound(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service as intents; prev and next
     * move playback when this list is active, or else only the local cursor; the two indicators
     * cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over first so the play intent's index refers to this
                    // list; without a playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio234219");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When this list is playing, the service moves the track. Otherwise only the local
                // cursor moves and the list is redrawn so the highlighted row follows.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the mode
                // getPlaylistMode reports.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode; without a playlist it starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * Processes a click on one of the items of a track's context menu.
     *
     * @param item the selected menu item; its group identifies the action and its id the track
     * @return true if the selection was handled here, otherwise the result of the default handling
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items with id -1 did not come from the track menu, so they go to the default handling;
        // for the others the item id is the track position.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        boolean trackPlay = false;
        switch (groupId) {
            // Only records the item and shows the loading dialog; onPrepareDialog starts the
            // actual lookup.
            case 6: {
                // Track Info
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(itemId);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        pendingItem = infoItem;
                        showDialog(TRACK_INFO_LOADING_DIALOG);
                    }
                }
                break;
            }
            case 1: {
                // ringtone
                if (ringtoneEnabled) {
                    // The write-settings grant is checked first, and requestSetAsSound then checks
                    // the storage permission, so a sound can need two consent steps.
                    if (canWriteSettings()) {
                        requestSetAsSound(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                // share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem linkItem = playlist.getItem(itemId);
                        if (linkItem != null) {
                            // buildNowPlayingText always wraps its text in the listening_to
                            // string, and the app-name line is a fallback.
                            String nowPlaying = buildNowPlayingText(linkItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppResources.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // Android reuses an existing PendingIntent whose request code and intent
                        // match, ignoring extras, which would otherwise replace the index or
                        // title.
                        int requestId = IdGenerator.next();
                        Playlist listCopy = playlist;
                        String title = item2.title;
                        Intent playIntent = new Intent(
                                "com.mivorio.dev130378.app295281.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                        if (listCopy != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", listCopy.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio234219_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", title);
                        }
                        // The play intent carries a second PendingIntent that reloads the saved
                        // playlist file, alongside the playlist id and manager prefix.
                        Intent playlistLoadIntent =
                                Radio234219_PlaylistManager.createLoadIntent(this, "Radio234219_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        PendingIntent pendingPlay = PendingIntent.getService(this, requestId,
                                playIntent, 0);
                        if (pendingPlay != null) {
                            // The download starts through the bound cache service if there is one;
                            // otherwise a DOWNLOAD intent with AUTOPLAY set to true passes the
                            // same play PendingIntent along.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item2.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT",
                                        pendingPlay);
                                startService(downloadIntent);
                            }
                            trackPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    // Downloads are refused for live streams and for items that are not
                    // downloadable; with no bound cache service, AUTOPLAY is false.
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item2.uri);
                            serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel Download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Play
                playTrack(itemId);
                trackPlay = true;
                break;
            }
            // Pause and stop act only on the current track of the list the service is playing.
            case 16: {
                // Pause
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case 18: {
                // Start from Beginning
                if (audioService != null && playlist != null) {
                    // For the current track of the active list, the player is reset and saved
                    // progress is zeroed. For any other track only the saved progress is zeroed,
                    // which needs the cache service. The list is redrawn only when something
                    // changed.
                    boolean didStop = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        didStop = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        didStop = true;
                    }
                    if (didStop) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete Download
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item2.uri);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev130378.app295281.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item2.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // The analytics event is logged only for actions that began playback.
        if (trackPlay) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio234219");
        }
        return true;
    }

    /**
     * Builds the screen, restores the track-info and menu state, and decides how the playlist is
     * obtained: directly from resources, by asking the manager to load, or by waiting for a
     * manager that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio234219_activity_title);

        // The stub is inflated with the radio control layout; NO_ID keeps the stub's own id on the
        // inflated layout, which onToolbarSwatchReady looks up as music_controls.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            View infStub = vs.inflate();
            if (infStub == null) {
                vs.setVisibility(View.GONE);
            }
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppResources.getAccentColor(this);
        }

        // A lookup counts as in progress if the dialog was showing or a pending item was saved.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) { setTitleText(statusText); }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // The launch intent's auto-play track is read only on a fresh start, so recreation does
        // not replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle: an expandable list is loaded from its saved file, and any
        // other list is built here from the four resource arrays.
        if (!Radio234219_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio234219_track_types,
                    R.array.Radio234219_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms; while track info is
                // shown or being fetched it is 0.
                long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? 24L * 60L * 60L * 1000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
                b.name = "Radio234219/radio_playlist_295281_130378_234219";
                Playlist.PlaylistBuilder tracks = b.fromResources(this,
                        R.array.Radio234219_track_files, R.array.Radio234219_track_titles,
                        R.array.Radio234219_track_descriptions, R.array.Radio234219_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading or expanding, and its broadcast will deliver the
            // playlist. Only a fresh start recomputes the expandable flags; after recreation the
            // saved values stay.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio234219_track_types,
                        R.array.Radio234219_track_files);
            }
            if (Radio234219_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, ll);

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }
        // White selects the theme's default text colour until onToolbarSwatchReady supplies the
        // real swatch.
        applyThemeColors(Color.WHITE);
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it each time it
     * is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case TRACK_INFO_LOADING_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the loading dialog stops the lookup and removes the dialog,
                        // but only while a task is recorded.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_LOADING_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the action bar when sharing is visible. The refresh item stays
     * only when needRefresh is set, and any animation requested before the menu existed is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Any running lookup is cancelled and references are dropped before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Processes a click on one of the options menu items.
     *
     * @param item the selected menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here go to the superclass. The shuffle cases leave handled false, so
        // after changing the mode they also reach the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the expanded list arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio234219");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                // The service's now-playing text is preferred unless it is the no_track
                // placeholder, and a shareable uri is appended after a space. Without a service
                // track, the playlist's current item is used; if both are empty, the app name is
                // used.
                if (audioService != null && audioService.hasTrack()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 &&
                            !serviceTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppResources.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (handled) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saving on pause keeps the list position even if the process is killed afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        configChanging = false;
    }

    /**
     * Runs each time a dialog is shown, including after recreation. For the info dialog it fills
     * each section (heading, divider, text) and hides the sections whose value is empty. For the
     * loading dialog it starts the lookup that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll position is applied in a posted runnable because the
                        // ScrollView can only scroll after it has laid out the new text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == TRACK_INFO_LOADING_DIALOG) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream with a new uri gets a stream-info task. A live stream whose uri
                // matches lastBadHtml skips the network and shows the dialog straight away with
                // empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.PlayerListener listener = new Radio234219_TrackInfoPlayerListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                MetadataCallback listener = new Radio234219_TrackInfoMetadataCallback(this, item);
                if (item.isAsset()) {
                    MetadataTask metadata = new MetadataTask(listener);
                    currentTask = metadata;
                    try {
                        String audioFile = item.uri;
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist folder: folder "radio" and uri "a.mp3"
                        // open "radio/a.mp3", while a null or empty folder opens "a.mp3".
                        String path = playlistFolder != null && !"".equals(playlistFolder)
                                ? playlistFolder + "/" + audioFile : audioFile;
                        metadata.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_LOADING_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item gets a remote metadata task for its uri.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                currentTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to look up, so the dialog is closed with a failure
            // message.
            if (handler != null) {
                handler.post(new Radio234219_TrackInfoToastRunnable(this));
            }
            Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types that requestSetAsSound used. A cancelled request
     * yields an empty result array, hence the length check. pendingSoundType holds the track index
     * here, and both pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SOUND_TYPE_RINGTONE: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SOUND_TYPE_NOTIFICATION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SOUND_TYPE_ALARM: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Coming back to a stopped screen: if the manager last expanded the list, expand again; if it
     * last saved it, reload it with the 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio234219_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the change as a configuration change; onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is captured only while the info dialog is showing;
        // otherwise the last stored value is saved again.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedState.putBoolean("NeedRefreshAction", needRefresh);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless a bind is already done or in flight. It
     * then registers the service, ringtone and playlist receivers with the local broadcast
     * manager, each only if not already registered, and finally refreshes the UI.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            // Start and bind to the service
            serviceStarting = true;
            Intent audioServiceIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null,
                    this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
            bindService(audioServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                mBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (mRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mRingtoneReceiver = new SetRingtoneReceiver();
            if (mRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(mRingtoneReceiver, filter);
            }
        }
        if (mPlaylistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app295281.Radio234219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio234219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio234219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio234219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio234219.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistReceiver = new PlaylistManagerReceiver();
            if (mPlaylistReceiver != null) {
                mBroadcastManager.registerReceiver(mPlaylistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only if the manager is not already saving or expanding, to avoid
        // overlapping writes to the same file.
        if (playlistExpandable && !Radio234219_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null) {
            mBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (mRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mRingtoneReceiver);
            mRingtoneReceiver = null;
        }
        if (mPlaylistReceiver != null) {
            mBroadcastManager.unregisterReceiver(mPlaylistReceiver);
            mPlaylistReceiver = null;
        }
        // Cached views are dropped so the next refreshPlaybackUi re-reads the title; the animation
        // is hidden because the menu may be rebuilt.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAnimation();
    }

    /**
     * A white background leaves the control bar's colour as it is, while the text colour is always
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != Color.WHITE) {
            toolbarColor = bgColor;
            LinearLayout buttonBar = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonBar != null) { buttonBar.setBackgroundColor(toolbarColor); }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Compares the action against the set and error actions; neither branch changes the
            // activity's state.
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager broadcasts: a loaded or expanded list replaces the activity's
     * playlist and is handed to the service, a missing saved list triggers an expansion, and an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = false;
            if ("com.mivorio.dev130378.app295281.Radio234219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This check runs before the playlist field is replaced, so it asks whether the
                // service holds nothing or the previous version of this list.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    attachToService = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                // The shuffle mode is read from the old playlist before replacement, so the user's
                // choice survives a reload, while repeat falls back to the default OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio234219_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Only a loaded list is saved again; the expanded path relies on the manager's
                    // SAVE_AFTER_EXPANDING extra.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isPodcast();
                    isRadio();
                    refreshPlaybackUi();
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("com.mivorio.dev130378.app295281.Radio234219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev130378.app295281.Radio234219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    attachToService = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio234219_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                hideRefreshAnimation();
                return;
            }
            if (!"com.mivorio.dev130378.app295281.Radio234219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app295281.Radio234219.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf requires the extra to name a PlaylistStatus constant.
                // Only ERROR_EXPANDING has a visible effect, hiding the animation.
                String status = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Mirrors service broadcasts in the UI, ignoring all of them while the service is playing a
     * different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to name a PlaybackState constant exactly.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets the time.
                    // Stopped clears the progress and blanks the title unless it already shows
                    // no_track. Playing refreshes everything. Paused starts the blinking time.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        isPodcast();
                        isRadio();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after any state change so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, which shows as the start of the
                    // track.
                    int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                isRadio();
                int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String text = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. While the service is stopped,
                // new text is blanked unless the title already shows the placeholder.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
                return;
            }
            if (!"com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = playlist;
            boolean changed = false;
            if (list != null && audioCacheService != null) {
                boolean storageReadable = NetworkUtils.isCacheAvailable();
                boolean storageWritable = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem current = isActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag whose file is missing, or whose storage cannot
                                    // be read, is cleared.
                                    if (!(storageReadable && isCachedFileAvailable(cacheItem.fileName))) {
                                        audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setCached(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are downloaded only when downloads are allowed and
                                // the item is a downloadable track that is not a live stream.
                                if (storageWritable && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        audioCacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !isCurrent)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Only the current track of the active list gets a live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. When the
                            // player is neither, the track is skipped without a state change.
                            if (isActive && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only the cached-file checks run; tracks whose flag
                    // already matches their file are skipped.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReadable && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setCached(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            // The Boolean result reports whether any cache entry changed, which decides the redraw
            // in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The adapter is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
