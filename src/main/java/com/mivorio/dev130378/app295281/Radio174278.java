/*
 * Drives a screen that lists the tracks of one playlist, plays them through a bound AudioService
 * and offers per-track actions such as track info, sharing, caching and setting a ringtone. The
 * playlist is built straight from four array resources in onCreate or, when those resources are
 * expandable, comes from the Radio174278_PlaylistManager service. That service is asked by intent
 * to LOAD, EXPAND or SAVE and answers with local broadcasts that PlaylistManagerReceiver handles
 * through a shared playlist slot. onStart binds the audio service and registers three local
 * receivers, and onStop undoes both and saves the playlist. Track info starts with the
 * DIALOG_METADATA progress dialog, whose preparation launches a background task; showTrackInfo
 * then swaps it for DIALOG_TRACK_INFO, filled from the fields setTrackInfo sets.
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
 * The activity is its own click listener for the play, pause and stop buttons wired in onCreate.
 * refreshPlaylistView also passes it to the AudioListAdapter as both the row-click and the
 * context-menu listener, so taps and long-presses on rows come back to onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio174278 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Ids for the activity's managed dialogs. showDialog creates each one once through
     * onCreateDialog and runs onPrepareDialog on every show. DIALOG_METADATA is the spinner shown
     * while info is fetched, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_METADATA = 3;

    /**
     * Request codes for the storage permission. Each one maps to a RingtoneManager type, both in
     * handleRingtonePermission and in onRequestPermissionsResult, so the code alone tells which
     * kind of sound to set once the permission answer returns.
     */
    private static final int PERMISSION_RINGTONE_REQUEST_CODE = 1;
    private static final int PERMISSION_NOTIFICATION_REQUEST_CODE = 2;
    private static final int PERMISSION_ALARM_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult. It is
     * kept apart from the permission codes 1 to 3 so onActivityResult can tell this flow from the
     * others.
     */
    private static final int PERMISSION_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Context-menu group ids. onContextItemSelected dispatches on the group id, while the item id
     * carries the list position of the row the menu was opened for.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DESCRIPTION = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NO_QUEUE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_UNCACHE = 19;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, sent as the MAX_AGE_MILLISECS extra of a LOAD request.
     * onCreate sends 0 instead while track info is showing or being fetched.
     */
    private static final long PLAYLIST_EXPIRATION = 86400000L;

    /**
     * Marker for "no color given". applyToolbarColors reads the toolbar theme instead when it gets
     * this value, and onToolbarSwatchReady leaves the controls' background alone for it.
     */
    private static final int COLOR_UNSET = -1;

    private static boolean enabled;

    static {
        enabled = true;
    }

    // Parent activity detection.
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // UI colors.
    private int toolbarColor;
    /**
     * Starting values. Both are replaced by applyToolbarColors, which runs at the end of onCreate
     * and again when a toolbar swatch arrives.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * in instance state and compared with the "no track" string so a stopped player's title is
     * cleared only once.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so every use is
     * guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Both are filled by cacheServiceConnection. CacheSyncTask and the context-menu actions call
     * the cache service directly when it is set and fall back to intents when it is not.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop. The null checks there keep each one from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate. The receivers registered here only get in-process broadcasts, so
     * onCreate has to run before onStart uses it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop so a running cache pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * State of the track-info dialog. setTrackInfo fills the fields, onPrepareDialog reads them,
     * and onSaveInstanceState and onCreate carry them across recreation. trackInfoScrollY restores
     * the scroll position of the description.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched and the task fetching it. showTrackInfo, the progress
     * dialog's cancel and onDestroy clear them. A non-null pendingItem after recreation makes
     * onCreate treat track info as still in progress.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * The URI whose track-info page last failed, read by isNewTrackInfoHtml. Because it is
     * volatile, a write from any thread is seen by later reads on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Set in onCreate from the track resources, or restored from saved state. It decides whether
     * the playlist comes from the playlist manager, and whether onRestart reloads it and onStop
     * saves it.
     */
    private boolean playlistExpandable;
    /**
     * When true and no specific track is requested, the first track is played once the service
     * connects or the playlist view refreshes. onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean retainingInstance;

    // Views
    protected RecyclerView recycler;
    /**
     * Created in onCreate. refreshPlaylistView scrolls it to the saved row, and savePlaybackState
     * reads the first fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item exists only when needRefreshAction is set. refreshProgressing records
     * a progress request made before the menu was built, so onCreateOptionsMenu can replay it;
     * both flags survive recreation.
     */
    private MenuItem refreshItem;
    private boolean refreshProgressing;
    private boolean needRefreshAction;
    /**
     * True while DIALOG_TRACK_INFO is open. Its OK button and cancel clear it, and
     * onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;

    // Playlist vars.
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader currentTask;

    /**
     * Views are looked up lazily by the setters below. onStop nulls trackTitleView and seekBar, so
     * the next lookup finds the views again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until onCreate fills it from AppResources.getAccentColor. The share actions pass it to
     * AppResources.getAppName when no track text is available.
     */
    int defaultArtId = -1;

    /**
     * The ringtone action and list row waiting on a permission answer; -1 means none. Every dialog
     * outcome, onRequestPermissionsResult and a refused write-settings return reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single Toast, created on first use and reused, so a new message replaces the shown text
     * instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * serviceBound is true between onServiceConnected and either onServiceDisconnected or onStop.
     * audioServiceBinding blocks a second bindService call while one is still pending.
     */
    private boolean serviceBound = false;
    private boolean audioServiceBinding = false;

    /**
     * Menu switches. The first three start false, so onCreateItemContextMenu adds no ringtone,
     * notification or alarm entries unless they are changed.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped by each blink tick to alternate the elapsed-time view between shown and hidden.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created on the thread that builds the activity, so runnables posted from callbacks run
     * there, where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int rotation = -1;

    // Set when a track playback is requested while the AudioService is not yet
    // connected.
    private int autoPlayTrack = -1;

    /**
     * Runs when the audio service binding completes. It adopts or hands over the playlist and then
     * runs any playback that was requested before the binding existed.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The service instance is read through the binder's serviceRef, so later steps check
            // audioService for null before using it.
            final ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // This runs before the playlist is synced below, so it only updates the UI when the
            // activity's playlist already matches the one the service holds.
            syncPlaybackUi();

            // Check the playback state.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Reconnecting while our playlist is paused restarts the blinking time display
                // that the pause state normally triggers.
                startBlinking();
            }

            // Three cases follow. If the service holds a non-empty playlist that is the same as
            // ours, the service's instance is adopted. If it holds none or an empty one, ours is
            // handed over. If it holds a different non-empty playlist, it is left alone.
            if (playlist != null && audioService != null) {
                final Playlist listeningPlaylist = audioService.getPlaylist();

                if (listeningPlaylist != null && listeningPlaylist.size() != 0) {
                    // Use the playlist the service is already playing, so the
                    // selected track matches what is actually playing.
                    if (playlist.isSamePlaylist(listeningPlaylist)) {
                        // Adopting the service's instance makes the current index and state shown
                        // in the list match real playback, and the adapter is repointed at it.
                        playlist = listeningPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(listeningPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A requested track wins over pendingAutoPlay, and the return skips the track-0
                // branch. For example, a launch with AutoPlayTrack = 4 plays index 4 and clears
                // both flags.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }

                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Callbacks for the cache service binding. On connect, the shared cache file name is selected
     * first and this screen's own cache file name is merged second.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            final ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio174278_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // A disconnect drops the cache service flag and the current loader reference together.
            currentTask = null;
        }
    };

    // Toggles the visibility of the elapsed time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // With a seek bar the repost goes through the seek bar; without one, through the
                // time view.
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Radio174278.this.progressRunnable, 1000L);
                    return;
                }

                final int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(Radio174278.this.progressRunnable, 1000L);
            }
        }
    };

    /**
     * Builds the share and now-playing sentence for one item. With a title, the text is title,
     * then " (artist, album, year)" using only the non-empty parts, then the URI if it is
     * shareable. For example, "Song" with an empty artist, album "LP" and year "1999" gives "Song
     * (LP, 1999)".
     */
    private String getNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            final String title = item.title;

            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                nowPlayingText = title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";

                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum)
                            nowPlayingText += ", " + album;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";

                    nowPlayingText += item.uri;
                }
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0)
                    nowPlayingText = item.uri;
            }
        }

        // The text is placed into the listening_to string; a null item gives that string with an
        // empty value.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stores the pending request before anything else, because the rationale dialog, the
     * permission result and the write-settings return all resume from these fields. If storage
     * access is already granted, the sound is set at once and the pending fields are cleared.
     */
    private void handleRingtonePermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Shown when the user denied earlier and Android asks for an explanation. OK
                // re-requests with the stored code, while Cancel or dismissing clears the pending
                // request.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio174278.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The answer arrives in onRequestPermissionsResult with this requestCode, which
                // that method maps back to a sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSION_RINGTONE_REQUEST_CODE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION_REQUEST_CODE:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM_REQUEST_CODE:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with the given maximum
     * age. The reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long millisecs) {
        final Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio174278.PlaylistManager.action.LOAD",
                null, this, Radio174278_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME",
                "Radio174278_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
        startService(intent);
    }

    /**
     * Clearing the pending fields first keeps a later recreation from treating the fetch as
     * unfinished. The dialog swap is posted to the handler so it runs on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // DIALOG_METADATA is rebuilt and prepared again. The scroll position is reset
                    // so new info opens at the top.
                    removeDialog(DIALOG_METADATA);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    Analytics.logEvent("Radio", "Show Track Info",
                            isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the mode to both our playlist and the service's, which may be the same object. The
     * mode name is then stored under PLAYLIST_MODE, and a toast appears only for a non-empty
     * message; the options menu passes null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        final Playlist listeningPlaylist = audioService != null ? audioService
                .getPlaylist() : null;
        if (listeningPlaylist != null)
            listeningPlaylist.shuffleMode = shuffleMode;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference synchronously before returning.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the service's repeat mode first, then our playlist's, then stores the mode name under
     * REPEAT_MODE. A null or empty message suppresses the toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    // Fills the track info dialog fields, using the stream's server info when available.
    private void setTrackInfo(final AudioItem item, final StreamInfo info) {
        String shoutcast;

        // The else branch runs when info is null or is the same object StreamInfo.empty() returns,
        // which is what onPrepareDialog passes for a URI that failed before.
        if (info != null && info != StreamInfo.empty()) {
            final String lineSep = System.getProperty("line.separator");

            // A non-empty server description is added after a blank line. For example, title
            // "Morning" with description "Jazz" gives "Morning", two line separators, then "Jazz".
            trackTitle = info.getDescription().length() > 0 ? item.title + lineSep
                    + lineSep + info.getDescription() : item.title;

            // Five lines: online or offline (online when status is non-zero), current and unique
            // listeners, peak listeners, max listeners and bitrate, joined with the platform line
            // separator.
            shoutcast = ""
                    + getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSep
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                    + lineSep
                    + getString(R.string.metadata_peak_listeners,
                    info.peakListeners) + lineSep
                    + getString(R.string.metadata_max_listeners,
                    info.maxListeners) + lineSep
                    + getString(R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }

        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back presses and outside taps, which press neither button.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when show is true and our
     * playlist is the one the service holds; for example, show = true while another playlist plays
     * still leaves play visible.
     */
    private void updateControlButtons(final boolean show) {
        final boolean playlistPlaying = show && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (playlistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the path is null or empty. Otherwise it checks
     * that the file exists at the path the cache service resolves. CacheSyncTask calls this from
     * its background thread.
     */
    private boolean isCachedFileAvailable(final String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    // Track info is only fetched again if this URI was not the last one that failed.
    private boolean isNewTrackInfoHtml(final String uri) {
        // A null URI is never new. While lastBadHtml is null, any non-null URI counts as new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then explains the need. OK opens the system write-settings
     * screen for this package, and its return is handled in onActivityResult under code 50; Cancel
     * or dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings screen directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                                startActivityForResult(intent,
                                        PERMISSION_WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Keeps the selected track of a freshly loaded playlist in step with the
    // playlist the audio service is playing, then hands it to the service.
    private void syncListeningPlaylist(final Playlist newPlaylist) {
        // The receivers call this after assigning the new playlist to the field, so the isEqualTo
        // check below compares the service's playlist with the new one.
        if (audioService != null && newPlaylist != null) {
            final Playlist listeningPlaylist = audioService.getPlaylist();
            if (listeningPlaylist != null) {
                // prepare runs before the comparisons below.
                Playlist.prepare();
                if (!listeningPlaylist.isEqualTo(playlist)) {
                    // A different playlist in the service is left playing untouched, and the new
                    // one is not handed over.
                    if (!listeningPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first as an item and then by URI. For example, a current item whose URI sits
                    // at row 5 of the new list gives index 5.
                    int index = listeningPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(listeningPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new playlist's own selection
                    // alone.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied even when the playlists are equal, so the list can
                // show the live state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service holds no playlist or the same one. A different playlist
            // returned above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the single reused toast gets the new text and
     * is shown again.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * COLOR_UNSET means "use the toolbar theme's text color". If the theme attribute is missing,
     * themeColor keeps its previous value. The accent color is the theme's tint of themeColor, or
     * themeColor itself.
     */
    private void applyToolbarColors(int color) {
        // If toolbar color was unchanged, get the color theme.
        if (color == COLOR_UNSET) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (attr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, attr));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        // By default, accent color is theme color.
        accentColor = themeColor;

        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (attr != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, attr), themeColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, and the title and time text take
        // the same color. Views missing from the layout are skipped.
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        final TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null)
            trackTitleText.setTextColor(themeColor);

        final TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null)
            timeCurrentText.setTextColor(themeColor);

        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The checks run in this order: external storage mounted, playlist present, valid row, not a
     * live stream, and phone support for a ringtone. Each failure shows its own message, and
     * success hands the item, folder and type to SetRingtoneService.
     */
    private void setRingtone(final int position, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position)
                        : null;

                if (selectedItem != null) {
                    // A live stream is refused with a message naming the sound type.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed on devices without it.
                        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM",
                                    selectedItem);
                            intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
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
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use; if the layout has no such view, the text is dropped.
     */
    private void setTimeText(String s) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(s);
    }

    /**
     * The index is set on our playlist before the adapter lookup. If the adapter has no item for
     * that index, nothing is sent to the service, though the selection has already moved.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        final AudioItem selectedItem = adapter != null ? (AudioItem) adapter
                .getItem(index) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play command goes through startService with the track index, after the playlist
            // has been handed over above.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
            startService(intent);

            // Force showing "Preparing to play..." until the next state change.
            trackTitleView = null;

            // Without a binding, the same intent is bound and this returns; onServiceConnected
            // then brings the UI up to date.
            if (!serviceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Because trackTitleView was just cleared, this call sets the title from the service's
            // now-playing text.
            syncPlaybackUi();
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text still reaches the
     * saved state.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Always OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        // PlaylistManagerReceiver applies this to playlists that are loaded or expanded, so they
        // start with repeat off until the user changes it.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps the three RingtoneManager types to display names for setRingtone's messages. Any other
     * type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private static String getEventName() {
        // Lower-cases "Radio" and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist descriptor with name, source, shuffle mode, repeat off and owner class,
     * and puts it in the manager's shared slot before starting the service, so it is in place when
     * the EXPAND request is handled.
     */
    private void expandPlaylist() {
        // Expand the raw resource playlist in the background, using a
        // PlaylistManager service.
        final Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio174278.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio174278_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio174278/radio_playlist_295281_130378_174278";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio174278_PlaylistManager.setSharedPlaylist(builder.build());

        // The four extras name parallel array resources: row i of files, titles, descriptions and
        // types describes track i. SAVE_AFTER_EXPANDING has the manager write the result file
        // itself.
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio174278_track_files);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio174278_track_titles);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio174278_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio174278_track_types);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME",
                "Radio174278_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The progress shown here is hidden again on PLAYLIST_EXPANDED or on an ERROR_EXPANDING
        // status.
        showRefreshProgress();
    }

    /**
     * Does nothing before onCreate has found the recycler view.
     */
    private void refreshPlaylistView() {
        if (recycler == null)
            return;

        // The first call creates the adapter with this activity as both listeners; later calls
        // only swap in the current playlist.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio174278));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore scrolled list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Restores the row saved under listIndex by savePlaybackState; 0 when nothing was saved.
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Restore player state
        if (playlist != null && audioService != null) {
            // Auto-play proceeds only if the service is stopped, or paused on a different
            // playlist, because && binds tighter than ||. A service paused on this playlist is not
            // restarted.
            if (autoPlayTrack >= 0) {
                final boolean listeningToThis = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !listeningToThis)
                    playTrack(autoPlayTrack);

                // The requested track is cleared whether or not it was played, so a later refresh
                // does not retry it.
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                final boolean listeningToThis = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !listeningToThis)
                    playTrack(0);
            } else {
                // With nothing requested, the method returns before touching pendingAutoPlay.
                return;
            }

            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for the shuffle and repeat modes, separate from
        // getPreferences(MODE_PRIVATE), which holds the list position and player state.
        return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The local starts null, so the block below always runs. The playlist's mode comes first,
        // then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Runs from onPause and before a refresh. It stores the first fully visible row, or 0 when
     * none is fully visible or the list is empty, plus the player state and current index when a
     * playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // continues pausing.
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // Compares only playlist identity through isSamePlaylist, so a paused or stopped service
        // holding our playlist still counts.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stopping the blinker forces the time visible, since the last tick may have left it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // From Android 6.0 the user has to allow modifying system settings; earlier versions grant
        // it with the app, so the method returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean isPhoneCapable() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE returns false, which
        // hides the ringtone menu entry and blocks the ringtone type.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the menu built, the refresh item's action view is expanded and the pending flag
     * cleared. Before that, the flag is set so onCreateOptionsMenu can replay the request.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgressing = false;
        } else {
            refreshProgressing = true;
        }
    }

    /**
     * Zeroes the seek bar and shows "0:00", finding the seek bar on first use.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setTimeText("0:00");
    }

    /**
     * The pending flag is cleared even when the menu was never built, so a later menu build does
     * not start progress again.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        refreshProgressing = false;
    }

    /**
     * Acts only while the service holds our playlist. The title is set only when the title view is
     * not yet resolved, which happens after playTrack or onStop clear it.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                final int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                // Restarts the once-a-second progress loop when playback is running.
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
            } else {
                setTimeText("0:00");
            }

            // Play and pause visibility follow the service's playing state.
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * The current playlist goes into the manager's shared slot before the SAVE request starts, so
     * the manager can read it.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio174278.PlaylistManager.action.SAVE",
                null, this, Radio174278_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME",
                "Radio174278_playlist.json");
        Radio174278_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio174278");
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // No menu entries are added for an invalid row or a missing playlist.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        final AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The row's position is used as the item id of each entry, so onContextItemSelected
            // can recover which row was chosen.
            menu.add(MENU_GROUP_DESCRIPTION, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both its flag and telephony support; the others depend only on
        // their flags.
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio174278_activity_title);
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
        // Class names from an array resource that the parent-activity logic uses.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The settings screen reports no useful result code, so the grant is checked directly. If it
     * is allowed and a request is pending, the flow continues to the storage permission step;
     * otherwise the pending request is dropped. super is called in every case.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent intent) {
        if (requestCode == PERMISSION_WRITE_SETTINGS_REQUEST_CODE) {
            // Requesting WRITE_SETTINGS permission has a different flow
            // on M and greater.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    handleRingtonePermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        if (v == null)
            return;

        final int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // The playlist is handed over before the play command, so the index sent refers to
                // this playlist. With no playlist, index 0 is sent.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio174278");
            }
        } else if (viewId == R.id.pause) {
            // Send the PAUSE command by its intent.
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            // Send the STOP command by its intent.
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // While the service holds our playlist, previous is sent to the service. Otherwise
            // only the list's selection moves and the rows are redrawn; nothing starts playing.
            if (isPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, reading the current mode through
            // getPlaylistMode.
            final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist
            // counts as OFF, so the first press sets ONE_TRACK on the service.
            final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the row position; -1 marks an item that does not belong to a row,
        // which goes to the superclass.
        final int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();

        // Opens the progress dialog for the row; its preparation in onPrepareDialog starts the
        // actual fetch for pendingItem.
        if (groupId == MENU_GROUP_DESCRIPTION) {
            if (playlist != null) {
                final AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingItem = selectedItem;
                    showDialog(DIALOG_METADATA);
                }
            }
            return true;
        }

        switch (groupId) {
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Ringtone, notification and alarm share a two-step flow: write-settings
                    // access first, then storage permission in handleRingtonePermission. Either
                    // step may leave and return through the pending fields.
                    if (canWriteSettings()) {
                        handleRingtonePermission(PERMISSION_RINGTONE_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_RINGTONE_REQUEST_CODE,
                                position);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(PERMISSION_NOTIFICATION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION_REQUEST_CODE,
                                position);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(PERMISSION_ALARM_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_ALARM_REQUEST_CODE, position);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                // The share text is the row's now-playing sentence, or the app name inside
                // listening_to when that sentence is empty. A missing playlist or item shows an
                // error, and nothing is shared.
                if (shareEnabled) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            final String listeningToText = getNowPlayingText(selectedItem);
                            String text;
                            if (listeningToText.length() == 0) {
                                text = getString(
                                        R.string.listening_to,
                                        AppResources.getAppName(Radio174278.this, defaultArtId));
                            } else {
                                text = listeningToText;
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    // Only remote items that are not live streams can be downloaded.
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // PendingIntents that differ only in extras are treated as the same one,
                        // so separate request codes from IdGenerator keep this download's play
                        // intent and load intent from replacing others.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = selectedItem.title;

                        // Intent that starts playback once the download is done.
                        final Intent playIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio174278_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", title);
                        }
                        // The nested load intent lets the receiver of the play intent reload this
                        // screen's saved playlist file before playing the index.
                        final Intent loadIntent = Radio174278_PlaylistManager.buildLoadIntent(this,
                                "Radio174278_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);

                        // Without a PendingIntent the download is not started; true is returned so
                        // the menu event is still consumed.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound, it is called directly; otherwise the same
                        // request is sent as a DOWNLOAD intent with AUTOPLAY true and the pending
                        // play intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
                        } else {
                            final Intent intent = new Intent(
                                    "com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI",
                                    selectedItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio174278");
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // A plain download, with AUTOPLAY false on the intent path.
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri);
                        } else {
                            final Intent intent = new Intent(
                                    "com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI",
                                    selectedItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_NO_QUEUE:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio174278");
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only on the row that is current in our playlist while the
                // service holds it.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_RESET:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // For the current row of the playing playlist, the player is reset and the
                    // stored progress set to 0. For any other row, only the stored progress is
                    // reset, and only when the cache service is bound. The list is redrawn only if
                    // something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();

                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case MENU_GROUP_UNCACHE:
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        // Deletes the cached file directly when bound, else through a DELETE
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            final Intent intent = new Intent(
                                    "com.mivorio.dev130378.app295281.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Not handled. Let MivorioActivity process it.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // broadcastManager is set right after super, before onStart registers receivers with it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio174278_activity_title);

        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // Set the layout resource, and then inflate it. Hide the ViewStub
            // if nothing was inflated.
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated controls keep the id from their own layout instead of
            // taking a replacement id.
            musicControlsStub.setInflatedId(View.NO_ID);
            final View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Initialize RecyclerView
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the recycler view, so it can skip full layout passes.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (defaultArtId == -1)
            defaultArtId = AppResources.getAccentColor(this);

        boolean resumeTrackInfo;
        // Recreation restores the dialog text, refresh flags and expandability. resumeTrackInfo
        // becomes true if the info dialog was open or a fetch was still pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            resumeTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                resumeTrackInfo = true;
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
                setTrackTitle(statusText);
            }

            refreshProgressing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            resumeTrackInfo = false;
        }

        final Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not replay them.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // If the manager is already loading, the playlist arrives through PlaylistManagerReceiver
        // and no new request is sent here.
        if (!Radio174278_PlaylistManager.isLoading(this)) {
            // Before doing anything, determine if the playlist is
            // expandable or a file list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio174278_track_types,
                    R.array.Radio174278_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // If track info is showing, don't hit the network just to
                // populate the playlist.
                loadPlaylist(!showingTrackInfo && !resumeTrackInfo ? PLAYLIST_EXPIRATION : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four parallel arrays
                // and shown immediately, with no manager request.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio174278/radio_playlist_295281_130378_174278";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio174278_track_files,
                        R.array.Radio174278_track_titles,
                        R.array.Radio174278_track_descriptions,
                        R.array.Radio174278_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While a load is running, a fresh start recomputes the flags that a recreation
            // restores from the bundle, and progress is shown if the manager is expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio174278_track_types, R.array.Radio174278_track_files);
            }

            if (Radio174278_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Lets the hardware volume keys control the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads an ad into the content ad layout.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Runs last so the control views already exist when they are tinted.
        applyToolbarColors(COLOR_UNSET);
    }

    /**
     * Managed dialogs are built once per id and then reused until removeDialog; onPrepareDialog
     * fills them on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_METADATA: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next request
                // rebuilds it and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_METADATA);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown as an action with its icon when sharing is enabled; otherwise it
        // is removed.
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. Capturing it here lets a progress
        // request made earlier be replayed now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshProgressing)
                showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the superclass's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again when the delayed ad callback fires.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch keeps its completion code from running for this destroyed activity;
        // the item and service reference are dropped as well.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            // The scroll position is saved before the playlist is rebuilt, so refreshPlaylistView
            // can restore it afterward.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio174278");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String listeningToText = "";

                // While the service has a track, even from another playlist, its text is shared
                // unless it is the "no track" text, followed by the URI when shareable. Otherwise
                // the selected row is shared, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    // While audio is active, share the current track title if
                    // it is not "No track", and the URL if it is shareable.
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                        listeningToText = getString(R.string.listening_to, title);

                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (listeningToText.length() > 0)
                            listeningToText += " ";

                        listeningToText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // When no player is active, share the selected track.
                    listeningToText = getNowPlayingText(playlist.getCurrentItem());
                }

                String text;

                if (listeningToText.length() == 0) {
                    text = getString(
                            R.string.listening_to,
                            AppResources.getAppName(this, defaultArtId));
                } else {
                    text = listeningToText;
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Send the STOP command by its intent.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        // Unhandled items go to the superclass, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else
            return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved each time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each of the five sections shows its heading, divider and text only when its value is
            // non-empty, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if (trackTitle != null && (trackTitle.length() > 0)) {
                        textView.setText(trackTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && (trackArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && (trackAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && (trackYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Server info
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && (trackShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll the dialog contents to the saved position.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text; scrolling earlier would hit content that has not been measured
                            // yet.
                            scrollView.post(new Runnable() {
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_METADATA) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams query the stream server unless this URI failed last time, in which
                // case the dialog opens at once with empty server info.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfoHtml(item.uri)) {
                        this.pendingItem = item;

                        final StreamInfoTask.PlayerListener callback = new Radio174278_TrackInfoPlayerListener(this, item);

                        final StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                this.pendingItem = item;

                final MetadataCallback callback = new Radio174278_TrackInfoMetadataCallback(this, item);

                // Bundled assets are read from the playlist folder. For example, folder "music"
                // and URI "a.mp3" open "music/a.mp3"; with no folder, the URI is used alone.
                if (item.isAsset()) {
                    final MetadataTask task = new MetadataTask(callback);
                    pendingTask = task;
                    try {
                        final String fileName = item.uri;
                        final String audioFolder = playlist != null ? playlist.folder : null;
                        final String path = audioFolder != null && !"".equals(audioFolder)
                                ? audioFolder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // A failed open clears the pending fetch, then removes the dialog and
                        // shows an error on the handler's thread.
                        e.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_METADATA);
                                    Toast.makeText(Radio174278.this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }

                // Items that are neither live streams nor assets are read remotely by URI.
                final RemoteInfoTask task = new RemoteInfoTask(callback);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // A missing pending item closes the dialog with an error and logs the case.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_METADATA);
                        Toast.makeText(Radio174278.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
            Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The row comes from pendingTrackIndex, stored before the request. A denial or an empty
        // result array leaves the sound unset.
        switch (requestCode) {
            case PERMISSION_RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning from the stopped state re-runs the manager step for its last recorded status:
        // EXPANDED expands again, and SAVED loads the file with the 24-hour age limit.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Radio174278_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(PLAYLIST_EXPIRATION);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys match the ones onCreate reads. The dialog's scroll position is taken from the live
        // view only while the dialog is showing.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding starts with the START action and player type 3, and is skipped while already
        // bound or binding.
        if (!serviceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for the service's state, now-playing text, position, track-change and error
        // broadcasts. onStop unregisters and nulls it, so each start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Receives the two result broadcasts of the ringtone service.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Receives the manager's loaded, not-loaded, saved, expanded and error broadcasts.
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app295281.Radio174278.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio174278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio174278.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio174278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio174278.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // On a first start the binding has not completed yet, so audioService is still null and
        // this does nothing; onServiceConnected runs it again.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving.
        if (playlistExpandable && !Radio174278_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also clears the binding flag, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            audioServiceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next syncPlaybackUi refresh the title, and setters
        // look the views up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        // A swatch color tints the controls' background. The muted color goes to
        // applyToolbarColors, which falls back to the theme when it equals COLOR_UNSET.
        if (vibrantColor != COLOR_UNSET) {
            toolbarColor = vibrantColor;

            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(mutedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that the superclass installs as the content view.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Reacts to the playlist manager's replies, reading the resulting playlist from its shared
     * slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev130378.app295281.Radio174278.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist is replaced: true when the service holds no
                // playlist, or holds one that is the same as the old one here.
                boolean autoLoaded = false;

                if (audioService != null) {
                    final Playlist listeningPlaylist = audioService.getPlaylist();
                    if (listeningPlaylist == null || audioService.getPlaylist().isSamePlaylist(playlist))
                        autoLoaded = true;
                }

                // Apply the current repeat and shuffle settings to the loaded playlist.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist loadedPlaylist = Radio174278_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist replaces the field and takes the repeat and shuffle
                    // modes read above, before being synced with the service and shown.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncListeningPlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded playlist is written back to its file right away.
                    savePlaylist();

                    if (autoLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // Sync play/pause.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Matches the blinking display to a service that is already paused on this
                        // playlist.
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev130378.app295281.Radio174278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No previously saved playlist, so expand the raw playlist to
                // create a new one.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app295281.Radio174278.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, except the manager has already saved the result and
                // refresh progress is hidden even when no playlist arrived.
                boolean autoLoaded = false;

                if (audioService != null) {
                    final Playlist listeningPlaylist = audioService.getPlaylist();
                    if (listeningPlaylist == null || audioService.getPlaylist().isSamePlaylist(playlist))
                        autoLoaded = true;
                }

                // Apply the current repeat and shuffle settings to the expanded playlist.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist expandedPlaylist = Radio174278_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncListeningPlaylist(playlist);

                    refreshPlaylistView();

                    if (autoLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev130378.app295281.Radio174278.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.mivorio.dev130378.app295281.Radio174278.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status travels as an enum name; only ERROR_EXPANDING changes the UI, by
                // hiding refresh progress.
                final String statusName = intent
                        .getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Turns playback broadcasts into title, time, seek bar and button changes, returning early
     * when our playlist is not the service's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Only do something if our playlist is playing. If some other
            // playlist is playing, that's not our business.
            if (!isPlaylistPlaying())
                return;

            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);

                // Preparing shows the service's text and the pause button and zeroes progress.
                // Stopped resets progress, shows play and clears the title unless it is already
                // "no track". Playing resyncs and stops blinking, and Paused shows play and blinks
                // the time.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updateControlButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControlButtons(false);
                        stopBlinking();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        syncPlaybackUi();
                        updateControlButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updateControlButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change, so each row can reflect the new
                // state.
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates set the time text and, when the seek bar is known, its
                // progress.
                if (seekBar != null) {
                    final int position = intent.getIntExtra(
                            "com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra(
                            "com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
                // An empty text shows the "no track" string instead of a blank title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // If the current audio service state is STOPPED and the
                    // current status text is something other than "No track",
                    // then just clear the status text. This makes sure we don't
                    // loop infinitely.
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title slot; a missing message leaves the title
                // unchanged.
                final String errorMessage = intent
                        .getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Brings the cache state of every playlist item in line with the cached
    // files and the current playback state.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Radio174278 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean progressChanged = false;

            // Nothing is checked without a playlist and a bound cache service. The loops check for
            // cancellation before each item.
            if (playlist != null && activity.audioCacheService != null) {
                final boolean cacheAllowed = NetworkUtils.isCacheAvailable();
                final boolean queueDownload = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    final boolean listeningToThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist plays, the empty item stands in as the playing one, so
                    // no row matches it.
                    final AudioItem playingAudioItem = listeningToThis ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (null == item) {
                            continue;
                        }

                        final String fromUri = item.uri;
                        final boolean thisIsPlayingAudioItem = item.isSameAs(playingAudioItem);

                        if (activity.audioCacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                            // A cached item whose file is missing, or when caching is not allowed,
                            // loses its cached flag. A DOWNLOADED item not yet flagged becomes
                            // cached if its file exists, or goes back to NONE. For example, cached
                            // = true with cacheAllowed false gives setCached(false) and a change.
                            if (cacheItem.cached) {
                                boolean isCached = cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName);

                                if (!isCached) {
                                    activity.audioCacheService.setCached(fromUri, false);
                                    progressChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName);

                                if (isCached) {
                                    activity.audioCacheService.setCached(fromUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }

                                progressChanged = true;
                            }

                            // Attempt to queue if desired
                            final CacheItem.CacheState status = cacheItem.state;
                            // Queued remote, non-live items are downloaded when downloads are
                            // allowed. An item marked playing or streaming that is not the current
                            // playing item becomes STOPPED.
                            if (queueDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING)
                                    && (!listeningToThis || !thisIsPlayingAudioItem)) {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                progressChanged = true;
                            }
                        }

                        // Update playing, streaming, or paused state.
                        if (listeningToThis && thisIsPlayingAudioItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                progressChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                progressChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flags are reconciled; the continue
                    // statements skip rows that need no change, so they do not mark
                    // progressChanged.
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        final String fromUri = item.uri;

                        if (activity.audioCacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.cached) {
                                boolean isCached = cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName);

                                if (!isCached) {
                                    activity.audioCacheService.setCached(fromUri, false);
                                } else {
                                    continue;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = cacheAllowed
                                            && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (isCached) {
                                        activity.audioCacheService.setCached(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                            }

                            progressChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return progressChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object result) {
            // The result is the Boolean from doInBackground. The list is redrawn only if the task
            // was not cancelled, something changed and the recycler exists.
            boolean progressChanged = (Boolean) result;

            if (!isCancelled() && progressChanged && activity.recycler != null) {
                final RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
