/*
 * Shows a list of radio tracks and streams in a RecyclerView and controls their playback through a
 * bound AudioService, which it commands with intents and follows through local broadcasts. The
 * playlist is either built straight from string-array resources or, when Playlist.isExpandable
 * says so, loaded and expanded in the background by Radio56022_PlaylistManager, whose
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts swap the new list in and hand it to the
 * service. onStart binds the service and registers three receivers, and onStop saves an expandable
 * list, unbinds and unregisters them, so broadcasts are handled only between those two calls. A
 * long-press menu offers track info (a progress dialog that runs a lookup task, then a details
 * dialog), sharing, and setting a track as a ringtone, notification or alarm sound once the needed
 * permissions are granted. Track-info text, dialog flags and refresh-spinner state survive
 * recreation through the saved-instance Bundle.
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
 * The activity is its own listener for the player buttons, row clicks and row context menus, so
 * onClick, onItemClick and onCreateItemContextMenu all route through this instance and share its
 * playlist and service fields.
 */
@SuppressWarnings({"WeakerAccess", "unused", "FieldCanBeLocal"})
public class Radio56022 extends MivorioActivity implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
  // Main
  private static boolean featureFlag = true;
  // Static, so one checker is shared by every instance of this screen; isParentReachable asks it
  // about the "material" parent.
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  // Set from a swatch colour in onToolbarSwatchReady and used as the background of the music
  // control container.
  private int toolbarColor;
  // The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
  // as "StatusText" and shown again in onCreate, and the receiver compares it with the no_track
  // string to decide whether a stopped player should blank the title.
  private String statusText;

  private static String getEventName() { return "Radio".toLowerCase() + "_event"; }
  @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Radio56022_activity_title); }
  @Override protected String getActivityTypeForAnalytics() { return "Radio"; }

  // Lifecycle
  private AudioService audioService;
  // Non-null exactly while registered: onStart creates and registers it only when null, and onStop
  // unregisters and clears it, so a second onStart never registers it twice.
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  // Set by cacheConnection; several context-menu actions call it directly when present and
  // otherwise start AudioCacheService with an equivalent intent.
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  // Cancelled and cleared in onStop so its background loop stops at its next isCancelled check.
  private Radio56022.CacheSyncTask cacheTask;

  // Other objects
  private View trackInfoView;
  // Vertical scroll offset of the track-info dialog's ScrollView; captured in onSaveInstanceState,
  // reapplied in onPrepareDialog and reset to 0 each time new info is shown.
  int trackInfoScrollY;
  // The six trackInfo strings are filled by showTrackInfo and drawn by onPrepareDialog for dialog
  // 2; a null or empty value hides that section's heading, divider and text.
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  // The item whose info is being fetched. It is set before showDialog(3), cleared by
  // showTrackInfo, a failed asset open or a cancel, and saved as a Parcelable so a recreated
  // activity knows a lookup was under way.
  AudioItem pendingItem;
  // The running lookup task of whichever kind onPrepareDialog started; cancelled by the progress
  // dialog's cancel listener and by onDestroy.
  TrackInfoTask infoTask;
  // A uri compared by isNotLastBadHtml: when a live stream's uri equals it, no stream lookup is
  // started and empty info is shown at once. It is volatile so a value stored on one thread is
  // seen by the others.
  volatile String lastBad7Html;
  // True when the track list is loaded through Radio56022_PlaylistManager rather than built in
  // place; it decides whether onStop saves the list and whether onRestart reloads it.
  private boolean playlistExpandable;
  // When true, the next setupRecyclerView or service connection starts track 0; both paths set it
  // back to false once they act.
  private boolean autoPlayPending;
  // True from onRetainCustomNonConfigurationInstance until the next onPause.
  private boolean retainingInstance;

  // Playlist objects
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  // Holds the refresh menu item only while the inflated menu keeps it; null means there is no item
  // to expand or collapse.
  private MenuItem refreshMenuItem;
  // Remembers that the refresh spinner was wanted before the menu existed, so onCreateOptionsMenu
  // can expand the item once it is inflated; saved in the Bundle for the same reason.
  private boolean progressWhenReady;
  // Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the list is
  // expandable.
  private boolean needRefreshAction;
  // True while the track-info dialog should be visible; the OK button and cancel clear it, and
  // onPrepareDialog fills the dialog only while it is true.
  boolean showingTrackInfo;
  private Playlist playlist;
  private PlaylistLoader pendingTask;

  // UI
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  // -1 means not yet loaded; onCreate fetches the accent colour only in that case.
  int accentColor = -1;

  // Permissions
  private int permissionRequestCode = -1;
  private int permissionRequestType = -1;

  // Misc
  private PlayerType streamType = PlayerType.STREAM;
  private Toast toast = null;
  // Colour applied to the player icons and texts; applyToolbarTheme replaces it with a theme or
  // provider colour.
  private int controlColor = -536870913;
  private int tintColor = -536870913;

  // Flags - Activity
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  // Flags - Features
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean showShareAction = true;

  // Flags - UI
  private boolean blinkVisible = false;

  // Helpers
  private final Handler handler = new Handler();

  // Utility
  private int displayRotation = -1;
  // Row index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
  // consumed once by setupRecyclerView or the service connection and then reset to -1.
  private int autoPlayTrack = -1;

  // Wires the view, restores saved state, then either builds the playlist from resources or asks
  // the playlist manager to load it. The service is not bound here; that waits for onStart, so any
  // autoplay request is only recorded in autoPlayTrack.
  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio56022_activity_title);

    // Optional music control panel
    ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
    // The control panel is optional: when the stub exists it is inflated from radio_controls, and
    // setInflatedId(NO_ID) lets the inflated root keep the id from that layout.
    if (controlStub != null) {
      controlStub.setLayoutResource(R.layout.radio_controls);
      controlStub.setInflatedId(View.NO_ID);
      View controlRoot = controlStub.inflate();
      if (controlRoot == null) controlStub.setVisibility(View.GONE);
    }

    // Now Playing buttons
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);

    // Unlike the buttons, the recycler must exist: setHasFixedSize is called on it without a null
    // check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = AppResources.getAccentColor(this);
    }

    // True when a track-info lookup was pending at save time; it makes the load below ask for a
    // playlist file no older than 0 ms instead of 24 hours.
    final boolean restoringInfo;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBad7Html = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      restoringInfo = pendingItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // setTrackTitle writes statusText again with the same value and also puts it in the title
      // view.
      if (statusText != null) setTrackTitle(statusText);
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringInfo = false;
    }

    // Check for incoming intent stuff
    final Intent intent = getIntent();

    // Extras are read only on a first creation, so a rotation or other recreation does not replay
    // the autoplay request.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // Create playlist
    if (!Radio56022_PlaylistManager.isLoading(this)) {
      // When the manager is already loading, no second request is sent; the list will arrive
      // through the PLAYLIST_LOADED broadcast once onStart has registered the receiver.
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio56022_track_types,
          R.array.Radio56022_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // Passes 86400000 ms (24 hours) as the maximum file age, or 0 when the track-info dialog
        // is showing or being restored.
        loadPlaylistWithMaxAge((showingTrackInfo || restoringInfo) ? 0 : 86400000L);
      } else {
        // Non-expandable lists are built synchronously from the four resource arrays and shown at
        // once.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio56022/radio_playlist_295281_130378_56022";
        final Playlist.PlaylistBuilder resourceBuilder = builder
            .fromResources(this,
                R.array.Radio56022_track_files,
                R.array.Radio56022_track_titles,
                R.array.Radio56022_track_descriptions,
                R.array.Radio56022_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        // On a freshly created instance both playlist and audioService are still null, so
        // getPlaylistMode gives SEQUENTIAL here.
        resourceBuilder.shuffleMode = getPlaylistMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.ownerClassName = getClass().getName();

        playlist = resourceBuilder.build();
        setupRecyclerView();
      }
    } else {
      // Only a first creation recomputes these; a recreated activity already restored both flags
      // from the Bundle.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio56022_track_types, R.array.Radio56022_track_files);
      }

      // A manager expansion that started before recreation still shows the spinner; with no menu
      // yet this only sets progressWhenReady.
      if (Radio56022_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 asks applyToolbarTheme to derive the control colour from the toolbar theme.
    applyToolbarTheme(-1);
  }

  // Inflates the menu, keeps or removes the share and refresh items according to showShareAction
  // and needRefreshAction, and replays a spinner request made before the menu existed.
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (showShareAction) {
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

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // showRefreshAction sees refreshMenuItem set now, so it expands the item and clears
      // progressWhenReady.
      if (progressWhenReady) showRefreshAction();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  // Handles the refresh, share, stop and mode items; items left unhandled go to the superclass.
  // The shuffle cases leave handled false, so after changing the mode the item is still passed on.
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.refresh: {
        // The visible row and track are written to preferences before the list is rebuilt, so
        // setupRecyclerView can scroll back to the same row afterwards.
        savePlaybackState();
        refreshPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio56022");
        Analytics.logEvent("Radio", "Refresh", null);
        handled = true;
        break;
      }

      // Builds the share text from the service's now-playing text plus the current item's
      // shareable uri. For example, now-playing text "Morning Show" and a shareable uri give the
      // listening_to sentence followed by a space and the uri.
      case R.id.share: {
        String listeningToText = "";

        if (audioService != null && audioService.hasTrack()) {
          final String trackTitle = audioService.getNowPlayingText();
          // The no_track placeholder is never shared as a title.
          if (trackTitle != null && trackTitle.length() > 0 &&
              !trackTitle.equals(getString(R.string.no_track))) {
            listeningToText = getString(R.string.listening_to, trackTitle);
          }

          final AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.hasShareableUri()) {
            if (listeningToText.length() > 0) listeningToText += " ";
            listeningToText += item2.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          listeningToText = buildListeningText(playlist.getCurrentItem());
        }

        // Last resort when nothing else produced text: a listening_to sentence naming the app.
        if (listeningToText.length() == 0) {
          listeningToText = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
        startActivity(shareIntent);
        handled = true;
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

      // Only shows the no_current_track message; it does not scroll the list.
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }

      case R.id.shuffle_mode_on: {
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setPlaylistMode(shuffleMode, null);
        break;
      }

      case R.id.shuffle_mode_off: {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaylistMode(shuffleMode, null);
        break;
      }

      // The three repeat items change the mode only when a playlist exists; otherwise handled
      // stays false and the superclass sees the item.
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
    }

    if (!handled) {
      return super.onOptionsItemSelected(item);
    } else {
      return true;
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && permissionRequestType != -1) {
          applyMediaAsType(permissionRequestCode, permissionRequestType);
        }
      } else {
        permissionRequestCode = -1;
        permissionRequestType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    AlertDialog.Builder builder;
    switch (id) {
      case 3: {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling stops the lookup and clears pendingItem so it is no longer saved;
            // removeDialog(3) drops the cached dialog so the next showDialog(3) builds a fresh
            // one.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        return progress;
      }

      case 2: {
        // Kept in a field so onPrepareDialog can fill its text views and onSaveInstanceState can
        // read its scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        builder = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Both OK and cancel clear showingTrackInfo, so the dialog is not reopened after
                // recreation.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            });
        return builder.create();
      }

      default: {
        return super.onCreateDialog(id);
      }
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            // An empty or missing title falls back to the track_has_no_title string, so the title
            // row is the only section that is never hidden.
            textView.setText(
                (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
          }

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // Each optional section (artist, album, year, stream status, description) follows the
          // same rule: heading, divider and text are VISIBLE when the value is non-empty,
          // otherwise all three are GONE.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);

          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted rather than called directly so the scroll happens after the new text has
                // been laid out; an immediate scrollTo could be clamped to the old, shorter
                // content.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }
        }
        break;
      }

      // Chooses a lookup by item kind: a live stream whose uri differs from lastBad7Html runs
      // StreamInfoTask, a matching one shows empty info at once, an asset runs MetadataTask on its
      // file descriptor, and anything else runs RemoteInfoTask on its uri.
      case 3: {
        if (pendingItem != null) {
          AudioItem item = pendingItem;
          if (item.type.isLiveStream()) {
            if (isNotLastBadHtml(item.uri)) {
              pendingItem = item;
              final StreamInfoTask.PlayerListener listener =
                  new Radio56022_TrackInfoPlayerListener(this, item);
              StreamInfoTask streamTask = new StreamInfoTask(listener);
              infoTask = streamTask;
              streamTask.execute(item.uri);
            } else {
              showTrackInfo(item, StreamInfo.empty());
            }
          } else {
            pendingItem = item;
            final MetadataCallback listener = new Radio56022_TrackInfoMetadataCallback(this, item);
            if (item.isAsset()) {
              MetadataTask metadataTask = new MetadataTask(listener);
              infoTask = metadataTask;
              try {
                String uri = item.uri;
                String dir = playlist != null ? playlist.folder : null;
                // Asset paths are joined with the playlist folder: folder "radio" and uri
                // "intro.mp3" open "radio/intro.mp3", while a null or empty folder opens the uri
                // as given.
                if (dir != null && !("".equals(dir))) {
                  uri = dir + "/" + uri;
                }
                AssetFileDescriptor afd = getAssets().openFd(uri);
                metadataTask.execute(afd);
              } catch (IOException ignore) {
                ignore.printStackTrace();
                infoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override public void run() {
                      removeDialog(3);
                    }
                  });
                }
              }
            } else {
              RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
              infoTask = remoteTask;
              remoteTask.execute(item.uri);
            }
          }
        } else {
          // With no pending item there is nothing to look up, so a toast runnable is posted and
          // the failure is logged to analytics.
          if (handler != null) {
            handler.post(new Radio56022_TrackInfoToastRunnable(this));
          }
          Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
        break;
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    streamType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent serviceIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null,
          this, AudioService.class);
      // Player type 3 is the same value this activity assigns to audioService.playerType
      // everywhere else.
      serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
      bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    // Register broadcast receivers
    if (audioServiceReceiver == null) {
      IntentFilter filter1 = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
      filter1.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter1.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
      filter1.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
      filter1.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
      filter1.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter1);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter2 = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
      filter2.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
      filter2.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter2);
      }
    }

    if (playlistManagerReceiver == null) {
      // Receives the playlist manager's load, save, expand and error results for this screen's
      // list.
      IntentFilter filter2 = new IntentFilter("com.mivorio.dev130378.app295281.Radio56022.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter2.addAction("com.mivorio.dev130378.app295281.Radio56022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter2.addAction("com.mivorio.dev130378.app295281.Radio56022.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter2.addAction("com.mivorio.dev130378.app295281.Radio56022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter2.addAction("com.mivorio.dev130378.app295281.Radio56022.PlaylistManager.broadcast.ERROR");
      filter2.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter2);
      }
    }

    refreshPlaybackUi();
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(permissionRequestType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    permissionRequestCode = -1;
    permissionRequestType = -1;
  }

  @SuppressWarnings("deprecation")
  @Override protected void onPause() {
    // Saving here keeps the scroll row and current track even if the process is killed after
    // pausing.
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  // Saves an expandable list unless a save is already running, stops the cache sync, unbinds the
  // service and unregisters every receiver, so no broadcast reaches a stopped activity.
  @Override protected void onStop() {
    super.onStop();

    if (playlistExpandable &&
        !Radio56022_PlaylistManager.isSaving(this)) {
      savePlaylistFile();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    // Unregister broadcast receivers
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cleanup UI
    trackTitleView = null;
    seekBar = null;

    // Collapses the spinner and clears progressWhenReady, so a stale request is not replayed.
    hideRefreshAction();
  }

  @Override protected void onDestroy() {
    // Cancels a lookup still running so it does not post to a destroyed activity, and drops the
    // service reference.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBad7Html);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise the last
    // stored value is written.
    if (showingTrackInfo && trackInfoView != null) {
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
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  // Implementation methods
  private void setupRecyclerView() {
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this,
          this, this, playlist,
          R.layout.audio_list_row_radio56022));
    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }

    int scrollPosition;
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      scrollPosition = prefs.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(scrollPosition);
    }

    // Without the service the autoplay request is left for onServiceConnected to handle.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        // Plays only if the service is active or is paused on a different list. For example,
        // autoPlayTrack 2 with the service paused on this same list plays nothing, yet
        // autoPlayTrack is still reset to -1.
        if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (!autoPlayPending) {
        return;
      } else {
        final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
          playTrackAt(0);
        }
      }
      autoPlayPending = false;
    }
  }

  // Clears the lookup state and posts the rest to the handler, so the dialog work runs on the UI
  // thread whatever thread calls this. It builds the trackInfo fields from the item and stream
  // info, then shows dialog 2.
  void showTrackInfo(final AudioItem item, final StreamInfo info) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String shoutcastInfo;
          // Compared by reference with the shared empty instance, so only real stream info fills
          // the status block.
          if (info != null && info != StreamInfo.empty()) {
            String lineBreak = System.getProperty("line.separator");
            // A stream description is appended after a blank line: title "Station A" with
            // description "Top hits" gives "Station A", two line breaks, "Top hits".
            trackInfoTitle = (info.getDescription().length() > 0) ?
                item.title + lineBreak + lineBreak + info.getDescription() :
                item.title;

            // Status, listener counts, peak, maximum and bitrate are joined one per line; a
            // non-zero status reads as online.
            shoutcastInfo =
                getString(info.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineBreak +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
                    getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
          }
          trackInfoShoutcast = shoutcastInfo;
          // Streams carry no artist, album or year here, so these are set empty and their sections
          // are hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);
          // The label records whether the uri differed from lastBad7Html.
          Analytics.logEvent("Radio", "Show Track Info",
              isNotLastBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  // Places an empty playlist shell in the manager, then asks it to expand the list from the four
  // resource arrays and save the result to "Radio56022_playlist.json". The finished list comes
  // back through the PLAYLIST_EXPANDED broadcast.
  private void refreshPlaylist() {
    // Start PlaylistManager to expand the list
    Intent playlistIntent =
        new Intent("com.mivorio.dev130378.app295281.Radio56022.PlaylistManager.action.EXPAND", null,
            getApplicationContext(),
            Radio56022_PlaylistManager.class);

    final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Radio56022/radio_playlist_295281_130378_56022";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();

    // Must come before startService so the manager finds the shell when it handles the EXPAND
    // action.
    Radio56022_PlaylistManager.setCurrentPlaylist(builder.build());

    playlistIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio56022_track_files);
    playlistIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio56022_track_titles);
    playlistIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio56022_track_descriptions);
    playlistIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio56022_track_types);
    playlistIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio56022_playlist.json");
    playlistIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistIntent);

    // Expands the refresh item now, or marks the spinner to start when the menu is created.
    showRefreshAction();
  }

  // Moves the playlist to the row, gives the list to the service and sends it a play intent for
  // that index. When the service is not bound, the same intent is used to bind, and the UI is
  // refreshed later from onServiceConnected.
  private void playTrackAt(int index) {

    if (playlist != null) playlist.setCurrentIndex(index);

    // The row's item is read from the adapter, so a row the adapter cannot resolve starts nothing;
    // recyclerView must already exist here.
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
      startService(intent);
      // Cleared so refreshPlaybackUi re-reads the now-playing text for the new track.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  // Preferences shared under a fixed name, where shuffle and repeat modes are stored.
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", MODE_PRIVATE);
  }

  // The playlist's mode is returned, else the service's, else SEQUENTIAL.
  private Playlist.ShuffleMode getPlaylistMode() {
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

  // Applies the shuffle mode to this playlist and to the service's playlist, which may be the same
  // object, then stores it as "PLAYLIST_MODE". commit writes synchronously. The menu items pass no
  // toast; the shuffle indicator passes its message.
  private void setPlaylistMode(final Playlist.ShuffleMode mode, final String toast) {
    if (playlist != null) playlist.shuffleMode = mode;
    Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
    if (p != null) p.shuffleMode = mode;
    SharedPreferences.Editor editor;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0) showToast(toast);
  }

  // This always returns OFF.
  private static Playlist.RepeatMode getRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  // Same pattern for repeat: the service, then this playlist, then "REPEAT_MODE" in preferences;
  // the service is updated even when no playlist exists.
  private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
    if (audioService != null) audioService.setRepeatMode(mode);
    if (playlist != null) playlist.repeatMode = mode;
    SharedPreferences.Editor editor;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0) showToast(toast);
  }

  // True only when the service is bound and playing from the same list as this screen; the
  // receiver, controls and prev/next all use it to ignore playback of other lists.
  private boolean isPlaybackActive() {
    return (audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  // Fills title, time and play/pause state from the service, doing nothing before binding or while
  // the service plays another list. A playing service also starts the once-a-second progress loop.
  private void refreshPlaybackUi() {
    if (audioService == null || !isPlaybackActive()) return;

    if (audioService.hasTrack()) {
      if (trackTitleView == null) {
        setTrackTitle(audioService.getNowPlayingText());
      }

      int position = audioService.getPosition();
      // A position of -1 means none is known, shown as "0:00".
      if (position != -1) {
        setTimeText(TimeFormatter.format(position));
      } else {
        setTimeText("0:00");
      }

      if (audioService.isPlaying() &&
          currentTimeView != null) {
        // The runnable reposts itself while the service keeps playing, so one post here starts the
        // whole loop.
        currentTimeView.postDelayed(progressRunnable, 1000L);
      }
    } else {
      setTimeText("0:00");
    }

    updateControls(audioService.isPlaying());
  }

  // Hands the newly loaded playlist to the service, keeping the service's current track
  private void syncServicePlaylist(Playlist newPlaylist) {
    // At both call sites this.playlist was assigned the new list just before the call, so the
    // equality test below compares the service's list with the new one.
    if (audioService != null && newPlaylist != null) {
      Playlist service = audioService.getPlaylist();
      if (service != null) {
        Playlist.prepare();
        if (!service.isEqualTo(playlist)) {
          // A list with a different identity is never handed over: returning here also skips
          // setPlaylist.
          if (!service.isSamePlaylist(newPlaylist)) return;
          int index = service.getCurrentIndex();
          // The service's list index is trusted only while it still points at the item the service
          // is actually playing. Otherwise the item is looked up again, first by identity and then
          // by its uri.
          if (index == -1 || !AudioItem.areSame(service.getItem(index), audioService.getCurrentItem())) {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null) {
              index = newPlaylist.indexOf(serviceItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(serviceItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // Example: the service plays an item at index 4 of its old list, and the new list holds
          // it at index 6; indexOf finds 6 and the new list's current index becomes 6. An index
          // the new list rejects leaves its current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's state, so the new list shows playing or paused rows correctly.
        newPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  // Builds "title (artist, album, year)" with only the parts present, then a shareable uri. For
  // example title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". With no
  // title the uri alone is used, and the text is always wrapped in the listening_to format.
  private String buildListeningText(final AudioItem item) {
    String listeningToText = "";
    if (item != null) {
      final String trackTitle = item.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        listeningToText = trackTitle;
        String trackArtist = item.artist;
        String trackAlbum = item.album;
        String trackYear = item.year;
        boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
        boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
        boolean hasYear = (trackYear != null && trackYear.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          listeningToText += " (";
          if (hasArtist) {
            listeningToText += trackArtist;
            if (hasAlbum) listeningToText += ", " + trackAlbum;
            if (hasYear) listeningToText += ", " + trackYear;
          } else if (hasAlbum) {
            listeningToText += trackAlbum;
            if (hasYear) listeningToText += ", " + trackYear;
          } else if (hasYear) {
            listeningToText += trackYear;
          }
          listeningToText += ")";
        }

        if (item.hasShareableUri()) {
          if (listeningToText.length() > 0) listeningToText += " ";
          listeningToText += item.uri;
        }
      } else {
        final String uri = item.uri;
        if (uri != null && uri.length() > 0) listeningToText = item.uri;
      }
    }
    return getString(R.string.listening_to, listeningToText);
  }

  // statusText is recorded even when the view is missing, so the text is saved and restored
  // anyway.
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) trackTitleView.setText(title);
  }

  private void setTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) currentTimeView.setText(time);
  }

  // The pause button replaces play only when playing and the service is on this list. For example
  // isPlaying true while the service plays another list still shows play, because isPlaybackActive
  // is false.
  private void updateControls(boolean isPlaying) {
    boolean usePause = isPlaying && isPlaybackActive();

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (usePause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (usePause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Asks the manager to load the saved list file with the given maximum age in milliseconds; the
  // result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
  private void loadPlaylistWithMaxAge(long maxAge) {
    Intent playlistIntent =
        new Intent("com.mivorio.dev130378.app295281.Radio56022.PlaylistManager.action.LOAD",
            null, this, Radio56022_PlaylistManager.class);
    playlistIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME",
        "Radio56022_playlist.json");
    playlistIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(playlistIntent);
  }

  // Expands the refresh item into its action view when the menu exists; otherwise sets
  // progressWhenReady so onCreateOptionsMenu starts it later.
  private void showRefreshAction() {
    boolean startProgress = true;

    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgress = false;
    }

    progressWhenReady = startProgress;
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    progressWhenReady = false;
  }

  // One Toast is created and reused, so a rapid series of messages replaces the visible text
  // instead of queuing toasts; null or empty messages are ignored.
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  // Accepts only the three RingtoneManager types and throws for any other; every caller in this
  // class passes one of those three.
  private String getSoundTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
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
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  // With -1, takes the control colour from the toolbar theme's text colour, keeping the previous
  // colour if the theme attribute is absent; any other value is used directly. The tint is then
  // derived from the theme, and the colour is applied to the play, pause and stop icons and to the
  // title and time text.
  private void applyToolbarTheme(int contentColor) {
    if (contentColor == -1) {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        contentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
        this.controlColor = contentColor;
      }
    } else {
      this.controlColor = contentColor;
    }
    this.tintColor = controlColor;

    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, toolbarTheme), controlColor);
    }

    ImageView icon = (ImageView) findViewById(R.id.play);
    if (icon != null)
      icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    icon = (ImageView) findViewById(R.id.pause);
    if (icon != null)
      icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    TextView text = (TextView) findViewById(R.id.track_title);
    if (text != null)
      text.setTextColor(controlColor);
    text = (TextView) findViewById(R.id.time_current);
    if (text != null)
      text.setTextColor(controlColor);
    icon = (ImageView) findViewById(R.id.stop);
    if (icon != null)
      icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
  }

  // Remembers the sound kind and row, then explains the need for write-settings access. OK opens
  // this package's system settings screen with request code 50, handled by onActivityResult;
  // cancel or back clears the request.
  private void requestWriteSettingsPermission(int type, int position) {
    permissionRequestCode = type;
    permissionRequestType = position;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                permissionRequestType = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionRequestType = -1;
          }
        });
  }

  // Needs external storage write access before a sound can be set. Without it, either shows the
  // rationale dialog or requests the permission directly, using the sound kind as the request code
  // so onRequestPermissionsResult can map it back. With access, sets the sound at once and clears
  // the pending request.
  private void applyMediaAsType(final int type, final int position) {
    permissionRequestCode = type;
    permissionRequestType = position;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio56022.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestType = -1;
              }
            });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(Radio56022.this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
      }
    } else {
      // Kinds 1, 2 and 3 map to ringtone, notification and alarm; any other kind sets nothing but
      // still clears the request.
      switch (type) {
        case 1: setItemAsSound(position, RingtoneManager.TYPE_RINGTONE); break;
        case 2: setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
        case 3: setItemAsSound(position, RingtoneManager.TYPE_ALARM); break;
      }
      permissionRequestCode = -1;
      permissionRequestType = -1;
    }
  }

  @SuppressWarnings("deprecation")
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  // False only when a telephony manager exists and reports PHONE_TYPE_NONE; a missing manager
  // counts as having phone service.
  private boolean hasPhoneService() {
    final TelephonyManager manager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  @SuppressWarnings("SameParameterValue")
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  // Refuses without mounted external storage, a playlist, a valid item, or for live streams; a
  // ringtone also needs phone service. Otherwise starts SetRingtoneService with the item, the
  // playlist folder and the sound type, and its result comes back as a broadcast.
  private void setItemAsSound(final int position, final int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
          } else {
            // Start service to set the sound
            if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
      String message = getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }
  }

  // A null uri counts as bad; with lastBad7Html null, any non-null uri passes.
  private boolean isNotLastBadHtml(String uri) {
    return (uri != null && !uri.equals(lastBad7Html));
  }

  // Hands the current list to the manager, then starts its SAVE action for
  // "Radio56022_playlist.json"; the list must be set first because the intent carries only the
  // file name.
  private void savePlaylistFile() {
    // Start PlaylistManager intent to save the list
    Intent playlistIntent =
        new Intent("com.mivorio.dev130378.app295281.Radio56022.PlaylistManager.action.SAVE", null,
            this, Radio56022_PlaylistManager.class);
    playlistIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME",
        "Radio56022_playlist.json");
    Radio56022_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistIntent);
  }

  // Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's player
  // state and current index, for setupRecyclerView and later launches.
  private void savePlaybackState() {
    if (layoutManager == null) return;

    int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstItem == RecyclerView.NO_POSITION) {
      firstItem = 0;
    }

    // Save state
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", firstItem);
        if (playlist != null) {
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  @Override protected void onUserLeaveHint() {
  }

  // Only expandable lists react: an expansion already finished makes the list expand again, while
  // a saved one is reloaded with the 24-hour age limit; any other status leaves the list alone.
  @Override protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Radio56022_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistWithMaxAge(86400000L);
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  // Button click listener
  @Override public void onClick(View view) {
    if (view == null) return;
    switch (view.getId()) {
      case R.id.play: {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          // Starts the playlist's current index, or 0 when there is no playlist.
          intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio56022");
        }
        break;
      }

      case R.id.pause: {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
      }

      case R.id.stop: {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      }

      case R.id.prev: {
        if (isPlaybackActive()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
              this, audioService.getClass());
          startService(prevIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      }

      case R.id.next: {
        if (isPlaybackActive()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null,
              this, audioService.getClass());
          startService(nextIntent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      }

      // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns shuffle off.
      case R.id.indicator_shuffle: {
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
        break;
      }

      case R.id.indicator_repeat: {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the cycle starts
        // from OFF.
        final Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeat) {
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
        }
        break;
      }
    }
  }

  @Override
  public void onItemClick(int position) {
    if (position < 0) return;
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio56022");
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist == null || !playlist.isValidIndex(position)) return;

    AudioItem item = playlist.getItem(position);
    if (item != null) {
      CharSequence title = item.title;
      menu.setHeaderTitle(title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (ringtoneAllowed && hasPhoneService()) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }

    if (notificationAllowed) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }

    if (alarmAllowed) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (shareAllowed) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == -1) return super.onContextItemSelected(item);

    int position = id;
    switch (item.getGroupId()) {
      // Groups 1 to 3 share one flow: return early when the feature is off, otherwise check
      // write-settings access, then either apply the sound or ask for access first.
      case 1: {
        if (!ringtoneAllowed) break;
        if (canWriteSettings()) {
          applyMediaAsType(1, position);
        } else {
          requestWriteSettingsPermission(1, position);
        }
        break;
      }

      case 2: {
        if (!notificationAllowed) break;
        if (canWriteSettings()) {
          applyMediaAsType(2, position);
        } else {
          requestWriteSettingsPermission(2, position);
        }
        break;
      }

      case 3: {
        if (!alarmAllowed) break;
        if (canWriteSettings()) {
          applyMediaAsType(3, position);
        } else {
          requestWriteSettingsPermission(3, position);
        }
        break;
      }

      case 4: {
        if (!shareAllowed) break;

        String listeningToText = "";
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(position);
          if (item2 != null) {
            listeningToText = buildListeningText(item2);

            if (listeningToText.length() == 0) {
              listeningToText = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
            startActivity(shareIntent);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      }

      // Builds a PLAY intent for the row and a PendingIntent that reloads the saved list file,
      // wraps the play intent in its own PendingIntent, and hands it to the cache so playback
      // starts after the download completes. Fresh IdGenerator request codes keep these
      // PendingIntents from matching ones created earlier.
      case 11: {
        // Download the item and play it when done
        if (playlist == null) return true;
        AudioItem item2 = playlist.getItem(position);
        if (item2 == null || !item2.isDownloadable() || item2.type.isLiveStream()) {
          return true;
        }
        int nextId = IdGenerator.next();
        Playlist thisPlaylist = playlist;
        String addToPlaylist = item2.title;
        Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY",
            null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", position);
        intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
        if (thisPlaylist != null) {
          intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", thisPlaylist.id);
        }
        intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX",
            Radio56022_PlaylistManager.getActionPrefix());
        if (addToPlaylist != null && !addToPlaylist.isEmpty()) {
          intent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", addToPlaylist);
        }

        Intent loadIntent =
            Radio56022_PlaylistManager.createLoadIntent(this, "Radio56022_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(this,
                IdGenerator.next(), loadIntent, 0));

        PendingIntent toNotify =
            PendingIntent.getService(this, nextId, intent, 0);
        boolean autoPlay = toNotify != null;
        if (!autoPlay) {
          Toast.makeText(this, R.string.error_unable_to_start_audio_service,
              Toast.LENGTH_LONG).show();
          return true;
        }

        // A bound cache service is called directly; otherwise the same request is sent as a
        // DOWNLOAD intent carrying the PendingIntent to fire when done.
        if (audioCacheService != null) {
          audioCacheService.startDownload(item2.uri, false, true, toNotify);
        } else {
          Intent downloadIntent =
              new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(),
                  AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item2.uri);
          downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
          downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", toNotify);
          startService(downloadIntent);
        }

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio56022");
        break;
      }

      // Downloads without autoplay, skipping items that are not downloadable or are live streams.
      case 12: {
        // Download the item without playing it
        if (playlist == null) return true;
        AudioItem item2 = playlist.getItem(position);
        if (item2 == null || !item2.isDownloadable() || item2.type.isLiveStream()) {
          return true;
        }
        if (audioCacheService != null) {
          audioCacheService.download(item2.uri);
        } else {
          Intent downloadIntent =
              new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(),
                  AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item2.uri);
          downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }

        break;
      }

      case 13: {
        // Cancelling is only possible through a bound cache service; without one nothing happens.
        if (playlist == null || audioCacheService == null) return true;
        AudioItem item2 = playlist.getItem(position);
        if (item2 == null) return true;
        audioCacheService.cancelDownload(item2.uri);
        break;
      }

      case 14:
      case 15: {
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio56022");
        break;
      }

      case 16: {
        if (audioService != null && playlist != null) {
          final boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // Pause, stop and reset act only when this playlist is playing and isCurrentIndex accepts the
          // row.
          boolean playingTrack = playingPlaylist && playlist.isCurrentIndex(position);
          if (playingTrack) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                this, audioService.getClass());
            startService(pauseIntent);
          }
        }
        break;
      }

      case 17: {
        if (audioService != null && playlist != null) {
          final boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean playingTrack = playingPlaylist && playlist.isCurrentIndex(position);
          if (playingTrack) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                this, audioService.getClass());
            startService(stopIntent);
          }
        }
        break;
      }

      // Resets the service when this row is playing and zeroes its cached progress; for any other
      // row only the progress is zeroed, and only with a cache service. The rows are redrawn
      // unless nothing changed.
      case 18: {
        if (audioService != null && playlist != null) {
          final boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean playingTrack = playingPlaylist && playlist.isCurrentIndex(position);
          if (playingTrack) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.reset();
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(position), 0);
            }
          } else if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getUri(position), 0);
          } else {
            break;
          }
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter == null) break;
          adapter.notifyDataSetChanged();
        }
        break;
      }

      case 19: {
        // Delete the cached file
        if (playlist == null) return true;
        AudioItem item2 = playlist.getItem(position);
        if (item2 == null) return true;
        if (audioCacheService != null) {
          audioCacheService.deleteCachedFile(item2.uri);
        } else {
          Intent intent =
              new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE",
                  null, getApplicationContext(),
                  AudioCacheService.class);
          intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item2.uri);
          startService(intent);
        }
        break;
      }

      // Only records the item and shows the progress dialog; onPrepareDialog for id 3 starts the
      // actual lookup.
      case 6: {
        if (playlist == null) break;
        AudioItem item2 = playlist.getItem(position);
        if (item2 == null) break;

        item2.type.isLiveStream();
        pendingItem = item2;
        showDialog(3);
        break;
      }

      default:
        return super.onContextItemSelected(item);
    }
    // Every handled group, including ones that ended early through break, reports the menu item as
    // consumed.
    return true;
  }

  // Receivers
  public class SetRingtoneReceiver extends BroadcastReceiver {
    /**
     * Matches the two SetRingtoneService result actions; neither branch changes any state.
     */
    @Override public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  // Mirrors service broadcasts into the controls, but only while the service plays this screen's
  // list; before binding, isPlaybackActive is false and every broadcast is ignored.
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaybackActive()) return;
      if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
        String sState = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
        // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf throws
        // for null or unknown names.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
        switch (state) {
          // A paused player makes the time text blink; playing, stopping and preparing stop the
          // blinker and leave the text visible.
          case Paused:
            updateControls(false);
            if (blinkHelper != null) blinkHelper.start();
            break;

          case Playing:
            refreshPlaybackUi();
            updateControls(true);
            if (blinkHelper != null && currentTimeView != null) {
              blinkHelper.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;

          case Stopped:
            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeText("0:00");
            updateControls(false);
            if (blinkHelper != null && currentTimeView != null) {
              blinkHelper.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            // A stopped player blanks the title unless it already shows the no_track placeholder.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updateControls(true);
            if (blinkHelper != null && currentTimeView != null) {
              blinkHelper.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeText("0:00");
            break;
        }

        // Redraws every row after any state change so each row's play state follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek bar moves only if one has been found; the time text is updated either way.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String trackTitle = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track string. When the service is stopped and the title still
        // shows something other than no_track, the new text is replaced by a blank one.
        if (trackTitle == null || trackTitle.length() == 0) {
          trackTitle = getString(R.string.no_track);
        } else if (audioService != null &&
            audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
          trackTitle = "";
        }
        setTrackTitle(trackTitle);
      } else if ("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a missing message leaves the title unchanged.
        String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  // Applies the manager's results: a loaded or expanded list replaces this playlist, a missing
  // saved list triggers an expansion, and errors may collapse the spinner.
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev130378.app295281.Radio56022.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the swap: true when the service has no list or plays the list being
        // replaced, so the new list is pushed to it below.
        final boolean isPlaying = audioService != null && (
            audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));

        // Repeat always restarts as OFF, while shuffle is carried over from the list being
        // replaced.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist newList = Radio56022_PlaylistManager.getCurrentPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          setupRecyclerView();

          // A freshly loaded list is saved back, which is why PLAYLIST_SAVED follows.
          savePlaylistFile();

          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          refreshPlaybackUi();

          if (audioService != null && isPlaybackActive() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkHelper != null) {
              blinkHelper.start();
            }
          }
        }

      } else if ("com.mivorio.dev130378.app295281.Radio56022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expand the playlist
        refreshPlaylist();
      } else if ("com.mivorio.dev130378.app295281.Radio56022.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same replacement as for a loaded list, without the save and the UI refresh, since the
        // EXPAND request already asked the manager to save; the spinner is collapsed whether or
        // not a list came back.
        final boolean isPlaying = audioService != null && (
            audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist newList = Radio56022_PlaylistManager.getCurrentPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          setupRecyclerView();

          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        hideRefreshAction();
      } else if ("com.mivorio.dev130378.app295281.Radio56022.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev130378.app295281.Radio56022.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra must name a PlaylistStatus constant. ERROR_EXPANDING collapses the
        // spinner and then falls through with the loading and saving errors to do nothing more.
        String statusCode = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
        if (statusCode != null) {
          final PlaylistStatus status =
              PlaylistStatus.valueOf(statusCode);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshAction();
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
          }
        }
      }
    }
  }

  // Background pass over the playlist that reconciles the cache's records with the files on disk
  // and with the player's current item. It reads activity fields from the worker thread and
  // returns whether any row changed, so onPostExecute redraws only when needed.
  final class CacheSyncTask extends AsyncTask {
    Radio56022 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean doRefresh = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean hasNetwork = NetworkUtils.isAvailable();
        boolean allowCache = NetworkUtils.isDownloadAllowed();

        if (activity.audioService != null) {
          boolean playingPlaylist =
              activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

          AudioItem playItem = playingPlaylist ?
              activity.audioService.getCurrentItem() : AudioItem.empty();
          int listLength = activity.playlist.size();
          // The loop stops early once the task is cancelled, as onStop does.
          for (int i = 0; i < listLength && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) continue;
            String uri = item.uri;
            boolean playItemIsVisible =
                item.isSameAs(playItem);

            if (activity.audioCacheService.isTracked(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
              if (cacheItem.cached) {
                // A cached entry stays cached only with network access and a non-empty file name
                // whose file exists. For example, a cached item whose file was deleted is
                // unflagged and a redraw is requested.
                boolean willBeCached = hasNetwork && (
                    activity.audioCacheService != null &&
                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                        new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());

                if (!willBeCached) {
                  activity.audioCacheService.setCached(uri, false);
                  doRefresh = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean willBeCached = hasNetwork && (
                    activity.audioCacheService != null &&
                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                        new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());

                if (willBeCached) {
                  activity.audioCacheService.setCached(uri, true);
                } else {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                doRefresh = true;
              }

              CacheItem.CacheState state = cacheItem.state;
              // Queued entries start downloading only when downloads are allowed, and never for
              // streams or non-downloadable items.
              if (allowCache && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.download(item.uri);
                }
              } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                // A row still marked PLAYING or STREAMING is set to STOPPED unless it is the
                // service's current item on this list.
                if (!playingPlaylist || !playItemIsVisible) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  doRefresh = true;
                }
              }
            }

            // The service's current item gets PLAYING or STREAMING while playing, or PAUSED while
            // paused; other states leave it untouched.
            if (playingPlaylist && playItemIsVisible) {
              if (activity.audioService.isPlaying()) {
                CacheItem.CacheState state = activity.audioService.isStreaming() ?
                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                activity.audioCacheService.setStatus(uri, state);
                doRefresh = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                doRefresh = true;
              }
            }
          }
        } else {
          // Without a service only the file checks run; queue and play states are left as they
          // are.
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) continue;
            String uri = item.uri;

            if (activity.audioCacheService.isTracked(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
              if (cacheItem.cached) {
                boolean willBeCached = hasNetwork && (
                    activity.audioCacheService != null &&
                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                        new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());

                if (!willBeCached) {
                  activity.audioCacheService.setCached(uri, false);
                  doRefresh = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean willBeCached = hasNetwork && (
                    activity.audioCacheService != null &&
                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                        new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());

                if (willBeCached) {
                  activity.audioCacheService.setCached(uri, true);
                } else {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                doRefresh = true;
              }
            }
          }
        }
      }
      return new Boolean(doRefresh);
    }

    @Override
    protected final void onCancelled() { }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean doRefresh = (Boolean) result;
      if (!isCancelled() && doRefresh && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }

  // On connect, takes the service from the binder, refreshes the controls, and reconciles lists.
  // When the service already holds a non-empty list with the same identity, the activity adopts
  // that object so both share one index and state; an empty or missing service list receives this
  // one. Pending autoplay then runs.
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      refreshPlaybackUi();

      if (audioService != null && isPlaybackActive()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkHelper != null) {
          blinkHelper.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist currentList = audioService.getPlaylist();
        // A null or empty service list falls to the else branch, which hands this list to the
        // service.
        if (currentList != null && currentList.size() != 0) {
          if (playlist.isSamePlaylist(currentList)) {
            playlist = currentList;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(currentList);
            }
          }
        } else {
          // Copy the list to the empty service
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // Unlike setupRecyclerView, this path plays the requested row whatever the service's
        // current state is.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      // Switches the cache to its shared record file, then merges this screen's own cache file
      // into it.
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.mergeCacheFile("Radio56022_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      pendingTask = null;
    }
  };

  // Each tick flips the time text between visible and invisible; the Blinker decides when ticks
  // happen.
  private Blinker blinkHelper = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Updates the seek bar and time from the service position and reposts itself after 1000 ms only
  // while the service is playing, so the loop ends on its own when playback stops. Without a seek
  // bar only the time text is updated.
  private Runnable progressRunnable = new Runnable() {
    public void run() {
      if (audioService == null) return;

      if (seekBar != null) {
        // Update seek bar
        int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          // Repeat once a second
          seekBar.postDelayed(this, 1000L);
        }
      } else {
        // Update time text view
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          // Repeat once a second
          currentTimeView.postDelayed(this, 1000L);
        }
      }
    }
  };

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int providerColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout controlContainer =
          (LinearLayout) findViewById(R.id.music_controls);
      if (controlContainer != null) {
        controlContainer.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(providerColor);
  }
}
