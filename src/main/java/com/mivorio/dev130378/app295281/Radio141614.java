/*
 * Lists one radio section's stations and drives their playback through a bound AudioService. The
 * playlist is either built at once from resource arrays or handed over by a playlist manager
 * service, which loads, expands and saves it and answers with local broadcasts. Binding and three
 * broadcast receivers are set up in onStart and removed in onStop, so the service fields and
 * receivers are live only between those calls. Row taps, control buttons and menu items mostly
 * become intents sent to AudioService or AudioCacheService, and the service's broadcasts update
 * the title, the time, the seek bar and the play/pause buttons. Track details are fetched by
 * background tasks behind progress dialog 3 and shown in dialog 2; their text is kept in fields
 * that survive recreation through the saved instance state. Setting a track as a sound passes
 * through write-settings and storage permission steps, and two fields remember the pending request
 * between them.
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
import android.graphics.Bitmap;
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
 * Activity that lists the stations of this radio section and controls their playback through
 * {@link AudioService}.
 */
public class Radio141614 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved as
     * "StatusText" and compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * -1 means not resolved yet; onCreate fills it from AppResources, and the share fallback
     * passes it when fetching the app name.
     */
    int accentColor = -1;

    /**
     * Set by cacheConnection's callbacks; audioCacheService is used directly when non-null,
     * otherwise cache actions fall back to startService intents.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
     * the null check in onStart keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcast manager obtained in onCreate and used for every receiver registration, so it
     * must be set before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and dropped in onStop so a background cache pass does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track-info dialog's layout, inflated in onCreateDialog for id 2; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info description, saved and restored so a recreated
     * dialog opens where the user left it; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of dialog 2: showTrackInfo fills them, onSaveInstanceState
     * stores them, and onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is saved as "GettingTrackInfo" so that a recreated
     * activity can start the fetch again, and it is cleared once results are shown or the fetch is
     * cancelled.
     */
    AudioItem pendingTrack;
    /**
     * Running details task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask currentTask;
    /**
     * Compared with a track's uri by isNewBadHtml and restored from "LastBad7Html"; volatile makes
     * a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need expanding by the playlist manager. It decides between
     * loading and building in onCreate, whether onStop saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is set, the first moment both a playlist and a service exist
     * plays track 0; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Pending sound request: pendingPermRequest holds 1 (ringtone), 2 (notification) or 3 (alarm)
     * and pendingPermType holds the track index; -1 in either means nothing is pending.
     */
    private int pendingPermRequest = -1;
    private int pendingPermType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, non-null only after onCreateOptionsMenu has kept it. refreshInProgress
     * records a spinner request made before the item existed, so that onCreateOptionsMenu can
     * start it later.
     */
    private MenuItem refreshItem;
    private boolean refreshInProgress;

    /**
     * Whether the refresh item stays in the options menu; true only when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel listener clear it, and
     * it is saved so a rotation can bring the dialog back.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private AudioService audioService;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader infoLoadTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * One Toast is reused so that quick successive messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Alpha 0xdf is 223 of 255, about 87% opaque white.
     */
    private int toolbarTextColor = 0xdfffffff;   // semi-transparent white by default
    /**
     * The tint starts equal to the text color; applyToolbarColors replaces both.
     */
    private int toolbarTint = toolbarTextColor;

    /**
     * serviceBinding marks a bind in flight and serviceBound a bind that has connected; together
     * they keep onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The three sound entries of the context menu appear only when their flag is true, and the
     * menu handler checks the same flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether onCreateOptionsMenu shows the share action always or removes it.
     */
    private boolean shareMenuEnabled = true;
    private boolean timeVisible = false;

    /**
     * Created with the activity, so the work posted to it runs on the UI thread; background
     * callbacks reach the dialogs through it.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. It is used once and
     * then reset so the same track does not start again.
     */
    private int autoPlayTrack = -1;

    // Blinks the elapsed time while playback is paused
    private Blinker blinkController = new Blinker(new Runnable() {
        // Each call flips the time view between visible and hidden, and timeVisible holds the
        // state the next call applies: starting from false, the first run hides the text, the
        // second shows it.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Reads the service position once per run and reposts itself after 1000 ms only while the
     * service reports playing, so the loop ends by itself after a pause or a stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int timeIndex;
                if (seekBar != null) {
                    timeIndex = audioService.getPosition();
                    // -1 means the service has no position, which shows "0:00"; the seek bar still
                    // receives the -1 as its progress.
                    if (timeIndex != -1) {
                        seekBar.setProgress(timeIndex);
                        setTimeText(TimeFormatter.format(timeIndex));
                    } else {
                        seekBar.setProgress(timeIndex);
                        setTimeText("0:00");
                    }
                    // Reposting through the seek bar ties the loop to that view's message queue;
                    // the else branch posts through the time view instead.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    timeIndex = audioService.getPosition();
                    if (timeIndex != -1) {
                        setTimeText(TimeFormatter.format(timeIndex));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title followed by whichever of album, artist and year
     * are non-empty in brackets, then the uri when it is shareable. Example: title "Song", no
     * album, artist "A", year "1999" gives "Song (A, 1999)". With no title the uri alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                trackName = title;
                // Brackets are added only when at least one of the three parts is present, so a
                // bare title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist) {
                            trackName += ", " + artist;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackName += artist;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }

                // The shareable uri is separated by one space; a non-empty title always precedes
                // it here.
                if (item.hasShareableUri()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName = trackName + item.uri;
                }

            } else {
                // A missing title with a missing uri leaves trackName empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackName = item.uri;
                }
            }
        }
        // The result is always passed through the listening_to format string, including when
        // trackName is empty.
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Starts a sound request of type permType (1 ringtone, 2 notification, 3 alarm) for track
     * trackNum. The request is recorded first because the system dialog answers later in
     * onRequestPermissionsResult, which reads the track index back from pendingPermType. permType
     * also serves as the permission request code, so the result is routed to the matching case.
     */
    private void handleStoragePermission(int permType, int trackNum) {
        pendingPermRequest = permType;
        pendingPermType = trackNum;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dialog buttons share this listener, so the button id
                                // decides whether to ask the system or drop the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio141614.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;
                                    }
                                    // Cancel and any other button drop the stored request, so a
                                    // later permission result has nothing to act on.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermRequest = -1;
                                        pendingPermType = -1;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            // Back or an outside touch also drops the request.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permType);
            }
        } else {
            // We have permission! Move along!
            switch (permType) {
                case 1: {
                    setRingtoneFromItem(trackNum, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneFromItem(trackNum, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneFromItem(trackNum, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Codes other than 1 to 3 match no case and only clear the request.
            pendingPermRequest = -1;
            pendingPermType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting a saved copy no
     * older than maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver; 86400000 ms is 24 × 60 × 60 × 1000, one day.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev130378.app295281.Radio141614.PlaylistManager.action.LOAD", null,
                Radio141614.this, Radio141614_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio141614_playlist.json");
        loadIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Shows fetched details for trackItem. It clears currentTask and pendingTrack first, so
     * onSaveInstanceState stops saving the item and the progress dialog's cancel listener finds no
     * task. The UI work is posted to the handler, which keeps it on the UI thread whatever thread
     * calls this method.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo) {
        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 rather than dismissing it makes the next request rebuild
                    // the progress dialog, which runs onPrepareDialog and starts a new fetch.
                    removeDialog(3);
                    String titleText;
                    String shoutcast;
                    // StreamInfo.empty() is compared by identity, so only that instance or null
                    // counts as having no stream data.
                    if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
                        titleText = trackItem.title;
                        shoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty stream description follows the title after one blank line,
                        // for example "Title", empty line, "Description".
                        titleText = (streamInfo.getDescription().length() > 0
                                ? trackItem.title + lineSep + lineSep + streamInfo.getDescription() : trackItem.title);
                        // A non-zero status selects the online text; the listener and bitrate
                        // lines follow, one per line.
                        shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    trackInfoTitle = titleText;
                    trackInfoShoutcast = shoutcast;
                    // Only title, stream statistics and description are filled here, so the
                    // artist, album and year sections are emptied and hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the track's uri differs from
                    // lastBadHtml.
                    String sectionTitle = isNewBadHtml(trackItem.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logEvent("Radio", "Show Track Info", sectionTitle);
                }
            });
        }
    }

    /**
     * Shows a message with OK and Cancel that report to the same click listener; the cancel
     * listener covers closing it without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Play and pause occupy the same place and only one is visible. A playing state counts only
     * when the service is playing this activity's playlist: if the service plays another playlist,
     * the play button is shown. The buttons are looked up lazily because they live in the inflated
     * controls stub.
     */
    private void updatePlayButtons(boolean updatedIsPlaying) {
        boolean newIsPlaying = updatedIsPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (newIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (newIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml; null always gives false.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Used on API 23 and later when the app cannot write system settings. It stores the request,
     * asks for confirmation, and opens the system screen with request code 50; onActivityResult
     * picks up the stored request when the user returns.
     */
    private void handleWriteSettingsPermission(int permType, int trackNum) {
        pendingPermRequest = permType;
        pendingPermType = trackNum;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" uri opens the settings page of this app's own package.
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // Declining clears the request, so onActivityResult has nothing to resume.
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermType = -1;
            }
        });
    }

    /**
     * Null or empty text is ignored; otherwise the single reused Toast gets the new text and is
     * shown.
     */
    private void showToast(String toastText) {
        if (toastText != null) {
            if (toastText.length() > 0) {
                if (null == toast) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Pass -1 to take the text color from the theme's toolbar style, or any other value to use it
     * directly. The tint is then recomputed from the same style, and the text color is applied to
     * the play, pause and stop icons and to the title and time text. Views that are not in the
     * layout are skipped.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                // If the theme has no toolbar style, the previous text color is kept.
                this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
            }
        } else {
            this.toolbarTextColor = toolbarTextColor;
        }
        // Without a toolbar style the tint equals the text color.
        this.toolbarTint = this.toolbarTextColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, toolbarThemeId),
                    this.toolbarTextColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.toolbarTextColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.toolbarTextColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Sets the selected track as ringtone, notification or alarm sound
     */
    private void setRingtoneFromItem(int trackNum, int ringtoneType) {
        // Make sure external storage is available
        String storageState = Environment.getExternalStorageState();
        // The sound service needs external storage, so nothing is started unless it is mounted.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            // Get the currently selected item
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackNum)) {
                    // An invalid index leaves audioItem null, which shows the "could not get
                    // selected item" error below.
                    audioItem = playlist.getItem(trackNum);
                }
                if (audioItem != null) {
                    // Check to be sure this isn't an Internet stream
                    if (audioItem.type.isLiveStream()) {
                        String typeDescription = getRingtoneTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, typeDescription);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        // See if we have a phone that supports ringtones
                        boolean canSetRingtone = true;
                        // Without telephony only the ringtone type is refused; notification and
                        // alarm sounds still go ahead.
                        if (!hasPhoneService()) {
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                                canSetRingtone = false;
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            }
                        }
                        if (canSetRingtone) {
                            // Start a service to set the sound in the background
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeDescription = getRingtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeDescription);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up on first use, because the controls may not have been found
     * earlier; a missing view makes this a no-op.
     */
    private void setTimeText(String timeText) {
        if (null == timeCurrentView) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (null != timeCurrentView) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Plays one row: it marks the index as current, fetches the row's item from the adapter, hands
     * the playlist to the service and sends a play intent with TRACK_INDEX. Without an item or a
     * service only the current index changes. If the service is not bound yet, the same intent is
     * used to bind, and onServiceConnected refreshes the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter)
                recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Player type 3 is what every request in this class sets.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio141614.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes refreshPlaybackUi set the title again,
                // since it only sets it when the view is null.
                trackTitleView = null;
                if (!serviceBound) {
                    // We're not yet a service listener, so need to bind
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    // Service is bound, just refresh the playback controls
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Records the text as statusText before touching the view, so the saved state and the Stopped
     * handling see it even if the view is missing.
     */
    private void setTitleText(String trackText) {
        statusText = trackText;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(trackText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case (RingtoneManager.TYPE_RINGTONE):
                resId = R.string.ringtone;
                break;
            case (RingtoneManager.TYPE_NOTIFICATION):
                resId = R.string.notification_sound;
                break;
            case (RingtoneManager.TYPE_ALARM):
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Radio141614_activity_title));
    }

    /**
     * Returns "radio_event".
     */
    private static String buildAnalyticsEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Radio");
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

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the "material" parent can be reached from this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Starts a refresh: it builds an empty automatic playlist with this section's fixed name,
     * publishes it through the manager's static current playlist, and sends EXPAND with the four
     * track resource arrays and the file name. The refresh spinner stays on until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev130378.app295281.Radio141614.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio141614_PlaylistManager.class);
        // The name matches the one the resource-built playlist gets in onCreate.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio141614/radio_playlist_295281_130378_141614";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The current shuffle mode carries into the new playlist, while repeat starts OFF.
        builder.shuffleMode = getPlaylistModeOrDefault();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Radio141614_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio141614_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio141614_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio141614_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio141614_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio141614_playlist.json");
        // The manager is asked to save after expanding, so the PLAYLIST_EXPANDED handler does not
        // save again.
        expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use and otherwise swapping its
     * playlist, then restores the scroll position saved under "listIndex". If a service is bound,
     * it decides whether a pending auto-play may start. Example: autoPlayTrack 2 with the service
     * stopped plays track 2; with the service playing anything, nothing plays but autoPlayTrack is
     * still reset to -1.
     */
    private void setupRecycler() {
        if (recyclerView == null) {
            return;
        }
        // The adapter gets this activity as its click and context-menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio141614));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without both a playlist and a service the auto-play decision waits; onServiceConnected
        // performs it instead.
        if ((playlist != null) && (audioService != null)) {
            boolean changePlaylistAndAutoPlay = false;
            if (autoPlayTrack >= 0) {
                boolean serviceIsSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    changePlaylistAndAutoPlay = true;
                } else if (audioService.isPaused() && !serviceIsSamePlaylist) {
                    changePlaylistAndAutoPlay = true;
                }
                if (changePlaylistAndAutoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean serviceIsSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    changePlaylistAndAutoPlay = true;
                } else if (audioService.isPaused() && !serviceIsSamePlaylist) {
                    changePlaylistAndAutoPlay = true;
                }
                if (changePlaylistAndAutoPlay) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so the flags are left as they are.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared preference file that keeps the shuffle and repeat modes, separate from the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistModeOrDefault() {
        // Precedence: the activity's playlist, then the service's shuffle mode, then SEQUENTIAL.
        Playlist.ShuffleMode pref = null;
        if (pref == null) {
            if (playlist != null) {
                pref = playlist.shuffleMode;
            } else if (audioService != null) {
                pref = audioService.getShuffleMode();
            } else {
                pref = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return pref;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), and when a playlist exists
     * also its player state name and current index. commit writes synchronously before the method
     * returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int playlistItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (playlistItem == RecyclerView.NO_POSITION) {
                playlistItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", playlistItem);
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
     * True only when a service is bound, a playlist exists, and the service's playlist is the same
     * playlist; most playback UI updates are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean isChangeOk = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isChangeOk = Settings.System.canWrite(this);
        }
        return isChangeOk;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (null == manager) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh action view as a busy indicator. If the menu is not built yet, the
     * request is remembered in refreshInProgress and onCreateOptionsMenu performs it.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the indicator and clears any remembered request, so a menu built later does not
     * show it.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Brings the controls in line with the service, but only while it plays this playlist: the
     * title (only when the cached title view is null), the elapsed time, the progress loop while
     * playing, and the buttons.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (null == trackTitleView) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int timeIndex = audioService.getPosition();
                // A position of -1 shows "0:00"; for example 75000 is formatted by TimeFormatter.
                setTimeText((timeIndex != -1 ? TimeFormatter.format(timeIndex) : "0:00"));
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // The first update comes one second later; progressUpdater keeps posting
                        // itself while playback lasts.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is published through the manager's static holder before the SAVE intent,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev130378.app295281.Radio141614.PlaylistManager.action.SAVE", null,
                Radio141614.this, Radio141614_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio141614_playlist.json");
        Radio141614_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Negative indices are ignored; any other tap plays that row.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        buildAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio141614");
    }

    /**
     * Builds the row's context menu. The group id encodes the action (6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track index, which
     * onContextItemSelected reads back. An invalid index adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires phone service, the same rule setRingtoneFromItem
            // applies.
            if (ringtoneAllowed && hasPhoneService()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request 50 is the write-settings screen opened by handleWriteSettingsPermission. If writing
     * is now allowed, the stored request continues with the storage check; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Execute the stored write permission request, if we were waiting for it
                if ((pendingPermRequest != -1) && (pendingPermType != -1)) {
                    handleStoragePermission(pendingPermRequest, pendingPermType);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; ids not listed here are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play resumes from the playlist's current index, or 0 without a playlist, and
                // hands the playlist to the service first so it plays this station list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio141614.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio141614");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio141614.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio141614.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service only when it plays this playlist; otherwise
                // they only move the local selection and redraw the rows, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio141614.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter1 =
                                recyclerView.getAdapter();
                        if (adapter1 != null) {
                            adapter1.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio141614.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the effective mode
                // rather than only the playlist's.
                Playlist.ShuffleMode currentMode = getPlaylistModeOrDefault();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The toggle starts from the playlist's repeat mode and selects the next one.
                Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (currentMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist (they may be
     * separate objects), saves its name under "PLAYLIST_MODE", and toasts the message when it is
     * non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode through the service, then to the local playlist, saves its name under
     * "REPEAT_MODE", and toasts the message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Handles context menu choices, where the item id is the track index and the group id is the
     * action. An item id of -1 goes straight to the superclass, as do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        int contextId = menuItem.getItemId();
        if (contextId != -1) {
            AudioItem trackItem;
            switch (menuItem.getGroupId()) {
                // Group 6 stores the item and shows progress dialog 3; onPrepareDialog then starts
                // the fetch for pendingTrack.
                case 6: {
                    if (playlist != null) {
                        trackItem = playlist.getItem(contextId);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingTrack = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 1 to 3 check the write-settings permission first and the storage
                // permission second; each step keeps the type and the track index in the pending
                // fields.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, contextId);
                        } else {
                            handleWriteSettingsPermission(1, contextId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, contextId);
                        } else {
                            handleWriteSettingsPermission(2, contextId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, contextId);
                        } else {
                            handleWriteSettingsPermission(3, contextId);
                        }
                    }
                    break;
                }
                // Share builds text from the row's item, falls back to the app name, and opens the
                // system chooser for plain text.
                case 4: {
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            trackItem = playlist.getItem(contextId);
                            if (trackItem != null) {
                                String nowPlayingText = buildNowPlayingText(trackItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppResources.getAppName(this,
                                            accentColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Groups 11 to 19 cover the cache and per-track playback actions.
                default: {
                    switch (menuItem.getGroupId()) {
                        // Group 11 downloads a track and plays it afterwards. A play intent for
                        // this playlist is wrapped in a PendingIntent and given to the cache
                        // service with autoplay set. Items that are not downloadable and live
                        // streams are skipped.
                        case 11: {
                            if (playlist != null) {
                                trackItem = playlist.getItem(contextId);
                                if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                    // Each PendingIntent gets a fresh request code from
                                    // IdGenerator, so intents for different tracks do not collapse
                                    // into one.
                                    int requestCode = IdGenerator.next();
                                    Playlist currentPlaylist = playlist;
                                    String title = trackItem.title;
                                    Intent playIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", contextId);
                                    playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio141614_PlaylistManager.getActionPrefix());
                                    if ((title != null) && !title.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", title);
                                    }
                                    // The play request also carries a PendingIntent that loads
                                    // this section's saved playlist file.
                                    Intent loadIntent = Radio141614_PlaylistManager.createLoadIntent(this,
                                            "Radio141614_playlist.json");
                                    playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                            playIntent, 0);
                                    if (pendingIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(trackItem.uri, false, true, pendingIntent);
                                        } else {
                                            Intent downloadIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI",
                                                    trackItem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);
                                            startService(downloadIntent);
                                        }
                                        buildAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                        Analytics.logEvent("Radio", "Play", "Radio141614");
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        }
                        // Group 12 only queues the download, with autoplay off.
                        case 12: {
                            if (playlist != null) {
                                trackItem = playlist.getItem(contextId);
                                if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(trackItem.uri);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", trackItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                            break;
                        }
                        // Group 13 cancels a download and needs the bound cache service; there is
                        // no intent fallback.
                        case 13: {
                            if ((playlist != null) && (audioCacheService != null)) {
                                trackItem = playlist.getItem(contextId);
                                if (trackItem != null) {
                                    audioCacheService.cancelDownload(trackItem.uri);
                                }
                            }
                            break;
                        }
                        // Groups 14 and 15 both play the row.
                        case 14:
                        case 15: {
                            playTrack(contextId);
                            buildAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio141614");
                            break;
                        }
                        // Groups 16 and 17 pause or stop only when the row is the current track of
                        // the playlist the service holds; otherwise they do nothing.
                        case 16: {
                            if ((audioService != null) && (playlist != null)) {
                                boolean isPlaylistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                                boolean hitTrack = isPlaylistMatch && playlist.isCurrentIndex(contextId);
                                if (hitTrack) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio141614.this,
                                            audioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;
                        }
                        case 17: {
                            if ((audioService != null) && (playlist != null)) {
                                boolean isPlaylistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                                boolean hitTrack = isPlaylistMatch && playlist.isCurrentIndex(contextId);
                                if (hitTrack) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getStopAction(), null, Radio141614.this,
                                            audioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;
                        }
                        // Group 18 sets the track's saved progress to 0 and resets the service
                        // when the row is its current track. The rows are redrawn only if
                        // something was changed.
                        case 18: {
                            boolean refreshNeeded = false;
                            if ((audioService != null) && (playlist != null)) {
                                boolean isPlaylistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                                boolean hitTrack = isPlaylistMatch && playlist.isCurrentIndex(contextId);
                                if (hitTrack) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    audioService.reset();
                                    if (audioCacheService != null) {
                                        audioCacheService.setProgress2(playlist.getUri(contextId), 0);
                                    }
                                    refreshNeeded = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(contextId), 0);
                                    refreshNeeded = true;
                                }
                            }
                            if (refreshNeeded) {
                                RecyclerView.Adapter adapter =
                                        recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            break;
                        }
                        // Group 19 deletes the cached file, directly or through a DELETE intent.
                        case 19: {
                            if (playlist != null) {
                                trackItem = playlist.getItem(contextId);
                                if (trackItem != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteCachedFile(trackItem.uri);
                                    } else {
                                        Intent deleteIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", trackItem.uri);
                                        startService(deleteIntent);
                                    }
                                }
                            }
                            break;
                        }
                        default: {
                            handled = super.onContextItemSelected(menuItem);
                        }
                    }
                }
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Setup order matters: the controls stub is inflated before the buttons are looked up, the
     * recycler is set up before any playlist is built, saved state is restored before the load
     * decision reads showingTrackInfo, and toolbar colors are applied last, once all views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio141614_activity_title);

        // The stub becomes the radio controls layout; NO_ID as the inflated id lets the inflated
        // root keep its own id.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Setup playback UI handlers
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
        if (accentColor == -1) {
            accentColor = AppResources.getAccentColor(this);
        }
        // Saved state brings back the dialog text, the refresh flags and the item whose fetch was
        // interrupted.
        boolean isTrackPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isTrackPending = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown again right away, before the service connects.
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreation after a rotation does
        // not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded asynchronously; any other
        // playlist is built here from the resource arrays and shown at once.
        if (!Radio141614_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio141614_track_types,
                    R.array.Radio141614_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis;
                // While the info dialog is showing or a fetch is pending, the load is requested
                // with a maximum age of 0 instead of one day.
                if (!showingTrackInfo && !isTrackPending) {
                    maxAgeMillis = 86400000L;
                } else {
                    maxAgeMillis = 0;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio141614/radio_playlist_295281_130378_141614";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Radio141614_track_files, R.array.Radio141614_track_titles,
                        R.array.Radio141614_track_descriptions, R.array.Radio141614_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistModeOrDefault();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                setupRecycler();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio141614_track_types,
                        R.array.Radio141614_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio141614_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The Activity handles the volume controls:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ads to the content layout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is loaded into the content layout once the views exist.
        AdHelper.loadAd(this, adLayout);

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the toolbar text color from the theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds dialog 2 (track info, over trackInfoView) and dialog 3 (indeterminate progress). A
     * dialog is built once per id until removeDialog discards it, while onPrepareDialog runs on
     * every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both closing paths clear showingTrackInfo, so it is not saved as
                                // open.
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
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // but only while a task is recorded.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu. The share action is shown always or removed, and the refresh item
     * is kept only when refreshNeeded; a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // The running fetch is cancelled so it does not report to a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Menu handler; items it does not fully handle fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle item selection
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_off: {
                // Repeat items need a playlist; without one they are left to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            // Shuffle items apply the mode but also pass the item to the superclass, because
            // handled stays false.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // Refresh saves the list position before expanding, so setupRecycler can scroll back
            // once PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio141614");
                Analytics.logEvent("Radio", "Refresh", null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Share prefers the service's now-playing text, unless it is empty or equals the
            // no_track string, and adds the current item's shareable uri. Without a service track
            // it uses the playlist's current item, and the last fallback names the app.
            case R.id.share: {
                String nowPlayingText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem trackInfo = audioService.getCurrentItem();
                    if ((trackInfo != null) && trackInfo.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText = nowPlayingText + trackInfo.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppResources.getAppName(this,
                            accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                break;
            }
            // This item always shows the "no current track" message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                handled = false;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position and player state current even if the
        // process is killed later.
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Runs before each show. Dialog 2 copies the stored strings into trackInfoView, hiding any
     * section whose text is null or empty. Dialog 3 starts the fetch that matches the kind of
     * track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    String text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    titleView.setText(text);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling right away could be clamped to the old height.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Fetch choice: a live stream whose uri differs from lastBadHtml uses StreamInfoTask;
            // a live stream equal to it shows empty stream info at once; a bundled asset is read
            // with MetadataTask; any other uri uses RemoteInfoTask.
            final AudioItem trackItem = pendingTrack;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewBadHtml(trackItem.uri)) {
                        pendingTrack = trackItem;
                        StreamInfoTask.PlayerListener callback = new TrackInfoLoadListener(this, trackItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        currentTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, StreamInfo.empty());
                    }
                } else {
                    pendingTrack = trackItem;
                    MetadataCallback callback = new Radio141614_TrackInfoMetadataCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(callback);
                        currentTask = metadataTask;
                        try {
                            String assetPath = trackItem.uri;
                            // A non-empty playlist folder prefixes the asset path, for example
                            // folder "radio" and uri "a.mp3" open "radio/a.mp3".
                            if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
                                assetPath = playlist.folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            metadataTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorTask(this, trackItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        currentTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // With no pending item, for example after the dialog is recreated without one, the
                // progress dialog is dismissed with a message.
                if (handler != null) {
                    // The handler posts a task that tells the user no details are available.
                    handler.post(new TrackInfoToastTask(this));
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type code from handleStoragePermission (1, 2 or 3), and the
     * track index comes from pendingPermType. The pending request is cleared afterwards in every
     * case, so a result is used only once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermRequest = -1;
        pendingPermType = -1;
    }

    /**
     * After the activity returns from being stopped, an expandable playlist is refreshed:
     * re-expanded if the manager last expanded it, or reloaded with a one-day age limit if it was
     * last saved.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio141614_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is retained across a configuration change.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch item, the dialog text and flags, the refresh state and the title, which
     * onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view, because the field is only updated here and
        // in showTrackInfo.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless a bind is done or in flight, registers the three receivers, and
     * syncs the controls. The service broadcasts are heard only between this call and onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // playerType is refreshed on every start, while the requests this class sends carry player
        // type 3.
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null, Radio141614.this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app295281.Radio141614.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.Radio141614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.Radio141614.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.Radio141614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.Radio141614.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters all receivers, and drops cached views so they are looked up
     * again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio141614_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Called with palette colors for the toolbar. A base color other than -1 also colors the
     * controls bar, and the text color goes to applyToolbarColors, where -1 falls back to the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int baseColor, int textColor) {
        if (baseColor != -1) {
            toolbarColor = baseColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives AudioService when the bind completes. The order matters: the controls are refreshed
     * first, then the service and this activity agree on one playlist, then any pending auto-play
     * runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // Playback already paused on this playlist starts the time blinking at once.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            // Get the current playlist(if there is one), and make sure the service uses it
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist.
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Adopt the service's copy of this playlist
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter is pointed at the adopted copy so the rows show the service's
                    // current index and state.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A launch track takes precedence over the play-first-track request; both are
                // consumed here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service switches to the shared "audio_cache.dat" and then merges this
     * section's "Radio141614_cache.dat" into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio141614_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The playlist load task reference is dropped along with the cache service.
            infoLoadTask = null;
        }
    };

    /**
     * Background pass that reconciles the cache records of each playlist track with the files on
     * disk and with playback, returning whether anything changed; onPostExecute then redraws the
     * rows. Its activity field must be set before execute, because doInBackground reads it without
     * a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio141614 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isChanged = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cachedOnlyMode = NetworkUtils.isCacheAvailable();
                boolean downloadOnlyOnWifi = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlaylistMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used so that no
                    // row matches the current track.
                    AudioItem currentTrackItem = isPlaylistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackIndex = 0;
                    // The loop stops early once the task is cancelled.
                    for (int n = activity.playlist.size(); (trackIndex < n) && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String path = item.uri;
                            boolean isMatchingTrack = item.isSameAs(currentTrackItem);
                            if (activity.audioCacheService.isTracked(path)) {
                                CacheItem currentCacheItem = activity.audioCacheService.getCacheItem(path);
                                if (currentCacheItem.cached) {
                                    // A record marked cached whose file cannot be confirmed (wrong
                                    // mode, no file name, or no file) loses the mark.
                                    boolean isCacheReady = cachedOnlyMode && (activity.audioCacheService != null) &&
                                            (currentCacheItem.fileName != null) &&
                                            (currentCacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachePath(currentCacheItem.fileName)).exists());
                                    if (!isCacheReady) {
                                        activity.audioCacheService.setCached(path, false);
                                        isChanged = true;
                                    }
                                } else if (currentCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCacheReady = cachedOnlyMode && (activity.audioCacheService != null) &&
                                            (currentCacheItem.fileName != null) &&
                                            (currentCacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachePath(currentCacheItem.fileName)).exists());
                                    if (isCacheReady) {
                                        activity.audioCacheService.setCached(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    isChanged = true;
                                }
                                CacheItem.CacheState cacheState = currentCacheItem.state;
                                // Queued downloads are started when downloading is allowed, except
                                // for items that are not downloadable and live streams.
                                if (downloadOnlyOnWifi && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING))) {
                                    // PLAYING or STREAMING left on a track the service is no
                                    // longer on is turned into STOPPED.
                                    if (!isPlaylistMatch || !isMatchingTrack) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        isChanged = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service state; when the service is in none of these, the
                            // track is skipped without a change.
                            if (isPlaylistMatch && isMatchingTrack) {
                                CacheItem.CacheState state = CacheItem.CacheState.NONE;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(path, state);
                                isChanged = true;
                            }
                        }
                    }
                } else {
                    int trackIndex = 0;
                    for (int n = activity.playlist.size(); (trackIndex < n) && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem currentCacheItem = activity.audioCacheService.getCacheItem(url);
                                if (currentCacheItem.cached) {
                                    boolean isCache = cachedOnlyMode && (activity.audioCacheService != null) &&
                                            (currentCacheItem.fileName != null) &&
                                            (currentCacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachePath(currentCacheItem.fileName)).exists());
                                    if (!isCache) {
                                        activity.audioCacheService.setCached(url, false);
                                        isChanged = true;
                                    }
                                } else if (currentCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCache = cachedOnlyMode && (activity.audioCacheService != null) &&
                                            (currentCacheItem.fileName != null) &&
                                            (currentCacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachePath(currentCacheItem.fileName)).exists());
                                    if (isCache) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return (new Boolean(isChanged));
        }

        @Override
        protected final void onCancelled() {
            // This intentionally left blank
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isChanged = (Boolean) result;
            // Results of a cancelled pass are discarded.
            if (!isCancelled() && isChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service plays this
     * activity's playlist; any other broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the exact name of a PlaybackState constant, as
                    // Enum.valueOf requires.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);
                    switch (playerState) {
                        // Preparing shows the new title, switches to the pause button, stops the
                        // blinking, and zeros the seek bar and time.
                        case Preparing: {
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if ((blinkController != null) && (timeCurrentView != null)) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            refreshPlaybackUi();
                            updatePlayButtons(true);
                            if ((blinkController != null) && (timeCurrentView != null)) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused swaps back to the play button and starts blinking the elapsed
                        // time.
                        case Paused: {
                            updatePlayButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        }
                        // Stopped zeros the progress, restores the play button, stops the
                        // blinking, and clears the title unless it already reads no_track.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayButtons(false);
                            if ((blinkController != null) && (timeCurrentView != null)) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        }
                    }
                    // Every state change redraws the rows so each row's state indicator follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                    int timeIndex;
                    if (seekBar != null) {
                        timeIndex = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(timeIndex);
                        setTimeText(TimeFormatter.format(timeIndex));
                    } else {
                        // The seek position defaults to 0 when the extra is missing.
                        timeIndex = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(timeIndex));
                    }
                } else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A non-empty text that arrives while the
                    // service is stopped, with a title other than no_track showing, is replaced by
                    // an empty title.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) &&
                                (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTitleText(nowPlayingText);
                } else if ("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
                    // An error message, when present, replaces the title.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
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
     * Handles playlist manager results. A loaded or expanded playlist replaces the activity's, is
     * synced into the service and bound to the list; a missing saved playlist triggers an
     * expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app295281.Radio141614.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because it compares the service's
                // playlist with the old one; a service without a playlist counts as the same
                // source.
                boolean isSavedPlaylistSameSource = false;
                if (audioService != null) {
                    Playlist savedServicePlaylist = audioService.getPlaylist();
                    isSavedPlaylistSameSource = (savedServicePlaylist == null) ||
                            savedServicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();
                // The manager hands over its result through this static holder rather than in the
                // broadcast.
                Playlist sourcePlaylist = Radio141614_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    // Repeat is reset to OFF, while shuffle keeps the effective mode from before
                    // the load.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistInService(playlist);
                    setupRecycler();
                    // A freshly loaded playlist is saved back at once.
                    savePlaylist();
                    if (isSavedPlaylistSameSource) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Playback already paused on this playlist restarts the blinking, since the
                    // controls were just refreshed.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app295281.Radio141614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the playlist is rebuilt from resources through the
                // manager.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app295281.Radio141614.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSavedPlaylistSameSource = false;
                if (audioService != null) {
                    Playlist savedServicePlaylist = audioService.getPlaylist();
                    isSavedPlaylistSameSource = (savedServicePlaylist == null) ||
                            savedServicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();
                Playlist sourcePlaylist = Radio141614_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistInService(playlist);
                    setupRecycler();
                    if (isSavedPlaylistSameSource) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev130378.app295281.Radio141614.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app295281.Radio141614.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING needs
                // UI work, stopping the spinner.
                String errorName = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if (errorName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorName);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Gives the service the new playlist while keeping its place. When the service's playlist
         * is the same playlist but not equal in content, the playing item is found in the new list
         * by item and then by uri, and becomes its current index. Example: the service plays item
         * X at old index 4, and X is now at index 6, so index 6 becomes current.
         */
        private void setPlaylistInService(Playlist thisPlaylist) {
            if ((audioService != null) && (thisPlaylist != null)) {
                Playlist existingServicePlaylist = audioService.getPlaylist();
                if (existingServicePlaylist != null) {
                    Playlist.prepare();
                    if (!existingServicePlaylist.isEqualTo(playlist)) {
                        if (!existingServicePlaylist.isSamePlaylist(thisPlaylist)) {
                            // A service holding an unrelated playlist is left untouched; the new
                            // playlist is not installed.
                            return;
                        }
                        // Try to match the playing item, then its uri if that fails
                        int playingTrackIndex = existingServicePlaylist.getCurrentIndex();
                        // The old index is trusted only if it still points at the item the service
                        // reports as current.
                        if ((playingTrackIndex == -1) ||
                                !AudioItem.areSame(existingServicePlaylist.getItem(playingTrackIndex),
                                        audioService.getCurrentItem())) {
                            playingTrackIndex = -1;
                            AudioItem playingTrackItem = audioService.getCurrentItem();
                            if (playingTrackItem != null) {
                                playingTrackIndex = thisPlaylist.indexOf(playingTrackItem);
                                if (playingTrackIndex == -1) {
                                    playingTrackIndex = thisPlaylist.indexOfUri(playingTrackItem.uri);
                                }
                            }
                        }
                        // An index that was not found (-1) leaves the new playlist's current index
                        // as it was.
                        if (thisPlaylist.isValidIndex(playingTrackIndex)) {
                            thisPlaylist.setCurrentIndex(playingTrackIndex);
                        }
                    }
                    // The player state is copied so the rows show the service's real state.
                    thisPlaylist.playerState = audioService.getState();
                }
                audioService.setPlaylist(thisPlaylist);
                audioService.playerType = 3;
            }
        }
    }
}
