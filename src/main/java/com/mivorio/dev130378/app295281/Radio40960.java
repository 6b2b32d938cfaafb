/*
 * Shows a list of radio stations in a RecyclerView and plays them through a bound AudioService,
 * while Radio40960_PlaylistManager loads, expands and saves the list as a JSON file in the
 * background. onCreate either builds the playlist directly from resource arrays or asks the
 * manager to load it; the manager's broadcasts reach PlaylistManagerReceiver, which swaps in the
 * new playlist, hands it to the service and rebinds the adapter. onStart binds the service and
 * registers three local receivers, and onStop saves, unbinds and unregisters them, so those two
 * calls must stay paired. Playback broadcasts from the service drive the title, elapsed time,
 * blinking pause indicator and play/pause buttons, but only while the service is playing this
 * activity's playlist. Long-pressing a row opens a context menu whose choices can set a track as a
 * system sound after permission checks, share it, or open a track info dialog that background
 * lookup tasks fill in through showTrackInfo.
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
 * Acts as the click listener for the inflated control buttons and as the row-click and
 * context-menu listener for AudioListAdapter; refreshList passes this same instance for all three
 * roles when it creates the adapter.
 */
public class Radio40960 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean flagEnabled = true;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Starts at -1 and is filled once in onCreate from AppResources.getAccentColor; both share
     * paths pass it to AppResources.getAppName to build the fallback text when no track can be
     * described.
     */
    int appId = -1;
    /**
     * Request code of a sound assignment that is waiting on a permission answer: 1 ringtone, 2
     * notification, 3 alarm, the same numbers as the context menu group ids. -1 means nothing is
     * pending, and every dialog outcome and permission result sets it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the track to assign rather than a sound type, because
     * onContextItemSelected passes the menu item id, which is the row position; -1 means nothing
     * is pending.
     */
    private int pendingSoundType = -1;
    private PlaylistLoader pendingCacheTask;
    /**
     * The playlist shown in the list. It is replaced outright when the manager broadcasts a loaded
     * or expanded playlist, and swapped for the service's own object in onServiceConnected when
     * both are the same playlist, so code must not keep an old reference across those events.
     */
    private Playlist playlist;
    /**
     * Registers the three receivers in onStart and unregisters them in onStop; every broadcast
     * handled here is app-local.
     */
    private LocalBroadcastManager localBroadcasts;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Looked up lazily when a Stopped state arrives and set back to null in onStop;
     * progressUpdater and the POSITION_CHANGED handler update only the time text while it is null.
     */
    private SeekBar progressBar;
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * A single Toast reused by showToast, so repeated shuffle or repeat toggles update one toast
     * instead of stacking several.
     */
    private Toast toast = null;
    /**
     * Set by audioConnection when the bind completes and cleared in onDestroy; it is null before
     * binding, so every use checks it first. onServiceDisconnected leaves it set and clears only
     * serviceBound.
     */
    private AudioService audioService;
    private PlayerType streamType = PlayerType.STREAM;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Mostly opaque white defaults for the control icons and text; applyTheme overwrites them from
     * the theme or from the toolbar swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still on
     * its way; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheConnected;
    /**
     * These flags gate both the context menu entries and their handlers. With these defaults only
     * the share entry and the track info entry are added, and the ringtone entry would also need a
     * device with phone service.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareMenu = true;
    private boolean retainingConfig;
    /**
     * autoPlayFirst asks for track 0 to start and autoPlayTrack asks for a given track, with -1
     * meaning none. Whichever of refreshList or onServiceConnected first has both a playlist and a
     * bound service consumes the request.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    /**
     * True when the station list goes through the playlist manager instead of being built straight
     * from resources; it decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it, and it survives recreation through instance state.
     */
    private boolean playlistExpandable;
    /**
     * Last text passed to setTitleText; it is saved with instance state and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * The refresh menu item is kept only when refreshNeeded is set. refreshPending records a
     * request for refresh progress made before the menu existed, so onCreateOptionsMenu can start
     * it once refreshItem is found.
     */
    private MenuItem refreshItem;
    private boolean refreshNeeded;
    private boolean refreshPending;
    /**
     * Background colour taken from the toolbar swatch and applied to the control bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    public Radio40960() {
    }

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Builds a "listening to" line for a track: its title, followed by any
     * artist, performer and source in parentheses, and its address for linked items.
     * Falls back to the file name if the track has no title.
     *
     * @param item AudioItem to describe
     * @return "listening to" text for the AudioItem
     */
    private String describeTrack(AudioItem item) {
        String      trackName = "";

        // Do nothing if no argument
        if (item != null) {
            String  t = item.title;

            // Fall back to filename if necessary
            if (t != null && t.length() > 0) {
                String  artist;
                String  performer;
                String  source;
                boolean hasArtist;
                boolean hasPerformer;
                boolean hasSource;

                // The album field fills the performer slot and the year field fills the source
                // slot of the parenthesised list.
                artist = item.artist;
                performer = item.album;
                source = item.year;

                hasArtist = artist != null && artist.length() > 0;
                hasPerformer = performer != null && performer.length() > 0;
                hasSource = source != null && source.length() > 0;

                // Build string with title, artist, performer and source
                if (hasArtist || hasPerformer || hasSource) {
                    // For title Song, artist A, no album and year Y the branches below give Song
                    // (A, Y); with only an album X the result is Song (X); with none of the three
                    // the title stays bare.
                    t += " (";

                    if (hasArtist) {
                        t += artist;

                        if (hasPerformer) {
                            t += ", " + performer;
                        }

                        if (hasSource) {
                            t += ", " + source;
                        }
                    } else if (hasPerformer) {
                        t += performer;

                        if (hasSource) {
                            t += ", " + source;
                        }
                    } else if (hasSource) {
                        t += source;
                    }

                    t += ")";
                }

                // Append the address for linked items
                if (item.hasShareableUri()) {
                    // This branch is entered only with a non-empty title, so the separating space
                    // is always added before the uri.
                    if (t.length() > 0) {
                        t += " ";
                    }

                    t += item.uri;
                }

                trackName = t;
            } else {
                // Without a title the uri alone is used, and with neither the name stays empty.
                String  f = item.uri;

                if (f != null && f.length() > 0) {
                    trackName = item.uri;
                }
            }
        }

        // The name is inserted into the listening_to format string even when it is empty, so
        // callers receive that string's text in every case, a null item included.
        return getString(R.string.listening_to, trackName);
    }

    /**
     * requestCode picks the sound kind (1 ringtone, 2 notification, 3 alarm) and typeIndex is the
     * track position. Both are stored before anything else because the dialog callbacks and
     * onRequestPermissionsResult run later and read them from the fields rather than from these
     * parameters.
     */
    private void setSoundWithPermission(int requestCode, int typeIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingSoundType = typeIndex;

        // Check for permission to access external storage, explaining
        // the request first when the system asks for a rationale
        if (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the request is made only after the user
            // accepts the explanation; declining or backing out clears the pending pair so a later
            // result cannot act on stale values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads the stored field, which holds the same code, so the
                                    // answer reaches onRequestPermissionsResult under case 1, 2 or
                                    // 3.
                                    ActivityCompat.requestPermissions(
                                        Radio40960.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode
                                    );
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingSoundType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                        }
                    }
                );
            } else {
                // No rationale is needed, so the request goes out directly and
                // onRequestPermissionsResult finishes the assignment with the stored track
                // position.
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode
                );
            }
        } else {
            // Permission is already held: the code is mapped to its RingtoneManager type and the
            // sound is assigned at once. A code outside 1 to 3 does nothing here.
            switch (requestCode) {
                case 1:
                    setAsSound(typeIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(typeIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(typeIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Nothing is waiting any more, so both pending values return to -1.
            this.pendingRequestCode = -1;
            this.pendingSoundType = -1;
        }
    }

    // Starts playlist manager to load playlist from disk cache
    private void loadPlaylist(long maxAgeMillis) {
        // Explicit intent to the manager service with a LOAD action; the outcome returns as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
        Intent  intent = new Intent("com.mivorio.dev130378.app295281.Radio40960.PlaylistManager.action.LOAD", null, this, Radio40960_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio40960_playlist.json");
        // The age limit travels with the request: onCreate and onRestart pass one day, and
        // onCreate passes 0 while a track info dialog is being restored.
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Text sections of the track info dialog. showTrackInfo fills them, onPrepareDialog copies
     * them into the view, and onSaveInstanceState and onCreate carry them across recreation so the
     * dialog returns with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView, captured when state is saved and applied
     * again by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True from the moment the info dialog is shown until it is closed with OK or cancelled; it is
     * saved so the dialog is recreated after rotation.
     */
    boolean showingTrackInfo;
    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog: 2 shows the
     * info, 3 is the progress dialog whose preparation starts the lookup.
     */
    private final int SHOW_TRACKINFO_DIALOG = 2;
    private View trackInfoView;
    /**
     * Track whose info is being fetched. It is parcelled into instance state, so a lookup
     * interrupted by recreation restarts when dialog 3 is prepared again, and it is cleared when
     * the lookup finishes, fails or is cancelled.
     */
    AudioItem trackInfoItem;
    private final int GET_CACHED_TRACKINFO_DIALOG = 3;

    /**
     * The running lookup task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread even when a background callback posts them.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Instance state key under which lastBadHtml is saved and restored.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

    /**
     * Address remembered as giving no usable stream page; it is restored from instance state and
     * checked through isNewHtml before a stream lookup starts.
     */
    volatile String lastBadHtml;

    /**
     * True for a non-null address that differs from lastBadHtml; while lastBadHtml is null every
     * non-null address counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Receives a finished lookup. The task and pending item are cleared at once so the cancel
     * handlers see nothing running, and the dialog work is posted to uiHandler so it runs on the
     * UI thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo si) {
        infoTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the managed instance
                    // is discarded and the next request for dialog 3 builds a new one.
                    removeDialog(GET_CACHED_TRACKINFO_DIALOG);

                    String  shoutcastInfo = "";

                    // StreamInfo.empty() is compared by reference; onPrepareDialog passes exactly
                    // that object for a known bad address, which leaves the station section blank.
                    if (si != null && si != StreamInfo.empty()) {
                        String  lineSep = System.getProperty("line.separator");

                        if (si.getDescription().length() > 0) {
                            // A non-empty station description goes under the title after a blank
                            // line.
                            trackInfoTitle = item.title + lineSep + lineSep + si.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online when status is non-zero and offline when it is 0,
                        // then current and unique listeners, peak, maximum and bitrate, each from
                        // its own format string.
                        shoutcastInfo = getString(si.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                            getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners, si.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners, si.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate, si.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for every result shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content starts scrolled to the top; only restored state brings a
                    // different offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first call builds the view in onCreateDialog; every call runs
                    // onPrepareDialog, which copies the fields set above into that view.
                    showDialog(SHOW_TRACKINFO_DIALOG);
                    // The event label records whether the item's uri differs from the remembered
                    // bad address.
                    Analytics.logEvent("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio40960_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared checker with the material variant
        // name.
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

    //----------------------------------------------------------------------------------------------
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String feedbackMessage) {
        // Applies a shuffle mode wherever it is held: the activity's playlist, the service's
        // playlist if bound, and the PLAYLIST_MODE entry of the audio preferences, written
        // synchronously with commit. A toast appears only for a non-empty message, so the menu
        // choices pass null and the toggle button passes text.
        Playlist    audioServicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffle;
        }

        SharedPreferences   prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor    editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (feedbackMessage != null && feedbackMessage.length() > 0) {
            showToast(feedbackMessage);

        }
    }

    //----------------------------------------------------------------------------------------------
    private void setRepeatMode(Playlist.RepeatMode repeat, String feedbackMessage) {
        // Same pattern as setShuffleMode, except the service is told through setRepeatMode rather
        // than by writing its playlist's field, and the preference key is REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        SharedPreferences   prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor    editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (feedbackMessage != null && feedbackMessage.length() > 0) {
            showToast(feedbackMessage);

        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument, positive
     * or negative; the cancel listener covers back presses and outside touches, which reach
     * neither button.
     */
    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener
    ) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    //----------------------------------------------------------------------------------------------
    private void updatePlayPauseButtons(boolean playing) {
        // Shows Pause and hides Play only when playing is true and the service holds this
        // playlist; in every other case Play is shown and Pause hidden. Each button is looked up
        // only if its field is still null.
        boolean showControls = false;

        if (playing && isPlayingThisPlaylist()) {
            showControls = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showControls) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showControls) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private static String getAnalyticsEvent() {
        // Returns radio_event, the lowercased type name plus a suffix; the callers discard the
        // value.
        return "Radio".toLowerCase() + "_event";
    }

    //----------------------------------------------------------------------------------------------
    private void requestSettingsPermission(int requestCode, int track) {
        // Used when the app may not change system settings. It stores the same pending pair as
        // setSoundWithPermission and, on OK, opens the system write-settings screen for this
        // package with request code 50, which onActivityResult watches for.
        this.pendingRequestCode = requestCode;
        this.pendingSoundType = track;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent  intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
            }
        );
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed and a request is still
        // pending, it resumes through setSoundWithPermission, which may still have to ask for
        // storage permission; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //----------------------------------------------------------------------------------------------
    private void showToast(String message) {
        // Ignores null or empty text; the toast is created once with an empty message and then
        // reused for every later message.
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

    //----------------------------------------------------------------------------------------------
    private void applyTheme(int toolbarTextColor) {
        // -1 means no swatch colour, so the text colour is read from the style behind the
        // toolbar_theme attribute; if that attribute resolves to 0, textColor keeps its current
        // value. Any other argument is used directly.
        if (toolbarTextColor == -1) {
            // This activity doesn't use the color palette, so it
            // should use the default color determined by the theme
            toolbarTextColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTextColor != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTextColor));
                textColor = toolbarTextColor;
            }
        } else {
            // Use value found in swatch color
            textColor = toolbarTextColor;
        }

        // The tint starts equal to the text colour and is derived from the toolbar theme when one
        // exists; the icons and labels below are all coloured with textColor.
        tintColor = textColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, toolbarTheme), textColor);
        }

        ImageView   imageView;

        imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            // SRC_IN keeps each icon's shape and paints its visible pixels in the given colour.
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView    textView;

        textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    //----------------------------------------------------------------------------------------------
    private void setAsSound(int trackIndex, int soundType) {
        // Checks in order that external storage is mounted, a playlist exists, the position is
        // valid, the track is not a live stream and, for ringtones only, that the device has phone
        // service; the first failed check shows a long toast. When all pass, SetRingtoneService
        // receives the item, the playlist folder and the RingtoneManager type, and
        // SetRingtoneReceiver gets its result broadcasts.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Get specified track
            if (playlist != null) {
                AudioItem   track = null;

                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }

                if (track != null) {
                    // Live streams can't be used as sounds
                    if (!track.type.isLiveStream()) {
                        // A device without phone service can't use a ringtone
                        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        } else {
                            // Launch service to set the sound
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void setTimeText(String timeString) {
        // Looked up once and cached; onStop does not clear this view, unlike the title view and
        // seek bar.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    //----------------------------------------------------------------------------------------------
    private void playTrack(int toIndex) {
        // Starts a track through the service. The playlist index moves first so list and service
        // agree, the row's item is fetched from the adapter to confirm it exists, and the service
        // is given this playlist before the play intent with TRACK_INDEX is sent. Without a
        // service only the index moves.
        if (playlist != null) {
            playlist.setCurrentIndex(toIndex);
        }

        AudioItem                   a;
        AudioListAdapter    adapter;

        a = null;
        adapter = (AudioListAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            a = (AudioItem) adapter.getItem(toIndex);
        }

        if (a != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent  playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", toIndex);
                startService(playIntent);
                // Clearing titleView makes the next syncPlayerState look the view up again and,
                // since it writes the title only while titleView is null, show the new now-playing
                // text.
                titleView = null;

                // When already bound the UI is synced at once; otherwise a bind is started and
                // onServiceConnected does the sync.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlayerState();
                }
            }
        }
    }

    /**
     * The text is kept in statusText even when the view cannot be found, so it is still saved and
     * restored.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int typeIndex) {
        int resId;

        switch (typeIndex) {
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
                throw new IllegalArgumentException("Invalid type: " + typeIndex);
        }

        return getString(resId);
    }

    //----------------------------------------------------------------------------------------------
    private void expandPlaylist() {
        // Asks the manager to rebuild the station list from the resource arrays. A playlist built
        // with the same name and current shuffle mode is set as the manager's current one first,
        // then the intent names the four arrays and the JSON file and asks for a save afterwards.
        // Refresh progress starts now and ends in hideRefreshItem on PLAYLIST_EXPANDED or an
        // expansion error.
        Intent  intent = new Intent("com.mivorio.dev130378.app295281.Radio40960.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio40960_PlaylistManager.class);
        Playlist.PlaylistBuilder    builder;

        builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Radio40960/radio_playlist_295281_130378_40960";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio40960_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40960_track_files);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40960_track_titles);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40960_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40960_track_types);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio40960_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        // Handles the control bar. Play, pause and stop go to the service as intents built from
        // its own action names; previous and next reach the service only while it is playing this
        // playlist, and otherwise just move the local index and redraw the list.
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    Intent  playIntent = null;

                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        // Falls back to track 0 without a playlist.
                        int track = 0;

                        if (playlist != null) {
                            track = playlist.getCurrentIndex();
                        }

                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio40960");
                    }
                    break;
                case R.id.pause:
                    Intent  intent;

                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    Intent  stopIntent;

                    if (audioService != null) {
                        stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    Intent  previousIntent;

                    if (isPlayingThisPlaylist()) {
                        previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(previousIntent);
                    } else {
                        RecyclerView.Adapter    adapter;

                        if (playlist != null) {
                            playlist.previous();
                            adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    break;
                case R.id.next:
                    Intent  nextIntent;

                    if (isPlayingThisPlaylist()) {
                        nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        RecyclerView.Adapter    adapter;

                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles: SEQUENTIAL turns it on, any other mode turns it off.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                        );
                    } else {
                        setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                        );
                    }
                    break;
                case R.id.indicator_repeat: {
                        // The playlist's current repeat mode, or OFF without a playlist
                        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with
                        // its own toast.
                        switch (repeatMode) {
                            case OFF:
                                setRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song)
                                );
                                break;
                            case ONE_TRACK:
                                setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs)
                                );
                                break;
                            case ALL_TRACKS:
                                setRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off)
                                );
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the screen and chooses where the playlist comes from. The control bar is inflated
     * from its ViewStub before the buttons are looked up, saved state is restored before the
     * playlist choice because a restored info dialog changes the cache age, and theming runs last
     * once all views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcasts = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio40960_activity_title);

        boolean recreateDialog = false;

        ViewStub    stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it.
            stub.setInflatedId(View.NO_ID);

            View    inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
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

        // A fixed size lets RecyclerView skip measuring itself again when only the adapter's
        // contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppResources.getAccentColor(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was on screen, or a lookup that was still running, means the dialog
            // must come back, and either one forces a fresh load below.
            recreateDialog = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                recreateDialog = true;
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
                setTitleText(statusText);
            }

            // Refresh menu flags are restored so a rebuilt menu keeps its refresh item and any
            // deferred progress request.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent  intent = getIntent();

        // Only a fresh launch reads the autoplay extra; after recreation autoPlayTrack stays -1.
        if (intent != null && savedInstanceState == null) {
            // A track to start playing may be passed in by the caller
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayFirst is cleared here, so playback at launch depends on the AutoPlayTrack extra
        // alone.
        autoPlayFirst = false;

        // With the manager idle, an expandable list is loaded from its JSON cache and the manager
        // answers by broadcast, while a fixed list is built here from the four resource arrays and
        // shown at once. With the manager already busy, its pending broadcast will deliver the
        // playlist.
        if (!Radio40960_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio40960_track_types, R.array.Radio40960_track_files);

            if (playlistExpandable) {
                // 24 × 60 × 60 × 1000 gives 86,400,000 ms, one day.
                long    maxAge = 60 * 60 * 1000 * 24;   // milliseconds in an hour (times 24)

                refreshNeeded = true;

                if (showingTrackInfo || recreateDialog) {
                    // An age of 0 is passed while an info dialog is being restored.
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder    builder;

                builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio40960/radio_playlist_295281_130378_40960";
                builder = builder.fromResources(
                    this,
                    R.array.Radio40960_track_files,
                    R.array.Radio40960_track_titles,
                    R.array.Radio40960_track_descriptions,
                    R.array.Radio40960_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // The flags are recomputed only on a fresh start; after recreation they came from
                // saved state.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio40960_track_types, R.array.Radio40960_track_files);
            }

            // Show the refresh progress while the playlist is being expanded
            if (Radio40960_PlaylistManager.isExpanding(this)) {
                // The progress request waits in refreshPending until the menu exists.
                updateRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager   wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display         d = wm.getDefaultDisplay();

        if (d != null) {
            // The display rotation at creation is kept in lastRotation.
            lastRotation = d.getRotation();
        }

        // -1 selects the theme's default colours until onToolbarSwatchReady supplies a swatch.
        applyTheme(-1);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs. The info dialog's view is kept in trackInfoView because
        // onPrepareDialog fills it and onSaveInstanceState reads its scroll offset; OK and cancel
        // both clear showingTrackInfo so the dialog is not recreated after rotation.
        Dialog dialog = null;

        switch (id) {
            case SHOW_TRACKINFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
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
                break;
            case GET_CACHED_TRACKINFO_DIALOG:
                // Indeterminate progress shown while a lookup runs, returned directly instead of
                // through the shared return. Cancelling it stops the task, forgets the item, and
                // removes the dialog so the next request makes a new one.
                ProgressDialog  prog = new ProgressDialog(this);
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);

                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_CACHED_TRACKINFO_DIALOG);
                        }
                    }
                });

                return prog;
            default:
                return super.onCreateDialog(id);
        }

        return dialog;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the bar with its icon, or removed when showShareMenu is off. The
        // refresh item is kept only when refreshNeeded; a progress request made before the menu
        // existed is started now through updateRefreshItem.
        MenuInflater    inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem    shareItem = null;

        if (showShareMenu) {
            shareItem = menu.findItem(R.id.share);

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

            if (refreshPending) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onDelayedAdLoad() {
        // A late ad load fills the same content ad container that onCreate used.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        // Cancels any lookup still running and drops the pending item and service reference before
        // the base class tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh saves scroll and playback state, then re-expands the list. Share builds plain
        // text from the service's now-playing text and shareable uri, or, when the service has no
        // track, from the playlist's current item through describeTrack, and falls back to the app
        // name when the result is empty.
        boolean handled = false;
        Playlist.RepeatMode repeat;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio40960");

                Analytics.logEvent("Radio", "Refresh", null);

                handled = true;
                break;
            case R.id.share: {
                    String  metaData = "";  // default to empty string
                    AudioItem   trackInfo;

                    if (audioService != null && audioService.hasTrack()) {
                        metaData = audioService.getNowPlayingText();

                        // The service's no_track text counts as no text at all.
                        if (metaData == null || metaData.length() == 0 || metaData.equals(getString(R.string.no_track))) {
                            metaData = "";
                        } else {
                            metaData = getString(R.string.listening_to, metaData);
                        }

                        trackInfo = audioService.getCurrentItem();

                        if (trackInfo != null && trackInfo.hasShareableUri()) {
                            if (metaData.length() > 0) {
                                metaData += " ";
                            }

                            metaData += trackInfo.uri;
                        }
                    } else {
                        // An index of -1 means the playlist has no current item, leaving the text
                        // empty for the fallback below.
                        if (playlist == null || playlist.getCurrentIndex() == -1) {
                            // metaData was set to empty string default earlier
                        } else {
                            // Describe the playlist's current track
                            trackInfo = playlist.getCurrentItem();
                            metaData = describeTrack(trackInfo);
                        }
                    }

                    if (metaData.length() == 0) {
                        String  label = AppResources.getAppName(this, appId);
                        metaData = getString(R.string.listening_to, label);
                    }

                    Intent  shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, metaData);
                    startActivity(shareIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle choices leave handled false, so the item is also offered to the
                // superclass.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices are ignored without a playlist and are then passed on to the
                // superclass.
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                Intent  stopIntent;

                if (audioService != null) {
                    stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            default:
                break;
        }

        // Any item not handled above goes to the superclass, whose answer becomes the result.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        // Saves scroll and playback position every time the screen leaves the foreground, so
        // refreshList can restore the scroll later.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Copies the stored info text into the dialog each time it is shown. Each section has a
        // heading, a divider line and a text view that are all shown when its text is non-empty
        // and all hidden otherwise; a missing title shows the track_has_no_title string.
        super.onPrepareDialog(id, dialog);

        View                trackInfo;
        TextView            text;
        ScrollView          scrollView;

        switch (id) {
            case SHOW_TRACKINFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String  title;

                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }

                        text.setText(title);
                    }

                    trackInfo = trackInfoView.findViewById(R.id.artist_heading);
                    View    subview = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.VISIBLE);
                        }

                        if (subview != null) {
                            subview.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.GONE);
                        }

                        if (subview != null) {
                            subview.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    trackInfo = trackInfoView.findViewById(R.id.album_heading);
                    subview = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.VISIBLE);
                        }

                        if (subview != null) {
                            subview.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.GONE);
                        }

                        if (subview != null) {
                            subview.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    trackInfo = trackInfoView.findViewById(R.id.year_heading);
                    subview = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.VISIBLE);
                        }

                        if (subview != null) {
                            subview.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.GONE);
                        }

                        if (subview != null) {
                            subview.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    trackInfo = trackInfoView.findViewById(R.id.shoutcast_heading);
                    subview = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.VISIBLE);
                        }

                        if (subview != null) {
                            subview.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.GONE);
                        }

                        if (subview != null) {
                            subview.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    trackInfo = trackInfoView.findViewById(R.id.description_heading);
                    subview = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.VISIBLE);
                        }

                        if (subview != null) {
                            subview.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                        break;
                    } else {
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.GONE);
                        }

                        if (subview != null) {
                            subview.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GET_CACHED_TRACKINFO_DIALOG:
                // Starts the lookup whenever the progress dialog is shown. A live stream whose
                // address is not marked bad gets a StreamInfoTask, a known bad address is reported
                // at once with empty info, a bundled asset is read by MetadataTask through an
                // asset file descriptor, and anything else goes to RemoteInfoTask by uri; each
                // callback is built with this activity and the item.
                final AudioItem item = trackInfoItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        boolean newHtml = isNewHtml(item.uri);

                        if (newHtml) {
                            trackInfoItem = item;
                            Radio40960_TrackInfoPlayerListener       callback = new Radio40960_TrackInfoPlayerListener(this, item);
                            StreamInfoTask      task = new StreamInfoTask(callback);
                            infoTask = task;

                            String  station = item.uri;

                            task.execute(new String[]{station});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        Radio40960_TrackInfoMetadataCallback callback = new Radio40960_TrackInfoMetadataCallback(this, item);

                        if (item.isAsset()) {
                            MetadataTask    task = new MetadataTask(callback);
                            infoTask = task;

                            try {
                                String  song = item.uri;
                                String  folder = playlist != null ? playlist.folder : null;

                                // A playlist folder prefixes the asset path: folder music with uri
                                // a.mp3 opens music/a.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    song = folder + "/" + song;
                                }

                                AssetFileDescriptor afd;
                                afd = getAssets().openFd(song);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                trackInfoItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Radio40960_TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            infoTask = task;
                            String address = item.uri;
                            task.execute(new String[]{address});
                        }
                    }

                    break;
                }

                // Reached only when no item was pending; a toast is posted and the failure is
                // logged.
                if (uiHandler != null) {
                    uiHandler.post(new Radio40960_TrackInfoToastRunnable(this));
                }

                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                break;
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        // Codes 1 to 3 are the sound requests from setSoundWithPermission; on a grant the stored
        // track position is assigned as that kind of sound, while a denial or empty result does
        // nothing. Any other code goes to the superclass, and the pending pair is cleared in every
        // case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onRestart() {
        super.onRestart();

        // If playlist is expandable, see if ready to expand it again
        if (playlistExpandable) {
            AdHelper.refresh();

            // Find out the playlist manager's status
            PlaylistStatus  status = Radio40960_PlaylistManager.getStatus(this);
            // EXPANDED triggers another expansion and SAVED triggers a one-day cache load; any
            // other status leaves the list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long                    maxAge = 60 * 60 * 1000 * 24;       // milliseconds in an hour (times 24)
                loadPlaylist(maxAge);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys mirror the reads in onCreate; the pending lookup item is written only when
        // present, so onCreate reads null otherwise.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View    scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The offset is read from the live view only while the dialog is showing;
                // otherwise it is not written and onCreate falls back to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onStart() {
        // Binds the audio service and registers the receivers each time the screen becomes
        // visible, and onStop reverses each step. A receiver is registered only when its field is
        // null, and the closing syncPlayerState does nothing until the service has connected.
        super.onStart();

        // The player type preference is read again on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent  playIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null, this, AudioService.class);

            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);

            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter    filter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcasts.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter    filter = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcasts.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter    filter = new IntentFilter("com.mivorio.dev130378.app295281.Radio40960.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio40960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio40960.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio40960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio40960.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcasts.registerReceiver(playlistReceiver, filter);
            }
        }

        syncPlayerState();
    }

    // Saves playlist to disk in JSON format
    private void savePlaylist() {
        Intent  intent = new Intent("com.mivorio.dev130378.app295281.Radio40960.PlaylistManager.action.SAVE", null, this, Radio40960_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio40960_playlist.json");
        // The manager reads the playlist from its static current slot, so it is set before the
        // service starts.
        Radio40960_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        // Reverses onStart: an expandable list is saved unless a save is already running, a
        // running cache sync is cancelled, the service is unbound, the receivers are unregistered,
        // and lazily looked-up views are forgotten. The refresh item is collapsed and its deferred
        // request cleared.
        super.onStop();

        if (playlistExpandable && !Radio40960_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcasts.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcasts.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcasts.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        progressBar = null;
        hideRefreshItem();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch, so the control bar keeps its colour and only the text colour goes on
        // to applyTheme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onUserLeaveHint() {
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //----------------------------------------------------------------------------------------------
    private boolean canWriteSettings() {
        // Below API level M there is no runtime check, so writing settings counts as allowed.
        boolean write = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            write = Settings.System.canWrite(this);
        }

        return write;
    }

    //----------------------------------------------------------------------------------------------
    private boolean hasPhoneService() {
        TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none.
        return t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private int lastRotation = -1;

    // Starts the refresh item's action, or defers it until the menu exists
    private void updateRefreshItem() {
        // refreshPending stays true while the menu item does not exist, and onCreateOptionsMenu
        // calls this again once it does.
        refreshPending = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
    }

    /**
     * Collapses the refresh item's action view if the menu exists, and drops any deferred request
     * in every case.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;
    }

    /**
     * Writes the scroll position and the playlist's player state and current index to this
     * activity's private preferences; -1 from the layout manager, meaning no row is completely
     * visible, is stored as 0.
     */
    private void savePlaybackState() {
        // Save firstVisibleItem in playlist to SharedPreferences
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            SharedPreferences   prefs;

            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor    editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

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
     * Binds the current playlist to the list and restores the scroll. The adapter is created once
     * and afterwards only given the new playlist, the listIndex saved by savePlaybackState is
     * scrolled to, and a pending autoplay request runs if the service is bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            // Can't do anything if no recycler view
            return;
        }

        // Sets the adapter of the RecyclerView
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new AudioListAdapter(
                    this,               // Context
                    this,               // ItemClickListener
                    this,               // ContextMenuListener
                    playlist,           // Playlist holding items
                    R.layout.audio_list_row_radio40960   // Item list row layout
                )
            );
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences   prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);

            // Scroll list to last position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        if (playlist != null && audioService != null) {
            // The requested track plays only if the service is stopped, or paused on a different
            // playlist, so a copy of this list that is already playing or paused is not restarted.
            // The request is consumed either way.
            if (autoPlayTrack >= 0) {
                // Play the requested track if the service is stopped, or paused on another playlist
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Without a request this returns early; without a service both requests stay
                // pending for onServiceConnected.
                return;
            }

            autoPlayFirst = false;
        }
    }

    //----------------------------------------------------------------------------------------------
    private SharedPreferences getAudioPrefs() {
        // Preferences file holding the shuffle and repeat choices, separate from the per-activity
        // preferences used for scroll and track position.
        return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", MODE_PRIVATE);
    }

    //----------------------------------------------------------------------------------------------
    private Playlist.ShuffleMode getShuffleMode() {
        // The playlist's shuffle mode is used, else the service's, else SEQUENTIAL
        Playlist.ShuffleMode    shuffleMode = null;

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

    //----------------------------------------------------------------------------------------------
    private boolean isPlayingThisPlaylist() {
        // True only when bound and the service's playlist is the same playlist as this activity's;
        // most service updates to the UI are skipped otherwise.
        boolean playing = false;

        if (audioService != null) {
            if (playlist != null) {
                playing = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }

        return playing;
    }

    // True if the cache service has an existing file for this name
    private boolean isCachedFilePresent(String fileName) {
        // Needs a connected cache service and a non-empty name, and asks the service for the
        // file's path.
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCachePath(fileName)).exists();
    }

    //----------------------------------------------------------------------------------------------
    private Blinker blinker = new Blinker(
        new Runnable() {
            // Each run flips the elapsed-time view between visible and invisible to mark a pause.
            // The blinker is started when the service reports Paused and stopped, with the view
            // forced visible, on Preparing, Playing and Stopped.
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );
    private boolean blinkVisible;

    //----------------------------------------------------------------------------------------------
    private void syncPlayerState() {
        // Only reflect the service's state when it is playing this playlist
        if (audioService != null && isPlayingThisPlaylist()) {
            // With a track, the title is written only when titleView is null, the position is
            // shown formatted or as 0:00 when it is -1, and a one-second update is scheduled while
            // playing. Without a track only 0:00 is shown.
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int     i = audioService.getPosition();
                String  timeMessage;

                if (i != -1) {
                    timeMessage = TimeFormatter.format(i);
                } else {
                    timeMessage = "0:00";
                }

                setTimeText(timeMessage);

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Update the position text a second from now
                    currentTimeView.postDelayed(progressUpdater, 1 * 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    //----------------------------------------------------------------------------------------------
    private Runnable progressUpdater = new Runnable() {
        // Refreshes the position once a second and reschedules itself only while the service
        // reports playing, so it ends by itself after a pause or stop. It posts through the seek
        // bar if one was found, otherwise through the time view.
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int i = audioService.getPosition();

                    if (i != -1) {
                        progressBar.setProgress(i);
                        setTimeText(TimeFormatter.format(i));
                    } else {
                        progressBar.setProgress(i);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1 * 1000);
                    }
                } else {
                    int i = audioService.getPosition();

                    if (i != -1) {
                        setTimeText(TimeFormatter.format(i));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1 * 1000);
                    }
                }
            }
        }
    };

    //----------------------------------------------------------------------------------------------
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the running service, read with get().
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            syncPlayerState();

            // Reconnecting to a service that is paused on this playlist restarts the blinking
            // time.
            if (audioService != null &&
                isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service already holds a non-empty copy of this playlist, the activity
            // switches to the service's object so both share one index and state; a different
            // non-empty playlist in the service is left alone; an empty or missing one is replaced
            // by this playlist. Pending autoplay runs afterwards, now that the service is
            // available.
            if (playlist != null && audioService != null) {
                // Hand our playlist to the service, or switch to the service's
                // playlist if it is already playing a copy of ours
                Playlist    existingPlaylist = audioService.getPlaylist();

                if (existingPlaylist != null && existingPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(existingPlaylist)) {
                        playlist = existingPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter    adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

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
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps pointing at the old service until
            // onDestroy.
            serviceBound = false;
        }
    };

    //----------------------------------------------------------------------------------------------
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Selects audio_cache.dat first and then merges in this screen's own cache file, in
            // that order.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheConnected = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio40960_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            // Losing the connection also drops any pending cache task.
            pendingCacheTask = null;
        }
    };

    //----------------------------------------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //----------------------------------------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives SetRingtoneService results; both the success and the error action are accepted
         * and need nothing further here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String  action;
            action = intent.getAction();
            if ("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No further action needed
            } else if ("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action)) {
                // No further action needed
            }
        }
    }

    // Hands a new playlist to the audio service, keeping the playing track
    // when the service is playing an earlier copy of the same playlist
    private void adoptPlaylistInService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service holds a playlist
        // that is neither equal to the activity's nor the same playlist as the new one, this
        // returns without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist    audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                Playlist.prepare();

                // An equal playlist skips the index search, so the new playlist keeps its own
                // index and only takes the service's state.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only when it points at the item actually
                    // playing; otherwise the playing item is looked up in the new playlist, first
                    // as an item and then by uri. A station that moved from position 3 to 5 is
                    // found and the index becomes 5.
                    int track = audioServicePlaylist.getCurrentIndex();

                    // If it's not the track being played, look for the track that is playing
                    if (track == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem   playingItem = audioService.getCurrentItem();

                        if (playingItem != null) {
                            // See if current playing track is in new playlist
                            track = newPlaylist.indexOf(playingItem);

                            if (track == -1) {
                                track = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own index as it
                    // was.
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            // The new playlist is handed over, with the same player type as elsewhere, even when
            // the service had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    //----------------------------------------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String  action = intent.getAction();
            String  statusString;

            // continuePlaying is computed before playlist is replaced, so it compares the
            // service's playlist with the old list, and a service without a playlist counts as
            // continuing. A loaded list always gets repeat OFF and keeps the current shuffle mode,
            // then is adopted by the service, shown, and saved back to JSON.
            if ("com.mivorio.dev130378.app295281.Radio40960.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final boolean   continuePlaying = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode    currentShuffleMode = getShuffleMode();
                Playlist    loadedPlaylist = Radio40960_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    adoptPlaylistInService(playlist);
                    refreshList();
                    savePlaylist();

                    if (continuePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the swap the UI is resynced, and blinking restarts if the service is
                    // paused on this playlist.
                    syncPlayerState();

                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app295281.Radio40960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable cache: the list is rebuilt from the resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app295281.Radio40960.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case without saving, followed by ending the refresh
                // progress that expandPlaylist started.
                final boolean   continuePlaying = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode    currentShuffleMode = getShuffleMode();
                Playlist    expandedPlaylist = Radio40960_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    adoptPlaylistInService(playlist);
                    refreshList();

                    if (continuePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshItem();
            } else if ("com.mivorio.dev130378.app295281.Radio40960.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No further action needed
            } else if ("com.mivorio.dev130378.app295281.Radio40960.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as a PlaylistStatus name, and valueOf throws
                // IllegalArgumentException for a name it does not know. Only an expansion error
                // changes the UI, by ending the refresh progress.
                statusString = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus  status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored while the service plays some other playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String  action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
                String                  stateName;

                // The state arrives as a PlaybackState name and is parsed with valueOf.
                stateName = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");

                intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState  state;

                state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the now-playing text and Pause, stops blinking and resets
                    // progress to 0:00. Paused shows Play and starts blinking. Playing resyncs and
                    // shows Pause. Stopped resets progress, shows Play, and blanks the title
                    // unless it already shows no_track.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        // User has clicked Play for selected track, so show Pause button
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        syncPlayerState();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows.
                RecyclerView.Adapter    adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the broadcast and is formatted by TimeFormatter; the
                // seek bar moves only if it has been found.
                int i = 0;

                if (progressBar != null) {
                    i = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(i);
                    setTimeText(TimeFormatter.format(i));
                } else {
                    i = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(i));
                }
            } else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String  text;

                text = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string; real text that arrives after playback
                // stopped blanks the title instead, unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
                    // Playback has stopped, so clear the text
                    text = "";
                }

                setTitleText(text);
            } else if ("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String  errorMessage;
                errorMessage = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other row starts its track and logs a Play event.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio40960");
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids name the action and item ids carry the row position, which
        // onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3
        // alarm sound, 4 share. A null item gets the generic header but still the sound and share
        // entries.
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(position)) {
            AudioItem   item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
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

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 goes to the superclass; otherwise the group id picks the action and the item
        // id is the playlist position. Groups 1 to 3 first make sure system settings may be
        // written and then pass through setSoundWithPermission for storage permission; 4 shares
        // describeTrack's text and 6 opens the lookup progress dialog.
        int         id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        Intent  intent = null;
        String  text;
        int     groupId = item.getGroupId();

        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, id);
                    } else {
                        requestSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, id);
                    } else {
                        requestSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, id);
                    } else {
                        requestSettingsPermission(3, id);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem   selectedItem = playlist.getItem(id);

                        if (selectedItem != null) {
                            text = describeTrack(selectedItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppResources.getAppName(this, appId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            text = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        text = getString(R.string.error_no_playlist);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem   selectedItem = playlist.getItem(id);

                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // The item is stored before showDialog so that preparing dialog 3 picks it
                        // up and starts the lookup.
                        trackInfoItem = selectedItem;
                        showDialog(GET_CACHED_TRACKINFO_DIALOG);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem   selectedItem = playlist.getItem(id);

                    // Download and play, for downloadable non-live items only. A play intent for
                    // this track and playlist is wrapped in a PendingIntent and given to the cache
                    // service, directly when bound or inside a DOWNLOAD intent with autoplay on
                    // otherwise.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // A fresh id from IdGenerator keeps this PendingIntent from matching one
                        // made earlier with the same request code.
                        int requestCode = IdGenerator.next();

                        Playlist    playlistRef = playlist;
                        String      title = selectedItem.title;
                        Intent      playIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                        if (playlistRef != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", playlistRef.id);
                        }

                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX", Radio40960_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", title);
                        }

                        Intent  loadIntent;
                        loadIntent = Radio40960_PlaylistManager.createLoadIntent(this, "Radio40960_playlist.json");

                        // The play intent also carries a PendingIntent that runs the manager's
                        // load of the same JSON file, under its own fresh id.
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Started by the cache service once the download allows playback
                        PendingIntent   cacheHelperIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (cacheHelperIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, cacheHelperIntent);
                            } else {
                                Intent  cacheIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", cacheHelperIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio40960");
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem   selectedItem = playlist.getItem(id);

                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Download only: the same checks as above, with autoplay off.
                            cacheService.download(selectedItem.uri);
                        } else {
                            Intent  cacheIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it this does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem   selectedItem = playlist.getItem(id);

                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Both groups simply play the row's track and log a Play event.
                playTrack(id);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio40960");
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: {
                // Resets the saved progress of the row's uri to 0 in the cache service; if the row
                // is this playlist's current track in the service, the service is reset too. The
                // list is redrawn only when one of these resets happened.
                if (audioService != null && playlist != null) {
                    boolean cacheChanged = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(id), 0);
                        }
                        cacheChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(id), 0);
                        cacheChanged = true;
                    }

                    if (cacheChanged) {
                        RecyclerView.Adapter    adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 19: {
                // Deletes the row's cached file through the bound service, or by a DELETE intent
                // when not bound.
                if (playlist != null) {
                    AudioItem   selectedItem = playlist.getItem(id);

                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent  cacheIntent;
                            cacheIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the item as consumed.
        return true;
    }


    /**
     * Background pass that reconciles the cache service's record for each playlist track with the
     * files on disk and with what the service is playing. The activity field must be set before
     * execute, and the pass reads the activity's playlist and services directly. It returns true
     * when any record changed, and onPostExecute then redraws the list unless cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio40960  activity;

        //------------------------------------------------------------------------------------------
        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] parms) {
            Playlist    currentPlaylist = activity.playlist;
            boolean     result = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // connected decides whether a cached file can count as present; queueInactive
                // decides whether queued downloads may start.
                boolean connected = NetworkUtils.isCacheAvailable();
                boolean queueInactive = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, each item is compared with
                    // AudioItem.empty() instead of a playing item.
                    AudioItem curItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    for (int track = 0;
                         track < itemCount && !isCancelled();
                         ++track) {
                        AudioItem item = activity.playlist.getItem(track);

                        if (item != null) {
                            String cacheKey = item.uri;
                            boolean isCurrent = item.isSameAs(curItem);

                            // For tracked items, a record marked cached whose file is gone is
                            // unmarked, and a DOWNLOADED record becomes cached if its file exists
                            // or NONE otherwise.
                            if (activity.cacheService.isTracked(cacheKey)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(cacheKey);

                                if (cacheItem.cached) {
                                    if (!(connected && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        // File cached but does not exist, so mark it not cached
                                        activity.cacheService.setCached(cacheKey, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setCached(cacheKey, true);
                                    } else {
                                        activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading when downloads are allowed; a
                                // PLAYING or STREAMING record for anything other than the current
                                // track is set to STOPPED.
                                if (queueInactive && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start queued downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playlistIsPlaying || !isCurrent)) {
                                    activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; a stopped service leaves the
                            // record as it was through continue.
                            if (playlistIsPlaying && isCurrent) {
                                CacheItem.CacheState setState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        setState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        setState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    setState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setStatus(cacheKey, setState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // (NO AUDIO SERVICE)
                    int itemCount = activity.playlist.size();

                    // Without an audio service only the file-presence checks run and playback
                    // states stay untouched.
                    for (int track = 0;
                         track < itemCount && !isCancelled();
                         ++track) {
                        AudioItem item = activity.playlist.getItem(track);

                        if (item != null) {
                            String cacheKey = item.uri;

                            if (!activity.cacheService.isTracked(cacheKey)) {
                                continue;
                            }

                            CacheItem cacheItem = activity.cacheService.getCacheItem(cacheKey);

                            if (cacheItem.cached) {
                                if (connected && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }

                                // File cached but does not exist, so mark it not cached
                                activity.cacheService.setCached(cacheKey, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (connected && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setCached(cacheKey, true);
                                } else {
                                    activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                }
                            }

                            // Reached only after one of the two record updates above.
                            result = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The result is boxed because the task uses raw types and onPostExecute casts it back
            // to Boolean.
            return new Boolean(result);
        }

        //------------------------------------------------------------------------------------------
        @Override
        protected final void onPostExecute(Object result) {
            Boolean resultBoolean = (Boolean) result;

            // Redraws only when the pass changed something, was not cancelled and the list still
            // exists.
            if (!isCancelled() && resultBoolean && activity.recyclerView != null) {
                RecyclerView.Adapter    adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
