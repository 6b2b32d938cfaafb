/*
 * An Android activity that lists a radio playlist in a RecyclerView, with play, pause and stop
 * controls, and drives playback through a bound AudioService. The playlist is built straight from
 * resource arrays, or, when it is expandable, it is loaded, expanded and saved by
 * Radio40959_PlaylistManager. That service answers with local broadcasts, which
 * PlaylistManagerReceiver turns into a new playlist handed to the audio service without losing its
 * current track. Player state reaches the screen through AudioServiceReceiver broadcasts, a
 * self-reposting progressUpdater and a Blinker while paused. Context-menu commands set ringtones
 * after permission steps, share text, show track info through dialog 3 then dialog 2, and manage
 * cached downloads. The service binding and all receivers are made in onStart and released in
 * onStop, so code that reads audioService or audioCacheService checks for null first.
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

/**
 * The activity listens for clicks on its own control buttons and for item clicks and context-menu
 * creation on the list rows. That is why refreshPlaylistAdapter passes this three times when it
 * builds the AudioListAdapter.
 */
public class Radio40959 extends MivorioActivity
        implements View.OnClickListener,
                   AudioListAdapter.ItemClickListener,
                   AudioListAdapter.ContextMenuListener {

    // Intent parameters
    static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Intent extra key. Like EXTRA_AUTOPLAY_TRACK, it is looked up in onCreate only when there is
     * no saved instance state, so a rotation does not act on the launch intent again.
     */
    static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Set in onCreate before onStart runs. onStart registers the three receivers through it and
     * onStop unregisters them, so broadcasts reach this activity only while it is started.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The three event names are passed as the action argument of Analytics.logEvent, always under
     * the "Radio" category.
     */
    private static final String SHOW_TRACK_INFO_EVENT = "Show Track Info";
    private static final String REFRESH_EVENT = "Refresh";
    private static final String PLAY_COMPAT_TRACK_EVENT = "Play";

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity. isParentReachable asks it about this activity
     * with the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set by onToolbarSwatchReady only when the swatch colour is not -1. It then becomes the
     * background of the music controls.
     */
    private int toolbarColor;

    /**
     * The value -1 means the colour has not been resolved yet. onCreate then replaces it with the
     * app accent colour. The share actions pass it to AppResources.getAppName when they build
     * fallback text.
     */
    int themeColor = -1;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * as "StatusText" and restored in onCreate. The Stopped and now-playing handlers compare it
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /** Bound Audio Service */
    private AudioService audioService;
    /**
     * A non-null value means the receiver is registered. onStart checks for null so that it never
     * registers twice, and onStop unregisters it and clears the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection when its binding completes. Every use of audioCacheService checks it
     * for null and falls back to sending an intent to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Follows the same register-when-null, unregister-and-clear pattern as audioServiceReceiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * onStop cancels the task and clears the field, so no background sync outlives the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;

    /** View: Metadata (from 7.html) */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState captures
     * it while the dialog shows, onPrepareDialog restores it after layout, and showTrackInfo
     * resets it to 0 for a fresh dialog.
     */
    int trackInfoScrollY;
    /**
     * Filled by showTrackInfo and by the lookup callbacks, saved to and restored from the instance
     * bundle, and shown by onPrepareDialog. A null or empty value hides that field's heading,
     * divider and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /** Task: Get Audio's Info */
    AudioItem trackInfoItem;
    /**
     * The lookup started by onPrepareDialog for dialog 3. Cancelling the progress dialog or
     * destroying the activity cancels it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewTrackInfo against a stream uri, so a uri equal to it skips a new
     * StreamInfoTask and goes straight to empty info. The field is volatile, so a write made on
     * another thread is seen here. It is saved as "LastBad7Html".
     */
    volatile String lastBadTrackInfoHtml;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. It decides
     * whether onCreate loads through the playlist manager, whether onStop saves and whether
     * onRestart reloads. It is kept across rotation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistAdapter or service connection plays track 0. It is
     * cleared once that request has been handled.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedInstance;

    /** Used to display the content */
    protected RecyclerView recycler;

    /** Used to manage the recycler view */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null before the menu exists or when needRefreshAction removed it.
     * updateRefreshItem expands its action view to show progress, and hideRefreshItem collapses
     * it.
     */
    private MenuItem refreshItem;

    /** Used to turn on the progress spinWheel when the playlist is expanding */
    private boolean startProgressWhenReady;

    /** Used to disable the Refresh Action on resource only lists */
    private boolean needRefreshAction;

    /** Used to ensure track info is shown even on screen rotation */
    boolean showingTrackInfo;

    /**
     * This activity's playlist. It stays null until it is built from resources or delivered by the
     * playlist manager. onServiceConnected may replace it with the service's own object when both
     * describe the same playlist.
     */
    private Playlist playlist;
    private PlaylistLoader loadTask;

    /** Used to display media time */
    private SeekBar    seekBar;
    private TextView   timeView;
    /**
     * Views are looked up lazily and cached. playTrack and onStop set trackTitleView to null on
     * purpose, because refreshPlaybackUi rewrites the title only when this cache is empty.
     */
    private TextView   trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up in onCreate and again lazily by updatePlayControls, which toggles play and pause
     * visibility.
     */
    private ImageButton stopButton;

    /** Permission request waiting for a result */
    private int pendingRequestCode = -1;
    /**
     * Both pending values are -1 when nothing waits. pendingRequestCode holds 1, 2 or 3 (ringtone,
     * notification, alarm) and also serves as the permission request code, so
     * onRequestPermissionsResult and onActivityResult can resume the right ringtone type for
     * pendingTrackIndex.
     */
    private int pendingTrackIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one showing
     * instead of queueing another toast.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    /**
     * applyToolbarColor overwrites both colours. secondaryColor starts equal to primaryColor and
     * then takes the toolbar theme's tint of it when that theme resolves.
     */
    private int secondaryColor = -536870913;

    /**
     * playerBound is true from onServiceConnected until onStop or a disconnect. playerStarting is
     * true from a bindService call until onStop. Together they stop onStart and playTrack from
     * binding twice.
     */
    private boolean playerBound    = false;
    private boolean playerStarting = false;

    /**
     * The ringtone, notification and alarm entries start disabled and sharing starts enabled.
     * onCreateItemContextMenu adds entries only for enabled flags, and onContextItemSelected
     * checks the same flags again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * Flipped by every blinker tick, so the time view alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, on the thread that builds it. Runnables posted by showTrackInfo
     * and onPrepareDialog therefore touch the dialogs on that same thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate, or -1 when no display is available.
     */
    private int lastRotation = -1;

    /** Used to pass info from onCreate() to onServiceConnected() */
    private int autoPlayIndex = -1;

    /**
     * Builds the share text as the listening_to string wrapped around the track text. Worked
     * example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
     * Without a title the item's uri is used alone, and a null item or one with no title and no
     * uri formats an empty string.
     */
    private String buildNowPlayingText ( final AudioItem item) {

        // Starting empty means a null item still yields a formatted listening_to string, never
        // null.
        String item_text = "";
        if ( item != null ) {
            // First complete the title with Album, Artist & Year if possible
            item_text = item.title;
            String album, artist, year;
            boolean hasAlbum, hasArtist, hasYear;
            album = item.album;
            artist = item.artist;
            year = item.year;
            // Each part counts only when it is non-null and non-empty, so blank metadata never
            // produces stray commas.
            hasAlbum = album != null && album.length() > 0;
            hasArtist = artist != null && artist.length() > 0;
            hasYear = year != null && year.length() > 0;
            // With a title: "title (album, artist, year)", leaving out empty parts and the
            // parentheses if all three are empty. For example "Song (Hits, Band, 1999)". The uri
            // is then appended when the item reports hasShareableUri.
            if ( item_text != null && item_text.length() > 0 ) {
                if ( hasAlbum || hasArtist || hasYear ) {
                    item_text += " (";
                    if ( hasAlbum ) {
                        item_text += album;
                        if ( hasArtist ) {
                            item_text += ", " + artist;
                        }
                        if ( hasYear ) {
                            item_text +=  ", " + year;
                        }
                    } else if ( hasArtist ) {
                        item_text += artist;
                        if ( hasYear ) {
                            item_text += ", " + year;
                        }
                    } else if ( hasYear ) {
                        item_text += year;
                    }
                    item_text += ")";
                }
                // Finally append the uri if the uri is not the title
                if ( item.hasShareableUri() ) {
                    if ( item_text.length() > 0 ) {
                        item_text += " ";
                    }
                    item_text += item.uri;
                }
            } else if ( item.uri == null || item.uri.length() <= 0 ) {
                item_text = "";
            } else {
                item_text = item.uri;
            }
        }
        // getString substitutes item_text into the localised listening_to format, so even an empty
        // item_text produces the surrounding phrase.
        String text = getString(R.string.listening_to, item_text);

        return text;
    } // buildNowPlayingText

    /**
     * Sets a ringtone type for a track once storage permission is granted,
     * asking for the permission first if needed.
     * @param requestCode 1 = ringtone, 2 = notification sound, 3 = alarm sound
     * @param trackIndex the track to use
     */
    private void checkStoragePermission ( final int requestCode, final int trackIndex ) {

        // The request is recorded before anything else, so the asynchronous dialog and the later
        // permission callback can find both the ringtone type and the track.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if ( ContextCompat.checkSelfPermission ( this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE )
            == PackageManager.PERMISSION_GRANTED ) {
            // Permission already granted
            switch ( requestCode ) {
                // Codes 1 to 3 map to the three RingtoneManager types. Any other code does nothing
                // here but still clears the pending values below.
                case 1:
                    setRingtone ( trackIndex, RingtoneManager.TYPE_RINGTONE );
                    break;
                case 2:
                    setRingtone ( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case 3:
                    setRingtone ( trackIndex, RingtoneManager.TYPE_ALARM );
                    break;
            }
            // The request finished synchronously, so nothing is left pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // When the platform asks for a rationale, a dialog explains the need first. OK
            // re-requests with pendingRequestCode as the request code, while Cancel, another
            // button or a back press clears the pending request.
            if ( ActivityCompat.shouldShowRequestPermissionRationale ( this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                // Explain to user why we need the permission &
                // show a dialog asynchronously, then...
                showPermissionDialog ( getString (R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch ( which ) {
                            // The request code is pendingRequestCode, not the captured parameter.
                            // onRequestPermissionsResult switches on it and reads
                            // pendingTrackIndex, so both must stay set until that callback.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Retry Permission Request
                                ActivityCompat.requestPermissions ( Radio40959.this,
                                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode );
                                // ...then don't clear the pending result
                                break;
                            // Negative and any other button share this branch, so the request is
                            // dropped unless OK was pressed.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear the pending result
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        // A dismissal by back press or by touching outside the dialog clears the
                        // pending request, like a negative click.
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    } );
            } else {
                // Do the permission request now
                ActivityCompat.requestPermissions ( this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode );
            }
        }
    } // checkStoragePermission

    /**
     *
     * @param maxAgeMillis the maximum age of a saved playlist
     */
    private void loadPlaylist ( final long maxAgeMillis ) {
        // Asks Radio40959_PlaylistManager to read the saved playlist file. The answer arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
        // PlaylistManagerReceiver expand the playlist from resources. Callers pass 86400000 ms,
        // one day (24 × 60 × 60 × 1000), or 0 when track info is being restored.
        Intent intent =
            new Intent("com.mivorio.dev130378.app295281.Radio40959.PlaylistManager.action.LOAD",
                null,
                this,
                Radio40959_PlaylistManager.class);
        intent.putExtra( "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio40959_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    } // loadPlaylist

    /**
     * Clears the finished lookup and posts the UI work to the handler, so it runs on the handler's
     * thread even when a background task calls in. The posted code closes progress dialog 3, fills
     * the fields and shows dialog 2. Artist, album and year are blanked, so only the title, stream
     * status and description can appear.
     */
    void showTrackInfo(  final AudioItem item, final StreamInfo info ) {

        trackInfoItem = null;
        trackInfoTask = null;
        if ( handler != null ) {
            handler.post(
                new Runnable() {
                    public void run() {

                        // The progress dialog is removed rather than dismissed, so the next
                        // showDialog(3) builds a fresh one and a new lookup starts.
                        removeDialog ( 3 );
                        String shoutcast;
                        // Both null and the shared empty instance (compared by reference) mean no
                        // stream data. In that case only the plain title is shown and the status
                        // block stays empty.
                        if ( info != null && info != StreamInfo.empty() ) {
                            String line_separator = System.getProperty ( "line.separator" );
                            if ( info.getDescription().length() > 0 ) {
                                // With a description "Jazz", the title becomes the item title, two
                                // line separators, then "Jazz".
                                trackInfoTitle = item.title + line_separator + line_separator + info.getDescription();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            // A non-zero status selects the online text, and 0 selects offline.
                            // Listener counts and bitrate follow on separate lines, each from its
                            // own format string.
                            shoutcast = getString ( info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline )
                                + line_separator
                                + getString ( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners )
                                + line_separator
                                + getString ( R.string.metadata_peak_listeners, info.peakListeners )
                                + line_separator
                                + getString ( R.string.metadata_max_listeners, info.maxListeners )
                                + line_separator
                                + getString ( R.string.metadata_bitrate, info.bitrate )
                                ;
                        } else {
                            trackInfoTitle = item.title;
                            shoutcast = "";
                        }
                        trackInfoShoutcast = shoutcast;
                        // Empty strings make showTrackInfoField hide these rows in the dialog.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        // The scroll offset is reset so that new info opens at the top.
                        // showingTrackInfo must be true before showDialog, because onPrepareDialog
                        // fills the view only when it is set.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog ( 2 );
                        // The label depends on whether the item's uri still differs from
                        // lastBadTrackInfoHtml.
                        Analytics.logEvent ( "Radio", SHOW_TRACK_INFO_EVENT,
                            isNewTrackInfo ( item.uri) ? "Valid 7.html" : "Invalid 7.html" );
                    } // run
                } );
        } // if
    } // showTrackInfo

    /**
     *
     * @param mode the shuffle mode to use
     * @param toastMessage message to show, if any
     */
    private void setPlaylistMode ( final Playlist.ShuffleMode mode, final String toastMessage  ) {
        // The mode is written to three places: this activity's playlist, the service's playlist if
        // bound, and the "PLAYLIST_MODE" entry in the getPrefs file. The commit writes
        // synchronously. A toast appears only for a non-empty message, and the menu items pass
        // null.
        if ( playlist != null ) {
            // Save the value for this session
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ?
            audioService.getPlaylist() : null;
        if ( servicePlaylist != null ) {
            // Save the value for all players in this session
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                // Save the value for future sessions
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ( toastMessage != null && toastMessage.length() > 0 ) {
            showToast( toastMessage );
        }
    } // setPlaylistMode

    /**
     *
     * @param mode the repeat mode to use
     * @param toastMessage message to show, if any
     */
    private void setRepeatMode ( final Playlist.RepeatMode mode, final String toastMessage  ) {
        // The service receives the mode through its own setter rather than a field, then the local
        // playlist and the "REPEAT_MODE" preference are updated. As with shuffle, a null or empty
        // message shows no toast.
        if ( audioService != null ) {
            // Save the value for all players in this session
            audioService.setRepeatMode ( mode );
        }
        if ( playlist != null ) {
            // Save the value for this session
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                // Save the value for future sessions
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ( toastMessage != null && toastMessage.length() > 0 ) {
            showToast( toastMessage );
        }
    } // setRepeatMode

    /**
     *
     * @param message - the permission rationale to show
     * @param positiveClickListener - handler for the buttons
     * @param cancelListener - handler for cancellations
     */
    private void showPermissionDialog ( final String message,
                                        final DialogInterface.OnClickListener positiveClickListener,
                                        final DialogInterface.OnCancelListener cancelListener ) {
        // One listener serves both buttons, and it tells them apart by the which argument. The
        // cancel listener covers a back press or a touch outside, which fire no button click.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveClickListener )
            .setNegativeButton(android.R.string.cancel, positiveClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();

    } // showPermissionDialog

    /**
     * Shows the pause button while playing and the play button otherwise.
     * @param playing true => Pause Button, false => Play Button
     */
    private void updatePlayControls ( boolean playing ) {
        // Player state is only available if this activity is playing
        playing = playing && isPlaylistActive();
        // Control the play & pause buttons
        if ( playButton == null ) {
            // Looked up once and cached. A missing view is silently skipped, so layouts without
            // these buttons still work.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            // Exactly one of play and pause is visible. Example: the service is playing another
            // activity's playlist, so playing becomes false and the play button shows.
            int visibility = playing ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            int visibility = playing ? View. VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    } // updatePlayControls

    /**
     *
     * @return true if the html is not the last one that gave no info
     */
    private boolean isNewTrackInfo ( String html ) {
        // A null uri never counts as new. While lastBadTrackInfoHtml is null, every non-null uri
        // counts as new.
        return html != null && ! html.equals( lastBadTrackInfoHtml);
    } // isNewTrackInfo

    /**
     *
     * @param pendingRequest
     * @param pendingTrackIndex
     */
    private void requestWriteSettingsPermission (final int pendingRequest, final int pendingTrackIndex ) {
        // Stores the pending request, then explains why the setting is needed. OK opens the system
        // write-settings screen for this package with request code 50, and onActivityResult
        // resumes with the storage step if access was granted. Cancel or dismissal clears the
        // pending request.
        this.pendingRequestCode = pendingRequest;
        this.pendingTrackIndex = pendingTrackIndex;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch ( which ) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Display the permission screen
                            Intent intent = new Intent( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package in this uri must match the application id, or the
                            // settings screen would open for a different app.
                            intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                            startActivityForResult(intent, 50);
                            // Don't clear the pending request until we get control back
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Clear the pending request
                            Radio40959.this.pendingRequestCode = -1;
                            Radio40959.this.pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Clear the pending request
                    Radio40959.this.pendingRequestCode = -1;
                    Radio40959.this.pendingTrackIndex = -1;
                }
            } );

    } // requestWriteSettingsPermission

    /**
     * Null or empty messages are ignored. Otherwise the single cached Toast gets the new text and
     * is shown again.
     */
    private void showToast ( String message ) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(Radio40959.this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText( message );
                toast.show();
            }
        }
    } // showToast

    private void applyToolbarColor ( int toolbarColor ) {
        // -1 means no swatch colour was supplied, so the toolbar theme's text colour is used. If
        // that theme attribute resolves to 0, primaryColor keeps its previous value.
        if ( toolbarColor == -1 ) {
            int theme_ta = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme_ta != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, theme_ta));
            }
        } else {
            this.primaryColor = toolbarColor;
        }
        this.secondaryColor = this.primaryColor;
        int theme_ta = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme_ta != 0) {
            // The secondary colour is the theme's tint of the primary colour, or the primary
            // colour itself when the theme is missing.
            this.secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, theme_ta), this.primaryColor);
        }
        // SRC_IN keeps each icon's shape and replaces its pixels with the primary colour, so play,
        // pause and stop match the title and time text.
        ImageView image = (ImageView) findViewById(R.id.play);
        if ( image != null ) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN );
        }
        image = (ImageView) findViewById(R.id.pause);
        if ( image != null ) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN );
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if ( textView != null ) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if ( textView != null ) {
            textView.setTextColor(this.primaryColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if ( image != null ) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN );
        }
    } // applyToolbarColor


    /**
     * Checks run in a fixed order, each ending with its own toast: external storage mounted, a
     * playlist present, a valid index, not a live stream, and a phone present when the type is
     * ringtone. Only then does SetRingtoneService get the item, the playlist folder and the type.
     * Its result broadcasts go to SetRingtoneReceiver.
     */
    private void setRingtone ( final int trackIndex, final int ringtoneType ) {

        // "mounted" is the value of Environment.MEDIA_MOUNTED, the state in which external storage
        // is readable and writable.
        if ( ! "mounted".equals( Environment.getExternalStorageState())) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                .show();
            return;
        }
        // Check that we have somewhere to set & a track to set to
        if ( playlist == null ) {
            Toast.makeText(this,
                R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
            return;
        }
        // An out-of-range index, such as a row that vanished after a playlist reload, becomes null
        // and is reported as an unreadable item rather than throwing.
        AudioItem item1 = playlist.isValidIndex(trackIndex)
                ? playlist.getItem(trackIndex) : null;
        if ( item1 == null ) {
            Toast.makeText(this,
                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                .show();
            return;
        }
        AudioItem item = item1;
        if ( item.type.isLiveStream() ) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                .show();
            return;
        }

        // hasPhoneService counts a missing TelephonyManager as having a phone, so only a device
        // reporting PHONE_TYPE_NONE is refused a ringtone. Notification and alarm sounds are still
        // allowed on such devices.
        if ( ! hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                .show();
            return;
        }

        // Start a background service to do the work
        Intent intent = new Intent(this, SetRingtoneService.class );
        intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    } // setRingtone

    /**
     * Sets the time in the "00:00" format
     * @param text the formatted time as text
     */
    private void setTimeText( final String text ) {
        // Lazy lookup, cached for the progress updater and blinker that call here every second.
        if ( timeView == null ) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if ( timeView != null ) {
            timeView.setText(text);
        }
    } // setTimeText


    /**
     *
     * @param trackIndex
     */
    private void playTrack ( final int trackIndex ) {
        // The current index is set before the item is looked up, so the list can mark the chosen
        // row even when the adapter has no item for it and the method returns early.
        if ( playlist != null ) {
            playlist.setCurrentIndex( trackIndex );
        }

        // recycler is assigned in onCreate, so this runs only after that. A missing adapter or
        // item ends here without contacting the service.
        AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem (trackIndex) : null;
        if (item == null ) {
            return;
        }
        if ( audioService != null ) {
            // The service gets this playlist and the chosen track through a play intent. Clearing
            // trackTitleView makes the next refreshPlaybackUi rewrite the title. An unbound
            // service is bound now and refreshes in onServiceConnected, while a bound one
            // refreshes at once.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay( false );
            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            // Add player parameters
            intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if ( ! playerBound ) {
                playerStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }

        } // if
    } // playTrack


    /**
     *
     * @param title
     */
    private void setTrackTitle( final String title ) {
        // statusText is stored even when the view is missing, so onSaveInstanceState keeps the
        // latest title across rotation.
        statusText = title;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText(title);
        }
    } // setTrackTitle

    /**
     *
     * @param type RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_NOTIFICATION &
     *      RingtoneManager.TYPE_RINGTONE
     * @return Alarm, Notification or Ringtone
     */
    private String getRingtoneTypeName ( final int type ) {
        // Only the three RingtoneManager constants are accepted. Any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        int resourceText;
        switch ( type ) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceText = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceText = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceText = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type );
        }

        return getString(resourceText);
    } // getRingtoneTypeName

    /**
     * Gets the name of the analytics event
     * @return The lowercase activity type followed by "_event"
     */
    private static String getEventName() {
        // Always "radio_event". Callers discard the result.
        return "Radio".toLowerCase() + "_event";
    } // getEventName

    /**
     *
     */
    private void expandPlaylist() {

        // Builds an empty playlist shell with this activity's name, source, current shuffle mode,
        // repeat OFF and owner class. It parks the shell with the manager through the static
        // setLoadedPlaylist, then asks the manager to fill it from the four resource arrays and
        // save the file afterwards. The answer is PLAYLIST_EXPANDED, or ERROR with
        // ERROR_EXPANDING, and both hide the refresh spinner started here.
        Intent intent =
            new Intent("com.mivorio.dev130378.app295281.Radio40959.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio40959_PlaylistManager.class);
        Playlist.PlaylistBuilder bldr;
        bldr = new Playlist.PlaylistBuilder(this);
        bldr.name = "Radio40959/radio_playlist_295281_130378_40959";
        bldr.source = Playlist.PlaylistSource.AUTOMATIC;
        // getPlaylistMode is read before the new playlist replaces the old one, so the user's
        // shuffle choice carries into the expanded list.
        bldr.shuffleMode = getPlaylistMode();
        bldr.repeatMode = Playlist.RepeatMode.OFF;
        bldr.ownerClassName = this.getClass().getName();
        Radio40959_PlaylistManager.setLoadedPlaylist(bldr.build());
        intent.putExtra( "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40959_track_files );
        intent.putExtra( "com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40959_track_titles );
        intent.putExtra( "com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40959_track_descriptions );
        intent.putExtra( "com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40959_track_types );
        intent.putExtra( "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio40959_playlist.json");
        intent.putExtra( "com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    } // expandPlaylist

    /**
     *
     */
    private void refreshPlaylistAdapter() {
        // Creates the adapter on the first call and afterwards only swaps its playlist. Scrolling
        // goes back to the "listIndex" saved by savePlaylistState, defaulting to row 0. Auto-play
        // is attempted only when both a playlist and a bound service exist.
        if ( recycler == null ) {
            return; // Nothing to do
        }
        if ( recycler.getAdapter() == null ) {
            recycler.setAdapter(
                new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio40959));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist( playlist );
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ( prefs != null ) {
            int listIndex = prefs.getInt("listIndex", 0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition ( listIndex );
            }
        }
        if ( playlist != null && audioService != null ) {
            // An explicit autoPlayIndex takes priority over autoPlayPending. It plays only when
            // the service is preparing, or is paused on a different playlist. Example:
            // autoPlayIndex 2 with the service paused on another list calls playTrack(2). The
            // index is cleared either way, so it is used at most once.
            if ( autoPlayIndex >= 0 ) {
                boolean playlistChanged =
                    ! playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isPreparing()
                    || (audioService.isPaused() && playlistChanged) ) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if ( autoPlayPending ) {
                boolean playlistChanged =
                    ! playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isPreparing()
                    || (audioService.isPaused() && playlistChanged) ) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns here. autoPlayPending is cleared only
                // after one of the branches above.
                return;
            }
            autoPlayPending = false;
        }

    } // refreshPlaylistAdapter

    private SharedPreferences getPrefs() {
        // A named preferences file for the shuffle and repeat modes. It is separate from
        // getPreferences(MODE_PRIVATE), which holds this activity's list position and player
        // state.
        return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", Context.MODE_PRIVATE );
    } // getPrefs

    private Playlist.ShuffleMode getPlaylistMode() {
        // Falls through in order: the local playlist's mode, then the bound service's mode, then
        // SEQUENTIAL when neither exists.
        Playlist.ShuffleMode shuffleMode;
        Playlist.ShuffleMode defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        shuffleMode = null;
        if ( shuffleMode == null ) {
            if ( playlist != null ) {
                shuffleMode = playlist.shuffleMode;
            } else if ( audioService != null ) { // Can get actual states if connected
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = defaultShuffleMode;
            }
        }
        return shuffleMode;
    }

    /**
     *
     */
    private void savePlaylistState() {
        // Records the first fully visible row, with -1 (no such row) stored as 0. When a playlist
        // exists, its player state name and current index are stored too. Runs from onPause and
        // before a refresh.
        if ( layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == -1 ) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt("listIndex", listIndex);
                    if ( playlist != null ) {
                        editor.putString("playerState",
                            playlist.playerState.name() );
                        editor.putInt("currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    } // savePlaylistState

    /**
     *
     * @return true if the audio service is using this activity's playlist
     */
    private boolean isPlaylistActive() {
        // True only when the service is bound and its playlist is the same playlist as this one.
        // Most UI updates and every AudioServiceReceiver broadcast depend on this test.
        return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Return whether we are allowed to change the system settings
     * @return true if we're allowed to change ringtone database
     */
    private boolean canWriteSettings() {
        // Before Android M (API 23), apps need no runtime grant to change system settings, so the
        // answer is always true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? Settings.System.canWrite(this) : true;
    }

    /**
     * Return whether this device has a phone
     * @return true if we've got a phone service
     */
    private boolean hasPhoneService() {
        // A null TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
        // returns false.
        TelephonyManager tm = (TelephonyManager) this
            .getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    } // hasPhoneService

    /**
     *
     */
    private void updateRefreshItem() {
        // Before the menu exists, refreshItem is null, so the request is remembered.
        // onCreateOptionsMenu calls back in when startProgressWhenReady is set.
        if ( refreshItem != null ) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // Try again when the menu is caught up
            startProgressWhenReady = true;
        }

    } // updateRefreshItem

    /**
     *
     */
    private void hideRefreshItem() {

        // Collapsing stops the spinner. The flag is cleared even without a menu, so a later menu
        // creation does not restart it.
        if ( refreshItem != null ) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    } // hideRefreshItem

    /**
     * Refresh the UI to show the playback state
     */
    private void refreshPlaybackUi() {
        /* Player State is only available if playlist is current */
        if ( audioService != null && isPlaylistActive() ) {
            if ( audioService.hasTrack() ) {
                if ( trackTitleView == null ) {
                    setTrackTitle( audioService.getNowPlayingText());
                }
                /* Update the current media time */
                int curPos = audioService.getPosition();
                String curTimeString = curPos != -1 ? TimeFormatter.format(curPos) : "0:00";
                setTimeText ( curTimeString );

                /* Make sure the time display is up to date if playing */
                if ( audioService.isPlaying() && timeView != null ) {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText ( "0:00" );
            }
            updatePlayControls(audioService.isPlaying());
        }
    } // refreshPlaybackUi

    /**
     *
     */
    private void savePlaylist() {
        // Parks the current playlist with the manager through the static setLoadedPlaylist and
        // starts the SAVE action. PlaylistManagerReceiver ignores the resulting PLAYLIST_SAVED
        // broadcast.
        Intent intent =
            new Intent("com.mivorio.dev130378.app295281.Radio40959.PlaylistManager.action.SAVE",
                null,
                this,
                Radio40959_PlaylistManager.class);
        intent.putExtra( "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio40959_playlist.json");
        Radio40959_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    } // savePlaylist

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track.
     */
    private void syncServicePlaylist ( final Playlist newPlaylist ) {
        // If the service plays a different playlist, the method returns and the service keeps it.
        // If the service playlist is the same playlist but not equal to the current one, the track
        // position is carried into newPlaylist. In every case that reaches the end, newPlaylist
        // takes the service's player state and becomes the service's playlist.
        if ( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.prepare();
                if ( ! servicePlaylist.isEqualTo( (Object) playlist ) ) {
                    if ( ! servicePlaylist.isSamePlaylist( newPlaylist ) ) {
                        return;
                    }
                    // Work out the track & set playlist to the right one!
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item matches the item the
                    // service is playing. Otherwise the playing item is searched in the new list,
                    // first by item and then by uri. Example: index 4 no longer holds the playing
                    // track, but that track is found at 6, so newPlaylist moves to 6.
                    if ( index == -1 || ! AudioItem.areSame( servicePlaylist.getItem(index),
                        audioService.getCurrentItem() ) ) {
                        AudioItem item2 = audioService.getCurrentItem();
                        if ( item2 != null ) {
                            index = newPlaylist.indexOf(item2);
                            if ( index == -1 ) {
                                index = newPlaylist.indexOfUri(item2.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A track that cannot be found leaves index -1, and the new playlist's current
                    // index is then left unchanged.
                    if ( newPlaylist.isValidIndex(index) ) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.playerType = 3;
        }
    } // syncServicePlaylist

    /**
     * Shows or hides one heading, line and text group of the track info dialog.
     * @return true if the text was shown
     */
    private boolean showTrackInfoField ( final int headingId, final int lineId, final int textId,
                                         final String text ) {
        // Needs trackInfoView, so it is used only from onPrepareDialog after dialog 2 has been
        // created. It returns true only when the text is non-empty and the text view exists, which
        // is how the caller knows whether to restore the description scroll.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if ( text != null && text.length() > 0 ) {
            if ( heading != null ) {
                heading.setVisibility(View.VISIBLE);
            }
            if ( line != null ) {
                line.setVisibility(View.VISIBLE);
            }
            if ( textView != null ) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
                return true;
            }
        } else {
            if ( heading != null ) {
                heading.setVisibility(View.GONE);
            }
            if ( line != null ) {
                line.setVisibility(View.GONE);
            }
            if ( textView != null ) {
                textView.setVisibility(View.GONE);
            }
        }
        return false;
    } // showTrackInfoField

    /**
     * Blinks the time display while paused
     */
    private Blinker blinker = new Blinker (
        new Runnable() {
            public void run() {
                if ( timeView != null ) {
                    int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                    timeView.setVisibility ( visibility );
                    blinkVisible = ! blinkVisible;
                } // if
            } // run
        } );

    /**
     * The Progress Updater
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position, updates the seek bar when present and always the time text,
        // then reposts itself one second later while the service still plays. The chain ends on
        // its own once playback stops, and refreshPlaybackUi or a Playing broadcast starts it
        // again.
        public void run() {
            if ( audioService != null ) {
                int curPos;
                if ( seekBar != null ) {
                    curPos = audioService.getPosition();
                    if ( curPos != -1 ) {
                        seekBar.setProgress(curPos);
                        setTimeText ( TimeFormatter.format ( curPos ) );
                    } else {
                        seekBar.setProgress(curPos);
                        setTimeText ( "0:00" );
                    }
                    // Keep it up if still playing
                    if ( audioService.isPlaying() ) {
                        // The repost goes through whichever view is available, the seek bar or
                        // else the time view, so the updater needs at least one of them.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    curPos = audioService.getPosition();
                    if ( curPos != -1 ) {
                        setTimeText ( TimeFormatter.format ( curPos ) );
                    } else {
                        setTimeText ( "0:00" );
                    }
                    // Keep it up if still playing
                    if ( audioService.isPlaying() ) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } // if
        } // run
    };

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Takes the service instance from the binder's reference, marks the binding, refreshes the
        // UI and restarts the blinker if this playlist is paused. It then reconciles playlists and
        // runs any pending auto-play. Unlike refreshPlaylistAdapter, auto-play here plays
        // regardless of the service's current state.
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            playerBound = true;
            refreshPlaybackUi();
            if ( audioService != null && isPlaylistActive()
                && audioService.getState() == AudioService.PlaybackState.Paused ) {
                if ( blinker != null ) {
                    blinker.start();
                }
            }
            if ( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this activity's playlist. The
                // same playlist makes this activity adopt the service's object, so both share one
                // instance and the list shows the service's positions. Any other playlist is left
                // alone.
                if ( servicePlaylist == null ||
                    servicePlaylist != null && servicePlaylist.size() == 0 ) {
                    // Service has no playlist so give it ours
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                } else if ( playlist.isSamePlaylist( servicePlaylist) ) {
                    // Service has same playlist so use the service's copy
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                    AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
                    if ( adapter != null ) {
                        adapter.setPlaylist( servicePlaylist );
                    }
                }

                // Start the autoplay
                if ( autoPlayIndex >= 0 ) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if ( autoPlayPending ) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        } // onServiceConnected

        public void onServiceDisconnected(ComponentName className) {
            // Only playerBound is reset. playerStarting stays as it was until onStop.
            playerBound = false;
        } // onServiceDisconnected
    }; // playerConnection

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Keeps the cache service instance and marks it bound. It selects the shared cache file
        // first and then merges this activity's own cache file.
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // We've bound to LocalService, cast the IBinder and get LocalService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio40959_cache.dat");
        } // onServiceConnected

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // loadTask is cleared along with the binding flag.
            loadTask = null;
        } // onServiceDisconnected
    }; // cacheConnection


    /**
     * Negative indices, such as a row no longer in the adapter, are ignored. Otherwise the row
     * plays and a play event is logged.
     */
    @Override
    public void onItemClick(int clickIndex) {
        int index = clickIndex;
        if ( index < 0 ) {
            return;
        }
        playTrack ( index );
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", PLAY_COMPAT_TRACK_EVENT, "Radio40959");
    } // onItemClick

    @Override
    public void onCreateItemContextMenu(
            ContextMenu menu,
            int index) {
        // The group id picks the action in onContextItemSelected, and the item id carries the row
        // index, so the handler knows which track was chosen. Track info (group 6) is offered
        // whenever the row has an item. Ringtone also requires a phone.
        if ( playlist == null || ! playlist.isValidIndex(index) ) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if ( item != null ) {
            menu.setHeaderTitle(item.title);
            menu.add (6,
                index, Menu.NONE, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if ( ringtoneMenuEnabled && hasPhoneService() ) {
            menu.add (1,
                index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if ( notificationMenuEnabled ) {
            menu.add (2,
                index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if ( alarmMenuEnabled ) {
            menu.add (3,
                index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if ( shareMenuEnabled ) {
            menu.add (4,
                index, Menu.NONE, R.string.audio_context_menu_share);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The localised activity title, used as the analytics label.
        return getString(R.string.Radio40959_activity_title);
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
        // Names of activities that can act as this one's parent, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch ( requestCode ) {
            // Request code 50 comes from the write-settings screen opened by
            // requestWriteSettingsPermission. If access is now granted and both pending values are
            // set, the flow continues to the storage permission step. Otherwise the pending
            // request is dropped.
            case 50:
                if (canWriteSettings()) {
                    // First check for partial completion
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else { // Permission request was denied - don't try it again
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // super is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    } // onBackPressed

    @Override
    public void onClick(View view) {
        if ( view != null ) {
            int id = view.getId();
            switch ( id ) {
                // Play hands this playlist to the service and asks it to play the playlist's
                // current index, or 0 without a playlist. Without a bound service, the click does
                // nothing.
                case R.id.play:
                {
                    if ( audioService != null ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        // Create the intent that will be sent to the server
                        Intent intent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        // Add player parameters
                        int currentIndex;
                        currentIndex = playlist != null
                                ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", currentIndex);
                        intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", PLAY_COMPAT_TRACK_EVENT, "Radio40959");
                    }
                    break;
                }
                // Pause and stop send the service's own action intents. The service decides what
                // they do, and both are ignored when unbound.
                case R.id.pause:
                {
                    if ( audioService != null ) {
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intent);
                    }
                    break;
                }
                case R.id.stop:
                {
                    if ( audioService != null ) {
                        Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // With this playlist active, the service moves to the previous track.
                    // Otherwise only the local current index moves and the list repaints, so
                    // nothing starts playing.
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    } else if ( playlist != null ) {
                        playlist.previous();
                        // Update the UI
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio40959.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    // Same split as previous: service-driven when active, local index and repaint
                    // otherwise, and a toast without a playlist.
                    if ( isPlaylistActive() ) {
                        Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    } else if ( playlist != null ) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        // Update the UI
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio40959.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode playlistMode;
                    playlistMode = getPlaylistMode();
                    String messageString;
                    // Toggles between the two modes. Any mode other than SEQUENTIAL switches to
                    // SEQUENTIAL.
                    if ( playlistMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                        playlistMode = Playlist.ShuffleMode.SHUFFLE;
                        messageString = getString(R.string.audio_shuffle_is_on);
                    } else {
                        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                        messageString = getString(R.string.audio_shuffle_is_off);
                    }
                    setPlaylistMode ( playlistMode,  messageString );
                    break;
                }
                case R.id.indicator_repeat: {
                    // The repeat toggle starts from the playlist's current mode, or OFF without one.
                    Playlist.RepeatMode repeatMode = playlist != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    String messageString = "";
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
                    // the new mode.
                    switch ( repeatMode ) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            messageString = getString(R.string.repeating_current_song);
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            messageString = getString(R.string.repeating_all_songs);
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            messageString = getString(R.string.repeat_is_off);
                            break;
                    }
                    setRepeatMode( repeatMode,  messageString );
                    break;
                }
                default:
                    break;
            }
        } // if
    } // onClick

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateItemContextMenu. -1 marks an item not
        // created there, and it goes to super. Groups 1 to 3 break out when their flag is off and
        // then reach the final return true.
        int index = item.getItemId();
        if ( index == -1 ) {
            return super.onContextItemSelected( item );
        }
        int groupId = item.getGroupId();
        switch ( groupId ) {
            case 1: {
                // Set Ringtone
                if ( ringtoneMenuEnabled ) {
                    // When settings cannot be written, the system-settings grant comes first.
                    // onActivityResult then continues with checkStoragePermission for the same
                    // type and row.
                    if ( canWriteSettings() ) {
                        checkStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission( 1, index);
                    }
                    return true;
                }
                break;
            }
            case 2: { // Set Notification Sound
                if ( notificationMenuEnabled ) {
                    if ( canWriteSettings() ) {
                        checkStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission( 2, index);
                    }
                    return true;
                } // if
                break;
            }
            case 3: {
                // Set Alarm Sound
                if ( alarmMenuEnabled ) {
                    if ( canWriteSettings() ) {
                        checkStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission( 3, index);
                    }
                    return true;
                } // if
                break;
            }
            // Shares the row's text through a plain ACTION_SEND intent. An empty text falls back
            // to listening_to with the app name. A missing playlist or item shows a toast and
            // nothing is shared.
            case 4: {
                // Share Sound
                if ( shareMenuEnabled ) {
                    String nowPlayingText = "";
                    Intent shareIntent = null;
                    if ( playlist != null ) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            nowPlayingText = buildNowPlayingText(item2);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(Radio40959.this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio40959.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            // Stores the item and opens progress dialog 3. onPrepareDialog reads trackInfoItem and
            // starts the matching lookup, which later leads to dialog 2.
            case 6: {
                // Show Track Info
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        trackInfoItem = item2;
                        showDialog ( 3 );
                    }
                }
                return true;
            }
            // Download and play applies only to downloadable, non-live items. A PendingIntent for
            // the play action, carrying track index, player type, playlist id, manager prefix,
            // optional title and a nested PendingIntent that reloads the playlist file, goes to
            // the cache service. That service starts playback when the download ends.
            case 11:
                // Download Sound & Play
                if ( playlist != null ) {
                    AudioItem item2 = playlist.getItem(index);
                    if ( item2 != null && item2.isDownloadable() && ! item2.type.isLiveStream() ) {
                        // First create a playAudioIntent to pass to the playerService
                        int playerRequestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String audioTitle = item2.title;
                        Intent playAudioIntent =
                            new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY",
                                null, this, AudioService.class);
                        playAudioIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
                        playAudioIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playAudioIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", playlist.id);
                        }
                        playAudioIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio40959_PlaylistManager.getActionPrefix());
                        if ( audioTitle != null && ! audioTitle.isEmpty() ) {
                            playAudioIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", audioTitle);
                        }
                        Intent loadPlaylistIntent =
                            Radio40959_PlaylistManager.createLoadIntent(this,
                                "Radio40959_playlist.json");
                        playAudioIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService
                            (this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent playAudioPendingIntent =
                            PendingIntent.getService
                            (this, playerRequestCode, playAudioIntent, 0);
                        if ( playAudioPendingIntent != null ) {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent as a DOWNLOAD intent with autoplay set.
                            if ( audioCacheService != null ) {
                                audioCacheService.startDownload(
                                    item2.uri,
                                    false,
                                    true,
                                    playAudioPendingIntent );
                            } else {
                                Intent cacheIntent =
                                    new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item2.uri );
                                cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true );
                                cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT",
                                    playAudioPendingIntent );
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", PLAY_COMPAT_TRACK_EVENT, "Radio40959");
                            return true;
                        }
                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                            .show();
                        return true;
                    } // if
                } // if
                return true;
            // Download only, with the same eligibility test and the same direct-or-intent split as
            // download and play, but with autoplay false.
            case 12:
                // Download Sound
                if ( playlist != null ) {
                    AudioItem item2 = playlist.getItem(index);
                    if ( item2 != null && item2.isDownloadable() && ! item2.type.isLiveStream() ) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                "com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item2.uri);
                            cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            // Cancel works only through a bound cache service. Without one, the command is
            // accepted but does nothing.
            case 13:
                // Cancel Download
                if ( playlist != null && audioCacheService != null ) {
                    AudioItem item2 = playlist.getItem(index);
                    if ( item2 != null ) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                return true;
            case 14:
            case 15: {
                // Play Sound
                playTrack ( index );
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", PLAY_COMPAT_TRACK_EVENT, "Radio40959");
                return true;
            }
            // Pause and stop act only when the row is the current track of this playlist and the
            // service is playing that playlist. Other rows are ignored.
            case 16:
                // Pause Sound
                if ( audioService != null && playlist != null ) {
                    boolean pauseSong = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                    // Pause it if its the current track
                    if ( pauseSong ) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                        startService(intent);
                    }
                }
                return true;
            case 17:
                // Stop Sound
                if ( audioService != null && playlist != null ) {
                    boolean pauseSong = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                    // Stop it if its the current track
                    if ( pauseSong ) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                        startService(intent);
                    }
                }
                return true;
            // Wipe progress resets the player when the row is playing, and sets the stored
            // progress for the row's uri to 0 whenever the cache service is bound. The list
            // repaints when either happened.
            case 18:
                // Wipe Progress
                if ( audioService != null && playlist != null ) {
                    boolean stopSong = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                    // Stop it if its the current track
                    if ( stopSong ) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        audioService.reset();
                        if ( audioCacheService != null ) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                    } else {
                        if ( audioCacheService != null ) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                    }
                    // Update the UI
                    if ( ( stopSong | audioCacheService != null ) ) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file for the row, directly or by a DELETE intent to
            // AudioCacheService.
            case 19:
                // Delete Download
                if ( playlist != null ) {
                    AudioItem item2 = playlist.getItem(index);
                    if ( item2 != null ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.deleteCachedFile(item2.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                "com.mivorio.dev130378.app295281.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item2.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected( item );
        }

        return true;
    } // onContextItemSelected

    /**
     * Order matters here. The controls are inflated before the buttons are looked up, the recycler
     * and layout manager exist before any adapter refresh, and saved state is restored before the
     * playlist decision, which depends on showingTrackInfo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio40959_activity_title);

        // Inflates the radio controls into the stub. With NO_ID as the inflated id, the inflated
        // view keeps the id from its own layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }
        if ( stopButton == null ) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if ( stopButton != null ) {
            stopButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppResources.getAccentColor(this);
        }

        // Track info is restored when the dialog was showing or a lookup was in progress, meaning
        // a saved trackInfoItem.
        boolean restoreTrackInfo = false;
        if (savedInstanceState != null) {
            restoreTrackInfo = savedInstanceState.getBoolean ( "ShowingTrackInfo" );
            showingTrackInfo = restoreTrackInfo;
            lastBadTrackInfoHtml = savedInstanceState.getString ( "LastBad7Html" );
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoreTrackInfo |= trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString ( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString ( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString ( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString ( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString ( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString ( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt ( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString ( "StatusText" );
            if ( statusText != null ) {
                setTrackTitle ( statusText );
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get intent parameters
        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so a rotation does not replay the track.
        if ( intent != null && savedInstanceState == null ) {
            autoPlayIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // While the manager is already loading, the playlist arrives by broadcast instead. An
        // expandable playlist is loaded from file, and any other playlist is built here directly
        // from the four resource arrays and shown at once.
        if ( ! Radio40959_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio40959_track_types,
                R.array.Radio40959_track_files );
            if (  playlistExpandable ) {
                needRefreshAction = true;
                // A saved playlist may be up to a day old unless track info is being restored
                loadPlaylist ( ! showingTrackInfo && ! restoreTrackInfo
                    ? 86400000L : 0L );
            } else {
                // The same name, source, modes and owner as in expandPlaylist, so isSamePlaylist
                // can match this playlist against the service's copy.
                Playlist.PlaylistBuilder bldr;
                bldr = new Playlist.PlaylistBuilder(this);
                bldr.name = "Radio40959/radio_playlist_295281_130378_40959";
                bldr = bldr.fromResources(this,
                                R.array.Radio40959_track_files,
                                R.array.Radio40959_track_titles,
                                R.array.Radio40959_track_descriptions,
                                R.array.Radio40959_track_types
                        )
                        ;
                bldr.source = Playlist.PlaylistSource.AUTOMATIC;
                bldr.shuffleMode = getPlaylistMode();
                bldr.repeatMode =  Playlist.RepeatMode.OFF;
                bldr.ownerClassName = this.getClass().getName();
                playlist = bldr.build();
                refreshPlaylistAdapter();
            }
        } else { // playlist is loading
            // On a fresh start, the expandable flags are computed here. After rotation they were
            // already restored from the bundle. A running expansion shows the spinner again.
            if ( savedInstanceState == null ) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                            R.array.Radio40959_track_types,
                            R.array.Radio40959_track_files );
            }
            if ( Radio40959_PlaylistManager.isExpanding(this) ) {
                updateRefreshItem();
            }
        }

        // Make volume control buttons control media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        // The current rotation is kept, and the toolbar colours start from the theme, with -1
        // meaning no swatch colour yet.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
            lastRotation = display.getRotation();
        }
        this.applyToolbarColor(-1);

    } // onCreate

    /**
     * Dialog 2 shows track info and keeps its inflated view in trackInfoView for onPrepareDialog.
     * Dialog 3 is the indeterminate progress shown while a lookup runs. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog ( int id ) {
        Dialog dialog;

        switch ( id ) {
            case 2: {
                // Track info
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Closing by OK or by cancel clears showingTrackInfo, so a
                                        // later rotation does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }).create();
                break;
            }
            case 3: {
                // Getting track info
                ProgressDialog metadataDialog = new ProgressDialog(this);
                metadataDialog.setMessage( getString(R.string.getting_track_info) );
                metadataDialog.setIndeterminate(true);
                metadataDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling stops the lookup, clears the item and removes the dialog,
                            // so the next showDialog(3) builds it again and onPrepareDialog starts
                            // a new lookup.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    } );

                dialog = metadataDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    } // onCreateDialog

    @Override
    public boolean onCreateOptionsMenu ( Menu menu ) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);


        // The share entry is forced into the toolbar with its icon, or removed when share icons
        // are disabled.
        if ( shareIconEnabled ) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only for expandable playlists. A spinner requested before the
        // menu existed starts now.
        if ( needRefreshAction ) {
            refreshItem = menu.findItem(R.id.refresh);
            if ( startProgressWhenReady ) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument super overload receives the inflater and menu to finish menu setup.
        return super.onCreateOptionsMenu ( menuInflater, menu, true );

    } // onCreateOptionsMenu

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same layout that onCreate used.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    } // onDelayedAdLoad

    @Override
    protected void onDestroy() {

        // The lookup is cancelled so it does not report into a destroyed activity, and the service
        // reference is dropped.
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean itemHandled = false;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                    R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistAdapter can return to it
                // once the expanded playlist arrives. Two refresh events are logged with different
                // labels.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", REFRESH_EVENT, "Radio40959");
                Analytics.logEvent(
                    "Radio", "Refresh",null);
                itemHandled = true;
                break;
            // Repeat items count as handled only when a playlist exists. Otherwise they pass to
            // super.
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            // Shuffle items change the mode but leave itemHandled false, so
            // super.onOptionsItemSelected also receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            // Prefers the service's now-playing text, unless it is the no_track string, and adds
            // the current item's shareable uri. Without a service track, the playlist's current
            // item is used. An empty result falls back to listening_to with the app name.
            case R.id.share:
                String nowPlayingText = "";
                if ( audioService != null && audioService.hasTrack() ) {
                    String title = audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0
                        && ! title.equals(getString(R.string.no_track))){
                        nowPlayingText = getString ( R.string.listening_to, title );
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ( item1 != null && item1.hasShareableUri() ) {
                        if ( nowPlayingText.length() > 0 ) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item1.uri;
                    }
                } else if ( playlist != null && playlist.getCurrentIndex() != -1){
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if ( nowPlayingText.length() == 0 ) {
                    nowPlayingText = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent( android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    nowPlayingText);
                startActivity(shareIntent);
                itemHandled = true;
                break;
            case R.id.stop:
                // Stop the player completely
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            default:
                break;
        } // switch
        // Unhandled items go to super, and its answer is returned.
        if ( ! itemHandled ) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    } // onOptionsItemSelected

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved whenever the activity leaves the
        // foreground.
        savePlaylistState();
        retainedInstance = false;
    } // onPause

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, the fields are filled only when track info is wanted and the view exists.
        // The title falls back to track_has_no_title. The description scroll offset is restored in
        // a posted runnable, because the ScrollView has no size until layout.
        super.onPrepareDialog (id, dialog);
        switch ( id ) {
            case 2:
                if ( showingTrackInfo && trackInfoView != null ) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if ( titleText != null ) {
                        titleText.setText( trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title) );
                    }
                    showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text,
                        trackInfoArtist);
                    showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text,
                        trackInfoAlbum);
                    showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text,
                        trackInfoYear);
                    showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);
                    if ( showTrackInfoField(R.id.description_heading, R.id.description_line,
                        R.id.description_text, trackInfoDescription) ) {
                        // Restore the scroll position once the dialog is laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if ( scrollView != null ) {
                            scrollView.post ( new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            } );
                        }
                    }
                }
                break;
            case 3: {
                // Streams use StreamInfoTask unless their uri already failed. Assets read tags
                // from the packaged file, and anything else uses RemoteInfoTask.
                final AudioItem item = trackInfoItem;
                if ( item != null ) {
                    if ( item.type.isLiveStream() ) {
                        if ( isNewTrackInfo(item.uri) ) {
                            // Looks good, do it.
                            trackInfoItem = item;
                            StreamInfoTask streamInfoTask =
                                    new StreamInfoTask(
                                            new Radio40959_TrackInfoStreamListener(this, item) ); // StreamInfoTask ctor
                            trackInfoTask = streamInfoTask;
                            // The StreamInfoTask listener later delivers the result to this
                            // activity.
                            streamInfoTask.execute(new String[] { item.uri });
                        } else { // uri is not good enough to retrieve info
                            showTrackInfo ( item, StreamInfo.empty());
                        } // if
                        break;
                    }
                    // Looks good, do it.
                    trackInfoItem = item;
                    MetadataCallback resultHandler =
                            new Radio40959_TrackInfoMetadataCallback(this, item);
                    if ( item.isAsset() ) {
                        MetadataTask metadataTask = new MetadataTask(resultHandler);
                        trackInfoTask = metadataTask;
                        try {
                            String uri = item.uri;
                            // The asset path joins the playlist folder and the uri. Example:
                            // folder "songs" and uri "a.mp3" give "songs/a.mp3", while a null or
                            // empty folder leaves "a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && ! "".equals(folder)
                                ? folder + "/" + uri : uri;
                            metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch ( IOException e ) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if ( handler != null ) {
                                handler.post ( new FallbackTrackInfoTask(this, item) ); // handler.post
                            }
                        } // try-catch
                        break;
                    }
                    RemoteInfoTask urlMetadataTask = new RemoteInfoTask(resultHandler);
                    trackInfoTask = urlMetadataTask;
                    urlMetadataTask.execute(new String[] { item.uri });
                } else { // Can't get item
                    // With no item to look up, UnableToGetTrackInfoTask is posted and an error
                    // event is logged.
                    if ( handler != null ) {
                        handler.post ( new UnableToGetTrackInfoTask(this) ); // handler.post
                    } // if
                    Analytics.logEvent ( "Radio",
                        SHOW_TRACK_INFO_EVENT,
                        "Error (AudioItem null)" );
                } // if
                break;
            }
        } // switch
    } // onPrepareDialog

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult ( int requestCode, String[] permissions, int[] grantResults ) {

        // Codes 1 to 3 come from checkStoragePermission. A grant sets that ringtone type for
        // pendingTrackIndex. An empty grantResults, meaning an interrupted request, counts as
        // denied.
        switch ( requestCode ) {
        case 1:
            if ( grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                setRingtone ( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
            }
            break;
        case 2:
            if ( grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                setRingtone ( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
            }
            break;
        case 3:
            if ( grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                setRingtone ( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        } // switch
        // Then clear any potential pending result
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    } // onRequestPermissionsResult

    @Override
    protected void onRestart() {

        super.onRestart();
        // Only expandable playlists react. Ads are refreshed, an EXPANDED status expands again,
        // SAVED reloads a file up to one day old, and any other status does nothing.
        if ( playlistExpandable ) {
            AdHelper.refresh();
            PlaylistStatus oldStatus = Radio40959_PlaylistManager.readStatus(this);
            if ( oldStatus == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( oldStatus == PlaylistStatus.SAVED ) {
                loadPlaylist ( 86400000L );
            }
        }

    } // onRestart

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    } // onRestoreInstanceState

    @Override
    protected void onResume() {
        super.onResume();

    } // onResume

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The item is stored only when present, so onCreate's getParcelable returns null and track
        // info is not restored otherwise. The scroll offset is captured only while the dialog
        // shows. Keys must match those read in onCreate.
        if ( trackInfoItem != null ) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadTrackInfoHtml);
        outState.putBoolean ( "ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo ) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString ( "TrackInfoTitle", trackInfoTitle );
        outState.putString ( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString ( "TrackInfoArtist", trackInfoArtist );
        outState.putString ( "TrackInfoYear", trackInfoYear );
        outState.putString ( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString ( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString ( "StatusText", statusText );
    } // onSaveInstanceState

    @Override
    protected void onStart() {
        super.onStart();

        // Binds with the START action unless already bound or binding. onServiceConnected then
        // finishes setup.
        playerType = PodcastPreferences.getPlayerType ( this );
        // Bind to LocalService
        if ( !playerBound && !playerStarting ) {
            playerStarting = true;
            Intent serviceIntent =
                new Intent("com.mivorio.dev130378.app295281.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and every filter
        // uses the default category.
        if ( audioServiceReceiver == null ) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if ( setRingtoneReceiver == null ) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null ) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if ( playlistManagerReceiver == null ) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev130378.app295281.Radio40959.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio40959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio40959.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio40959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio40959.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                broadcastManager.registerReceiver(
                    playlistManagerReceiver, filter);
            }
        }
        // Refreshes at once. The call does nothing until a bound service plays this playlist, and
        // onServiceConnected refreshes again.
        refreshPlaybackUi();

    } // onStart

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving.
        if ( playlistExpandable && ! Radio40959_PlaylistManager.isSaving(this) ) {
            savePlaylist();
        }
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Detach from audioService - LocalService
        if ( playerBound ) {
            unbindService ( playerConnection );
            playerBound = false;
            playerStarting = false;
        }

        if ( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if ( setRingtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped, so the next title update looks them up again and rewrites the
        // text. The refresh spinner is hidden.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();

    } // onStop

    @Override
    protected void onToolbarSwatchReady ( int c, int c2 ) {
        // c, when not -1, colours the music controls. c2 goes to applyToolbarColor, where -1 means
        // use the theme.
        if ( c != -1 ) {
            this.toolbarColor = c;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if ( layout != null ) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor ( c2 );
    }

    @Override
    protected void onUserLeaveHint() {
    } // onUserLeaveHint

    @Override
    protected void setContentView() {
        // The shared audio layout provides the recycler, the controls stub and the ad layout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    } // setContentView


    /**
     *
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action =
                    intent.getAction();
            // Tells the two registered actions apart. Neither branch changes any state.
            if ( "com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                ;
            } else if ( "com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action) ) {
                ;
            }

        } // onReceive
    } // SetRingtoneReceiver

    /**
     *
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // bindRequired is decided before the playlist is replaced. It is true when the service
            // has no playlist or holds the old version of this one, and in that case the service
            // is given the new object afterwards.
            boolean bindRequired = false;
            String action =
                    intent.getAction();
            if ( "com.mivorio.dev130378.app295281.Radio40959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                if ( audioService != null
                    && ( audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist) ) ) {
                    bindRequired = true;
                }
                // Repeat is reset to OFF. Shuffle is read from the old playlist before it is
                // replaced, so the user's choice carries over. The loaded list is synced with the
                // service, shown, saved back and then reflected in the controls and blinker.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newplaylist = Radio40959_PlaylistManager.getLoadedPlaylist();
                if ( newplaylist != null ) {
                    playlist = newplaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( playlist );
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if ( bindRequired ) {
                        audioService.setPlaylist ( playlist );
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if ( audioService != null && isPlaylistActive()
                        && audioService.getState() == AudioService.PlaybackState.Paused ) {
                        if ( blinker != null ) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            // No saved file is usable, so the playlist is rebuilt from the resource arrays.
            if ( "com.mivorio.dev130378.app295281.Radio40959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                expandPlaylist();
                return;
            }
            // Same hand-over as for a loaded playlist, minus the save, because expandPlaylist
            // asked the manager to save after expanding. The spinner is hidden.
            if ( "com.mivorio.dev130378.app295281.Radio40959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                if ( audioService != null
                    && ( audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist) ) ) {
                    bindRequired = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newplaylist = Radio40959_PlaylistManager.getLoadedPlaylist();
                if ( newplaylist != null ) {
                    playlist = newplaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( playlist );
                    refreshPlaylistAdapter();
                    if ( bindRequired ) {
                        audioService.setPlaylist ( playlist );
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
                return;
            }
            if ( "com.mivorio.dev130378.app295281.Radio40959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
                return;
            }
            if ( "com.mivorio.dev130378.app295281.Radio40959.PlaylistManager.broadcast.ERROR".equals(action) ) {
                PlaylistStatus resultStatus;
                // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                // IllegalArgumentException for any other name. Only ERROR_EXPANDING changes the
                // UI, by hiding the spinner.
                String statusString =
                        intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if ( statusString != null ) {
                    resultStatus = PlaylistStatus.valueOf(statusString);
                    switch ( resultStatus ) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    } // switch
                }  // if
                return;
            }
        }

    } // PlaylistManagerReceiver

    /**
     *
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        } // onReceive
    } // AudioCacheServiceReceiver

    /** */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            AudioService.PlaybackState playbackState;
            String action = intent.getAction();
            String nowPlayingText;

            // Broadcasts are ignored unless the service plays this activity's playlist.
            if ( ! isPlaylistActive() ) { // Not our playlist, so ignore it
                return;
            }
            if ( "com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action) ) {
                // The STATE extra must name an AudioService.PlaybackState constant, because
                // valueOf throws for null or unknown names.
                String state = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                intent.getIntExtra(
                    "com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
                playbackState = AudioService.PlaybackState.valueOf(state);
                switch ( playbackState ) {
                    case Stopped:
                        // Stopped resets the seek bar and time, shows play, stops blinking and
                        // blanks the title unless it already reads no_track.
                        if ( seekBar == null ) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if ( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setTimeText( "0:00" );
                        updatePlayControls(false);
                        if ( blinker != null && timeView != null ) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if ( statusText != null
                            && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle ("");
                        }
                        break;

                    // Preparing shows the service's now-playing title and the pause button and
                    // resets the time to "0:00".
                    case Preparing:
                        if ( audioService != null ) {
                            setTrackTitle( audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if ( blinker != null && timeView != null ) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if ( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setTimeText( "0:00" );
                        break;

                    // Playing refreshes the UI, which also restarts progressUpdater, and stops any
                    // blinking.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        if ( blinker != null && timeView != null ) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayControls(false); // Show the play button
                        // Start flashing the time
                        if ( blinker != null ) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                } // switch
                // Every state change repaints the rows, so the list's playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action) ) {
                if ( seekBar != null ) {
                    // The position defaults to 0 when the extra is missing.
                    int progress = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText ( TimeFormatter.format ( progress ) );
                } else {
                    int progress = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    setTimeText ( TimeFormatter.format ( progress ) );
                }
            } else if ( "com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED"
                .equals(action) ) {
                nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. When the service has stopped and a real
                // title is showing, the title is blanked instead.
                if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
                    nowPlayingText = getString ( R.string.no_track );
                } else if ( audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped ) {
                    if ( statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle ( nowPlayingText );

            } else if ( "com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action) ) {
                // Nothing to do

            } else if ( "com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action) ) {
                // Service errors replace the title. A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                if ( errorMessage != null ) {
                    setTrackTitle (errorMessage);
                }
            }

        } // onReceive

    } // AudioServiceReceiver

    /**
     * Reconciles the cache service's records with files on disk and with the player, then repaints
     * the list if anything changed. Its activity field must be assigned before execute, because
     * doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends android.os.AsyncTask<Object,Object,Object> {
        Radio40959 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean contentChanged = false;
            if ( activity.playlist != null && activity.audioCacheService != null ) {
                boolean networkEnabled = NetworkUtils.isCacheAvailable();
                boolean downloadEnabled = NetworkUtils.isDownloadAllowed();
                if ( activity.audioService != null ) {
                    // When this playlist is not the service's playlist, the current item is
                    // AudioItem.empty(), so no row counts as current.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist() );
                    AudioItem currentItem =
                        playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // tracks.
                    for ( int index = 0; index < trackCount && ! isCancelled (); ++index ) {
                        AudioItem item = activity.playlist.getItem(index);
                        if ( item != null ) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem;
                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached entry whose file is gone, or whose cache is
                                // unavailable, is marked uncached. A DOWNLOADED entry becomes
                                // cached if its file exists, or NONE if not.
                                if ( cacheItem.cached ) {
                                    boolean available = networkEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if ( ! available ) {
                                        activity.audioCacheService.setCached(uri, false);
                                        contentChanged = true;
                                    }
                                } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    boolean available = networkEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if ( available ) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    contentChanged = true;
                                }
                                // cacheState comes from the CacheItem read at the start of this
                                // pass, so status changes made above do not affect the checks
                                // below.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed.
                                // A PLAYING or STREAMING record on a row that is not the current
                                // track is marked STOPPED.
                                if ( downloadEnabled && cacheState == CacheItem.CacheState.QUEUED ) {
                                    if ( item.isDownloadable() && ! item.type.isLiveStream() ) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ( cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING ) {
                                    if ( ! playing || ! isCurrent ) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        contentChanged = true;
                                    }
                                }
                            }
                            // For the current track, the record mirrors the player: STREAMING or
                            // PLAYING while playing, and PAUSED while paused.
                            if ( playing && isCurrent ) {
                                if ( activity.audioService.isPlaying() ) {
                                    if ( activity.audioService.isStreaming() ) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        contentChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        contentChanged = true;
                                    }
                                } else if ( activity.audioService.isPaused() ) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    contentChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file-presence checks run. Queued
                    // downloads and player states are left alone.
                    int trackCount = activity.playlist.size();
                    for ( int index = 0; index < trackCount && ! isCancelled (); ++index ) {
                        AudioItem item = activity.playlist.getItem ( index );
                        if ( item != null ) {
                            String uri = item.uri;
                            if ( ! activity.audioCacheService.isTracked(uri) ) {
                                continue;
                            }
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if ( cacheItem.cached ) {
                                boolean available = networkEnabled
                                    && activity.audioCacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    && new File(activity.audioCacheService.getCachePath( cacheItem.fileName )).exists();
                                if ( ! available ) {
                                    activity.audioCacheService.setCached(uri, false);
                                    contentChanged = true;
                                }
                            } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                boolean available = networkEnabled
                                    && activity.audioCacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    && new File(activity.audioCacheService.getCachePath( cacheItem.fileName )).exists();
                                if ( available ) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                contentChanged = true;
                            }
                        }
                    }
                } // if
            } // if
            return new Boolean ( contentChanged );
        }

        @Override
        protected void onCancelled () {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list repaints only when something changed and the task was not cancelled.
            Boolean contentChanged = (Boolean)result;
            if ( ! isCancelled () && contentChanged && activity.recycler != null ) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } // if
        }
    } // CacheSyncTask

} // class Radio40959
