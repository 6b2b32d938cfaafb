/*
 * Shows a fixed set of radio tracks in a list and controls their playback through a bound audio
 * service, mirroring its state in play, pause and stop buttons, a time label and a title line. The
 * playlist is either built directly from resource arrays or obtained from a playlist manager
 * service that loads or expands a JSON file and reports back by local broadcast. Those results,
 * and the player's state broadcasts, reach receivers registered in onStart and removed in onStop.
 * Each list row has a context menu that leads to a track info dialog filled by background tasks,
 * to ringtone, notification or alarm setting after permission steps, to sharing, and to cache
 * download actions. What must survive recreation goes into the instance bundle, while the list
 * scroll position and player state go into preferences.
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
 * Acts as its own click listener for the control buttons and as the adapter's row click and row
 * context menu listener, so all three paths end in the methods below.
 */
public class Radio70130 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it with the string
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last non-default toolbar color from onToolbarSwatchReady, used as the control bar
     * background.
     */
    private int toolbarColor;
    /**
     * Text last written to the title view; kept so it can be saved in the bundle and compared
     * against the no_track string before the title is cleared.
     */
    private String statusText;
    /**
     * Taken from the player binder; null before the first connection and after onDestroy, so every
     * use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Taken from the cache binder; when it is null, the cache actions start AudioCacheService with
     * intents instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it so it does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, reset to 0 for each new item and restored
     * after recreation.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are filled by setTrackInfo, restored from the bundle in onCreate and
     * shown by onPrepareDialog, which hides each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; saved under "GettingTrackInfo" so a recreated activity
     * knows a fetch was under way, and cleared when the info is shown or the fetch fails or is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled when its progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask contextTask;
    /**
     * A live stream whose uri equals this value is not fetched again by the stream status task;
     * volatile makes a write from any thread visible to the main thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager; it selects the
     * manager path in onCreate and enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit autoPlayIndex is set, the first track is started once both the
     * playlist and the service are available; it is cleared after use.
     */
    private boolean autoPlayPending;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded as a busy indicator; null until the menu is
     * created, or when the refresh entry has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Whether the busy indicator should be showing; it stays true while the menu is not yet built
     * so onCreateOptionsMenu can start the indicator, and it is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh entry in the options menu; onCreate sets it when the playlist is
     * expandable, and it is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open; cleared by its OK button or by cancelling, and
     * saved in the bundle.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen; it may be swapped for the service's own instance when both
     * describe the same playlist, so that changes made through one are then seen by the other.
     */
    private Playlist playlist;
    private PlaylistLoader cacheListener;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet set; onCreate fills it once from AppResources.getAccentColor, and the share
     * paths pass it to AppResources.getAppName for their fallback text.
     */
    int appNameId = -1;
    /**
     * A ringtone request waiting on a permission dialog, the system settings screen or the
     * permission callback. Codes 1, 2 and 3 select ringtone, notification and alarm; -1 in either
     * field means nothing is pending, and each outcome resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast is reused with its text replaced, so rapid messages update it instead of stacking
     * new toasts.
     */
    private Toast toast = null;
    /**
     * Both theme colors are overwritten by applyToolbarColor, called from onCreate and
     * onToolbarSwatchReady.
     */
    private int themeColor = -536870913;
    private int themeColorAlt = -536870913;
    /**
     * serviceBound is true between a connection and its loss or onStop; serviceBinding marks a
     * bind already requested, so onStart does not ask again while the first request is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag both adds its entry to a row's context menu and allows the matching selection in
     * onContextItemSelected; the ringtone entry also needs telephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Visibility that the blinker applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; used to move dialog work there
     * from task callbacks.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none; it is played
     * once, when both playlist and service are ready, and then reset.
     */
    private int autoPlayIndex = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; if that reference has been cleared,
            // audioService stays null and the playlist steps below are skipped.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Draws the current state right away, because broadcasts sent before binding were not
            // received.
            refreshPlaybackUi();
            // A player paused on this playlist makes the time label blink from the start.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds this same playlist, its instance is adopted so the
                // current index and state are shared; if it holds nothing, ours is handed over. If
                // it holds a different non-empty playlist, neither is changed here and
                // isPlaylistPlaying stays false, though an auto play below still hands this
                // playlist over through playTrack.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter is pointed at the adopted instance so the rows reflect
                            // the service's current track.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit index from the launching intent wins over autoPlayPending, and both
                // are cleared so auto play happens only once. When the playlist was still null
                // here, refreshPlaylistView performs the same auto play once it arrives.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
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
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the player connection: the service is read from the binder's
            // reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The service is first switched to the "audio_cache.dat" file and then given
            // "Radio70130_cache.dat" to merge, in that order.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio70130_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cacheListener reference is dropped together with the flag.
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    // Toggles the time display on and off so it blinks while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The flag is flipped after it is applied, so visibility alternates on each tick;
            // INVISIBLE (4) keeps the label's space so the controls do not shift, unlike GONE.
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(0);
                } else {
                    timeView.setVisibility(4);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service once, then reposts itself every
     * second only while the service reports playing, so the chain ends by itself when playback
     * pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio70130.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time label is updated, and the repost goes through
                // the time label instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(Radio70130.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title, then any of artist, album and year in
     * parentheses separated by commas, then the uri when it is shareable, all wrapped by the
     * listening_to string. For example title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)". With no title but a uri, the uri alone is used; with neither, an empty
     * string is wrapped.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            nowPlayingText = audioItem.title;
            boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
            boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
            boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
            // The parentheses are added only when at least one of the three fields is non-empty,
            // so a bare title stays as it is.
            if (hasArtist || hasAlbum || hasYear) {
                nowPlayingText += " (";
                if (hasArtist) {
                    final String s = nowPlayingText + audioItem.artist;
                    if (hasAlbum) {
                        nowPlayingText = s + ", " + audioItem.album;
                        if (hasYear) {
                            nowPlayingText += ", " + audioItem.year;
                        }
                    } else {
                        nowPlayingText = s;
                        if (hasYear) {
                            nowPlayingText += ", " + audioItem.year;
                        }
                    }
                } else if (hasAlbum) {
                    nowPlayingText += audioItem.album;
                    if (hasYear) {
                        nowPlayingText += ", " + audioItem.year;
                    }
                } else if (hasYear) {
                    nowPlayingText += audioItem.year;
                }
                nowPlayingText += ")";
            }
            if (audioItem.hasShareableUri()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            nowPlayingText = audioItem.uri;
        }
        return this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stores the request first so the dialog and permission callbacks can read it. Without storage
     * write access it either asks through a confirm dialog, when the platform says a rationale
     * should be shown, or requests the permission directly, using the request code so
     * onRequestPermissionsResult can map it back. With access already granted it maps code 1 to
     * type 1, 2 to type 2 and 3 to type 4, sets the sound and clears the request; an alarm request
     * arrives as code 3 and ends as setRingtone(index, 4).
     */
    private void setRingtoneWithPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        // A result other than 0 (PERMISSION_GRANTED) means write access is missing.
        if (ContextCompat.checkSelfPermission((Context) this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // -1 is the positive button, which requests the permission with the
                            // stored code; any other button, including -2 for cancel, drops the
                            // request.
                            case -1: {
                                ActivityCompat.requestPermissions(Radio70130.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio70130.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Radio70130.this.pendingRequestCode = -1;
                                Radio70130.this.pendingTrackIndex = -1;
                                break;
                            }
                            case -2: {
                                Radio70130.this.pendingRequestCode = -1;
                                Radio70130.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio70130.this.pendingRequestCode = -1;
                        Radio70130.this.pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                // No rationale is needed, so the system request is shown at once; the outcome
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                return;
            }
        } else {
            switch (pendingRequestCode) {
                case 1: {
                    this.setRingtone(pendingTrackIndex, 1);
                    break;
                }
                case 3: {
                    this.setRingtone(pendingTrackIndex, 4);
                    break;
                }
                case 2: {
                    this.setRingtone(pendingTrackIndex, 2);
                    break;
                }
            }
            // Clearing after a direct call keeps a later permission callback from acting on a
            // finished request.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
            return;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
     * receiver adopts a loaded playlist and answers the other with expandPlaylist. Callers pass
     * 86400000 ms, one day, or 0 from onCreate when a track info dialog is being restored.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio70130.PlaylistManager.action.LOAD", (Uri) null, (Context) this, Radio70130_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio70130_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        ((Context) this).startService(intent);
    }

    /**
     * Receives fetched stream status or, for an item whose uri matches lastBadHtml,
     * StreamInfo.empty(). Task and pending item are cleared first, so a later cancel of the
     * progress dialog no longer touches them; the dialog swap is posted to the handler so it runs
     * on the main thread after the current callback.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo status) {
        contextTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is filled and shown,
                    // and the scroll offset starts at the top for the new item.
                    removeDialog(3);
                    setTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends only on whether the item's uri differs from
                    // lastBadHtml.
                    Analytics.logEvent("Radio", "Show Track Info", isNewHtmlUrl(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, which may be a
     * different object, then stores its name under "PLAYLIST_MODE" with a synchronous commit. A
     * toast appears only for a non-empty message; the options menu passes null and so stays
     * silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the mode through the service and on the screen's playlist, stores its name under
     * "REPEAT_MODE" with a synchronous commit, and shows a toast only for a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Fills the fields that onPrepareDialog shows in the info dialog. With status data the title
     * gains the status description after a blank line, and the status block lists online or
     * offline, current and unique listeners, peak, maximum and bitrate, one per line. Artist,
     * album and year are set to empty so values from an earlier item never show, which also hides
     * their sections.
     */
    private void setTrackInfo(AudioItem item, StreamInfo status) {
        String shoutcastText;
        // The status is compared by identity with StreamInfo.empty(), so only that same
        // object counts as having no status data.
        if (status != null && status != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: title "News" with status description "Live" gives "News", a blank line,
            // then "Live"; an empty description leaves the title alone.
            trackInfoTitle = status.getDescription().length() > 0
                    ? item.title + lineSeparator + lineSeparator + status.getDescription() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(status.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(status.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(status.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(status.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item itself, not from the status.
        trackInfoDescription = item.description;
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument, -1 for OK
     * and -2 for cancel; dismissing by back or an outside touch goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder((Context) this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist;
     * otherwise play shows. GONE (8) lets the visible button take the hidden one's place, and each
     * button is looked up only when not yet found.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service reports for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Null is never new; any other uri is new unless it equals lastBadHtml, so while lastBadHtml
     * is null every non-null uri counts as new.
     */
    private boolean isNewHtmlUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the request, then asks the user to allow system settings changes. OK opens the
     * platform's write-settings screen for this package with request code 50, and onActivityResult
     * resumes through setRingtoneWithPermission if access was granted; cancel or dismissal drops
     * the request.
     */
    private void requestWriteSettings(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Radio70130.this.pendingRequestCode = -1;
                        Radio70130.this.pendingTrackIndex = -1;
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                        Radio70130.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case -2: {
                        Radio70130.this.pendingRequestCode = -1;
                        Radio70130.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio70130.this.pendingRequestCode = -1;
                Radio70130.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track where possible.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            // When the service holds no playlist, the new one is handed over directly without any
            // index work.
            if (current != null) {
                Playlist.prepare();
                // If the service's playlist equals the screen's, the index is left alone and only
                // the player state is copied. Otherwise the new list must describe the same
                // playlist as the service's, or the method returns and the service keeps its own.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the item
                    // being played; otherwise that item is looked up in the new list, first as an
                    // item and then by uri. Example: index -1 with a current item whose uri sits
                    // at position 2 of the new list gives 2; no current item gives -1.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves that list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied so the new list reports the same playing or paused state as
                // the player.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // playerType is set to 3 every time this activity hands a playlist to the service.
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText((Context) this, (CharSequence) "", 0);
            }
            if (this.toast != null) {
                this.toast.setText((CharSequence) text);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means the toolbar theme's text color; any other value is used as given. The
     * chosen color tints the play, pause and stop icons with SRC_IN, which keeps each icon's shape
     * and replaces its color, and colors the title and time text. themeColorAlt is derived from
     * the same theme as a tint of the chosen color.
     */
    private void applyToolbarColor(final int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.getThemeResId((Context) this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute is not set, and the previous color is kept.
            if (themeResId != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeResId));
            }
        } else {
            this.themeColor = color;
        }
        this.themeColorAlt = this.themeColor;
        final int themeResId2 = ThemeUtils.getThemeResId((Context) this, R.attr.toolbar_theme);
        if (themeResId2 != 0) {
            this.themeColorAlt = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, themeResId2), this.themeColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.themeColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * names an item, that the item is not a live stream, and that a phone is present when type 1
     * (ringtone) is asked for; each failure shows a long toast and stops. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type. On a device without
     * telephony, type 2 still proceeds while type 1 shows unable_to_set_ringtone_on_wifi.
     */
    private void setRingtone(final int index, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText((Context) this, (CharSequence) this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneLabel(type)}), 1).show();
                        return;
                    }
                    if (this.hasPhone() || type != 1) {
                        final Intent intent = new Intent((Context) this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                        return;
                    }
                    Toast.makeText((Context) this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    return;
                } else {
                    Toast.makeText((Context) this, R.string.error_could_not_get_selected_item, 1).show();
                    return;
                }
            } else {
                Toast.makeText((Context) this, R.string.error_no_playlist, 1).show();
                return;
            }
        } else {
            Toast.makeText((Context) this, (CharSequence) this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneLabel(type)}), 1).show();
            return;
        }
    }

    /**
     * Looks the time label up when not yet found and does nothing when it is absent from the
     * layout.
     */
    private void setTimeText(final String text) {
        if (this.timeView == null) {
            this.timeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeView != null) {
            this.timeView.setText((CharSequence) text);
        }
    }

    /**
     * Sets the playlist's current index first, so the service receives the list already pointing
     * at the chosen track. Playback starts only when the adapter has an item at that index and the
     * service is bound; the index also travels in the start intent. If the activity is not yet
     * bound, it binds with the same intent and the UI refresh then happens in onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi, which writes the title only
            // when this is null, show the new track's text.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, 1);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Stores the text for the bundle before writing it, so the title survives recreation even when
     * the view is not found yet.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText((CharSequence) statusText);
        }
    }

    /**
     * Always returns OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a ringtone type to its label: 1 ringtone, 2 notification sound, 4 alarm sound; any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneLabel(int type) {
        int labelId;
        if (type != 4) {
            switch (type) {
                case 1:
                    labelId = R.string.ringtone;
                    break;
                case 2:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the track resource arrays into a full playlist and save
     * it as the JSON file. A descriptor with the fixed name, AUTOMATIC source, the current shuffle
     * mode and repeat OFF is set as the manager's current playlist before the service starts. The
     * result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, either of which can stop the busy
     * indicator started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio70130.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio70130_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio70130/radio_playlist_295281_130378_70130";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // getPlaylistMode is read before anything is replaced, so the current shuffle mode carries
        // over into the expanded list.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio70130_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio70130_track_files);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio70130_track_titles);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio70130_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio70130_track_types);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio70130_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
     * "listIndex" saved by savePlaybackState. Auto play runs only when both the playlist and the
     * service exist; it starts the track when the player is stopped, or paused on some other
     * playlist, so a paused track from this list is not restarted. Example: service paused on this
     * playlist with autoPlayIndex 3 means no play, yet autoPlayIndex is still reset to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio70130));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences(0) is this activity's private preferences, separate from the named file
        // used by getPrefs.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // With neither an index nor a pending request there is nothing to play, and
                // autoPlayPending is left as it is.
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
     * Named preferences file holding the shuffle and repeat modes, separate from the activity's
     * own preferences.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", 0);
    }

    /**
     * The playlist's mode is used, then the service's, then SEQUENTIAL.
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
     * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, plus the
     * playlist's player state name and current index, in one synchronous commit. Nothing is saved
     * when there is no layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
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
     * True when the service holds the same playlist as this screen, whatever its playback state;
     * many UI updates and control paths depend on it.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Sets the label back to VISIBLE so a blink stopped in its hidden phase does not leave the
     * time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(0);
        }
    }

    /**
     * Before API level 23 no special access is needed, so this is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite((Context) this);
    }

    /**
     * A missing telephony manager counts as a phone; otherwise phone type 0 (PHONE_TYPE_NONE)
     * means no telephony.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view as a busy indicator.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // The menu is not ready yet; start the animation once it has been created.
            pending = true;
        }
        refreshInProgress = pending;
    }

    /**
     * Looks the seek bar up when not yet found, then zeroes it and the time label.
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
     * Collapses the indicator if the menu item exists and always clears the pending flag.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Acts only when the service holds this playlist. For an active player it writes the title
     * when no title view is cached, shows the position or "0:00" for -1, and starts the one-second
     * progress chain when playing; an inactive player shows "0:00". The play and pause buttons are
     * updated in both cases.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.isActive()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sets the screen's playlist as the manager's current playlist before starting the save, so
     * the manager has it when the SAVE intent arrives.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio70130.PlaylistManager.action.SAVE", null, this,
                Radio70130_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio70130_playlist.json");
        Radio70130_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * A negative index, such as a click with no adapter position, is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio70130");
    }

    /**
     * Each entry's group id names the action and its item id carries the row index, which
     * onContextItemSelected reads back. Track info (group 6) is offered only when the row has an
     * item; the other entries depend on their allow flags, and the ringtone one also on telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio70130_activity_title);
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

    /**
     * Delegates to the shared checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by requestWriteSettings. If
     * access is now granted and a request is still stored, it resumes through the storage
     * permission step; if not, the request is dropped. Every result still reaches the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons. Play hands the screen's playlist to the service and starts
     * its current index, or 0 without a playlist; pause and stop send the matching service action.
     * All three do nothing while no service is known.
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
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio70130");
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // Previous and next move the player when the service holds this playlist;
                // otherwise only the list's own cursor moves and the rows are redrawn, without
                // starting playback. Without a playlist a long toast reports it.
                if (id == R.id.prev) {
                    if (isPlaylistPlaying()) {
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
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlaylistPlaying()) {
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
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from getPlaylistMode
                // and announcing the new state in a toast.
                if (id == R.id.indicator_shuffle) {
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // The cycle starts from the playlist's current repeat mode, or from OFF.
                    switch (playlist != null ? playlist.repeatMode : getRepeatMode()) {
                        // OFF leads to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                        // OFF, each with its own toast.
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Context menu dispatch: the item id is the row index and the group id the action, and an item
     * id of -1 goes to the superclass. Group 6 opens the info flow, 1 to 3 set sounds, 4 shares,
     * and 11 to 19 are cache and playback actions; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                menuGroups: switch (groupId) {
                    // Groups 1, 2 and 3 follow one pattern: with settings write access the storage
                    // permission step runs, otherwise write access is asked for first; the group
                    // number becomes the pending request code.
                    case 1:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        // Sharing builds text from the chosen row and falls back to listening_to
                        // with the app name when that text is empty; a missing item or playlist
                        // gives a long toast and no share.
                        if (shareAllowed) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = buildNowPlayingText(selected);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppResources.getAppName(this, appNameId)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            Intent cacheIntent;
                            Intent controlIntent;
                            switch (groupId) {
                                // Group 11 downloads a remote, non-live item and plays it once the
                                // download completes. The play intent carries the index, player
                                // type, playlist id, manager prefix, title and a pending intent
                                // that reloads the playlist, and is itself wrapped in a pending
                                // intent handed to the download. A bound cache service gets a
                                // direct call; otherwise AudioCacheService is started with
                                // AUTOPLAY set.
                                case 11:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                                            // Distinct request codes from IdGenerator keep the
                                            // platform from treating the load and play pending
                                            // intents as one and the same.
                                            int requestCode = IdGenerator.next();
                                            Playlist current = this.playlist;
                                            String title = selected.title;
                                            Intent playIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                                            if (current != null) {
                                                playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", current.id);
                                            }
                                            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Radio70130_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Radio70130_PlaylistManager.createLoadIntent(this,
                                                    "Radio70130_playlist.json");
                                            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (service != null) {
                                                if (audioCacheService != null) {
                                                    audioCacheService.startDownload(selected.uri, false, true, service);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", selected.uri);
                                                downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", service);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                            return true;
                                        }
                                    }
                                    // break menuGroups leaves both switches and reaches the final
                                    // return true without logging; a plain break from the inner
                                    // switch logs a play event first.
                                    break menuGroups;
                                // Group 12 downloads a remote, non-live item without auto play,
                                // directly or by starting the cache service.
                                case 12:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.download(selected.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", selected.uri);
                                            cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break menuGroups;
                                // Group 13 cancels a download only when the cache service is
                                // bound; otherwise nothing happens.
                                case 13:
                                    if (this.playlist != null && audioCacheService != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null) {
                                            audioCacheService.cancelDownload(selected.uri);
                                            return true;
                                        }
                                    }
                                    break menuGroups;
                                // Groups 14 and 15 both play the row and log a play event.
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                // Pause and stop (groups 16 and 17) act only on the track the
                                // service is currently on within this playlist.
                                case 16:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                        startService(controlIntent);
                                        return true;
                                    }
                                    break menuGroups;
                                case 17:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(controlIntent);
                                        return true;
                                    }
                                    break menuGroups;
                                // Group 18 resets a track's progress: the service's current track
                                // of this list also resets the player, while any other row only
                                // has its cached progress set to 0, which needs a bound cache
                                // service. The rows are redrawn when anything changed.
                                case 18:
                                    if (audioService != null && this.playlist != null) {
                                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                            audioService.playerType = 3;
                                            audioService.setAutoPlay(false);
                                            audioService.reset();
                                            if (audioCacheService != null) {
                                                audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                            }
                                            changed = true;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                            changed = true;
                                        }
                                        if (changed) {
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break menuGroups;
                                // Group 19 deletes the cached file, directly or by starting the
                                // cache service with a DELETE intent.
                                case 19:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.deleteCachedFile(selected.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", selected.uri);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break menuGroups;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio70130");
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                // Group 6: the chosen item becomes pendingItem and the progress dialog is shown;
                // its onPrepareDialog starts the fetch.
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Setup order matters: the control bar is inflated before its buttons are looked up, the
        // list view exists before any playlist fills it, and saved state is restored before
        // deciding how to load. Only a fresh start reads the auto play index from the intent, so a
        // rotation does not replay. The playlist is then built from resources or requested from
        // the manager.
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio70130_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID (-1) lets the inflated view keep the id declared in radio_controls.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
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
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppResources.getAccentColor(this);
        }
        // True when the saved state shows an open info dialog or a fetch that was under way.
        boolean trackInfoRequested;
        if (bundle != null) {
            trackInfoRequested = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }
        Intent intent = getIntent();
        // Recreation never reads the launch extras, so it never repeats an auto play.
        if (intent != null && bundle == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded through it with a one-day
        // limit, or 0 when info display is being restored; otherwise the playlist is built
        // straight from the four resource arrays and shown. When the manager is busy, a fresh
        // start only recomputes the flags, and a running expansion starts the busy indicator.
        if (!Radio70130_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio70130_track_types,
                    R.array.Radio70130_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio70130/radio_playlist_295281_130378_70130";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio70130_track_files,
                        R.array.Radio70130_track_titles,
                        R.array.Radio70130_track_descriptions,
                        R.array.Radio70130_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio70130_track_types,
                        R.array.Radio70130_track_files);
            }
            if (Radio70130_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is STREAM_MUSIC, so the volume keys adjust the music volume on this screen.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            // The display rotation is recorded once at creation.
            rotation = defaultDisplay.getRotation();
        }
        // -1 applies the theme's default control color until the toolbar swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info view with an OK button; dialog 3 is the indeterminate
        // progress shown while info is fetched. OK and cancel on dialog 2 both clear
        // showingTrackInfo so it is not reopened after recreation.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancelling the progress dialog stops the fetch and removes the
                            // managed dialog; when the task has already finished, contextTask is
                            // null and nothing is done.
                            if (contextTask != null) {
                                contextTask.cancel(true);
                                contextTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share entry, when kept, is forced into the action bar with a share icon. The refresh
        // entry stays only when needRefresh is set, and a pending busy indicator starts now that
        // the item exists; otherwise the entry is removed and refreshItem cleared.
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the service reference; unbinding is left to
        // onStop.
        if (contextTask != null) {
            contextTask.cancel(true);
            contextTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        // Entries not marked handled fall through to the superclass; the shuffle entries change
        // the mode and still pass to the superclass afterwards.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.refresh:
                {
                    // Saves the scroll and player state before the list is rebuilt, then expands
                    // the playlist again.
                    savePlaybackState();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Refresh", "Radio70130");
                    Analytics.logEvent("Radio", "Refresh", null);
                    handled = true;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    // With an active player the text is listening_to around the now-playing text
                    // unless that is the no_track string, followed by the current uri when
                    // shareable; without one it comes from the playlist's current item; when still
                    // empty it names the app. Example: now playing "Song" with a shareable uri
                    // gives the listening_to text for "Song", a space, then the uri.
                    String text = "";
                    if (audioService != null && audioService.isActive()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.hasShareableUri()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppResources.getAppName(this, appNameId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll and player state are saved whenever the screen leaves the foreground.
        this.savePlaybackState();
        this.retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the saved track info fields each time it is shown. Dialog 3
        // starts the fetch for pendingItem: a stream status task for a live stream with a new uri,
        // an immediate display with empty status for one matching lastBadHtml, and a metadata task
        // for anything else, reading an asset through a file descriptor or a remote item by its
        // uri.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, rule line and text appear together only when its string
                // is non-empty; otherwise all three are GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
                return;
            }
        } else if (id == 3) {
            final AudioItem selected = pendingItem;
            if (selected != null) {
                // Live streams use the stream status task unless their uri matches lastBadHtml.
                if (selected.type.isLiveStream()) {
                    if (isNewHtmlUrl(selected.uri)) {
                        pendingItem = selected;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new Radio70130_StreamInfoListener(this, selected));
                        contextTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{selected.uri});
                        return;
                    }
                    showTrackInfo(selected, StreamInfo.empty());
                    return;
                }
                pendingItem = selected;
                MetadataCallback listener = new MetadataCallbackListener(this, selected);
                // Asset paths are prefixed with the playlist folder when one is set; folder
                // "radio" with uri "a.mp3" opens "radio/a.mp3".
                if (selected.isAsset()) {
                    MetadataTask assetTask = new MetadataTask(listener);
                    contextTask = assetTask;
                    try {
                        String fileName = selected.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        contextTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio70130_TrackInfoErrorRunnable(this, selected));
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are read from their uri by a remote info
                // task.
                RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                contextTask = urlTask;
                urlTask.execute(new String[]{selected.uri});
                return;
            }
            // With no pending item, the progress dialog is removed on the next main-thread pass,
            // so it is not left spinning, and a toast says the info is unavailable.
            if (handler != null) {
                handler.post(new Radio70130_TrackInfoToastRunnable(this));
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
        // Request codes 1, 2 and 3 come from setRingtoneWithPermission; with a first result of 0
        // (PERMISSION_GRANTED) the stored index gets type 1, 2 or 4. Other codes go to the
        // superclass, and the stored request is cleared afterwards in every case, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed: if the manager reports EXPANDED the playlist
        // is expanded again, and if SAVED it is reloaded with a one-day limit; the ad is refreshed
        // in that case too.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Radio70130_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Marks that the instance is being retained across a configuration change; onPause resets
        // it.
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Saves the info dialog state and its fields, the busy and refresh flags, expandability
        // and the title text for onCreate. The scroll offset is read from the live view and
        // written only while the dialog is open; otherwise the key is absent and onCreate restores
        // 0.
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Binds the player with the START action unless already bound or a bind is pending, then
        // registers the player, ringtone and playlist manager receivers with the local broadcast
        // manager. Each receiver is created only when null, so a repeated onStart never registers
        // twice. The UI refresh at the end does nothing until the service holds this playlist.
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType((Context) this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent playIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", (Uri) null, (Context) this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, 1);
        }
        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio70130.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver) this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver) this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev130378.app295281.Radio70130.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio70130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio70130.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio70130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio70130.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio70130.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver) this.playlistManagerReceiver, filter);
            }
        }
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved only while the manager is neither saving nor expanding,
        // so an ongoing write is not overlapped. Then the sync task is cancelled, the player
        // unbound, all three receivers unregistered, the cached title and seek bar views dropped
        // so they are looked up again, and the busy indicator stopped.
        if (this.playlistExpandable && !Radio70130_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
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
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int controlColor) {
        // A toolbar color of -1 leaves the control bar background alone; the control color goes to
        // applyToolbarColor, where -1 means the theme default.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean loaded = "com.mivorio.dev130378.app295281.Radio70130.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean reattach = false;
            // The reattach decision is made before the playlist field is replaced, since it
            // compares the service's list with the old one; the modes are read first for the same
            // reason, so the shuffle mode carries over and repeat is OFF because getRepeatMode
            // returns OFF.
            if (loaded) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    reattach = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio70130_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list is synced with the service, shown, saved again, handed to
                    // the service when it held this list or nothing, and the UI and blinking are
                    // brought up to date.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev130378.app295281.Radio70130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A playlist that could not be loaded is expanded from the resources instead.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev130378.app295281.Radio70130.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion is handled like a load but without saving, since expandPlaylist's
                // request already asks the manager to save after expanding; the busy indicator
                // stops in every case.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    reattach = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio70130_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // For ERROR, the STATUS extra names a PlaylistStatus and only ERROR_EXPANDING stops
            // the busy indicator; an unknown name makes valueOf throw IllegalArgumentException.
            if (!"com.mivorio.dev130378.app295281.Radio70130.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app295281.Radio70130.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // of another playlist does not change these controls.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact state name; a missing or unknown STATE extra throws.
                // Preparing and Playing show pause and stop blinking, Stopped resets progress and
                // clears the title unless it reads no_track, and Paused shows play and starts
                // blinking; the rows are redrawn after any state.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    final int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                final int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string; non-empty text is blanked while the
                // player is stopped and the title is not already no_track, so a stopped player
                // shows no stale track.
                String text = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast with a message shows that message in the title line.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground dereferences it on the worker thread.
         */
        Radio70130 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads the activity's playlist and services directly from the worker thread. With a
            // bound player each tracked item has its cached flag matched to the file on disk,
            // queued downloads are started when allowed, and a playing or streaming state moves to
            // STOPPED unless the item is the service's current item on this playlist, which
            // instead takes STREAMING, PLAYING or PAUSED from the player. Without a player only
            // the disk checks run.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReady = NetworkUtils.isCacheAvailable();
                boolean canDownload = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop also ends when the task is cancelled, leaving the remaining items
                    // unchecked.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An item flagged cached whose file is gone, or whose storage is
                                // not ready, is marked uncached; an item in DOWNLOADED without the
                                // flag becomes cached if its file exists and otherwise falls back
                                // to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when downloads are allowed and
                                // the item is remote and not a live stream.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // state and does not count as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the cached-flag checks run, with the same outcomes as
                    // above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and some state changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
