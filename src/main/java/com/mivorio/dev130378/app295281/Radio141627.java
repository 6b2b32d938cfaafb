/*
 * Shows a list of audio tracks and controls their playback through AudioService. The playlist is
 * either built straight from the track string-array resources or, when those need expanding,
 * loaded, expanded and saved as a JSON file by Radio141627_PlaylistManager, which replies by local
 * broadcast. The activity binds to AudioService in onStart and unbinds in onStop, and it registers
 * three local receivers over the same span. The service's state, position and now-playing
 * broadcasts drive the play and pause buttons, the seek bar, the elapsed time (which blinks while
 * paused) and the title. Context-menu entries can set a track as a sound through
 * SetRingtoneService after the permission steps, share it, show a track info dialog filled by
 * background metadata tasks, or hand downloads to AudioCacheService. Shuffle and repeat modes
 * persist in named shared preferences, and the list position and current track persist in the
 * activity's own preferences.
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

/**
 * Acts as the AudioListAdapter row-click and row-context-menu callback and as the click listener
 * for the playback control buttons, so one object routes every user action to the service or the
 * playlist.
 */
public class Radio141627 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

  private static boolean enabled = true;
  /**
   * Shared by all instances of the activity; isParentReachable asks it with the "material" key.
   */
  private static ParentChecker parentChecker = new ParentChecker();


  /**
   * Taken from the binder in onServiceConnected and cleared in onDestroy. Most methods test it for
   * null, because taps and broadcasts can arrive before the bind completes or after it ends.
   */
  private AudioService audioService;
  /**
   * -1 means not yet resolved; onCreate fills it from AppResources, and it is passed to
   * AppResources.getAppName when share text falls back to the app name.
   */
  int accentColor = -1;
  private int swatchColor;
  /**
   * True from onServiceConnected until onServiceDisconnected or onStop. Together with
   * serviceBinding, it keeps onStart and playTrack from binding a second time.
   */
  private boolean serviceBound = false;


  /**
   * Pending sound request kept across the permission dialogs and the system settings screen. It
   * holds the menu group (1 ringtone, 2 notification, 3 alarm), and -1 means nothing is pending.
   */
  private int permissionRequestCode = -1;
  /**
   * Despite its name, this holds the row position of the chosen track, taken from the context-menu
   * item id; setRingtone receives it as its position argument. -1 means nothing is pending.
   */
  private int ringtoneType = -1;
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
   * it; showToast creates it lazily.
   */
  private Toast toast = null;

  /**
   * Colors used for the control icons and texts; applyToolbarTheme recomputes both before they are
   * used.
   */
  private int toolbarColor = -536870913;
  private int toolbarColorDark = -536870913;

  /**
   * Ids of the two managed dialogs: onCreateDialog builds them once, and onPrepareDialog fills
   * them before each showing.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio141627_activity_title);
  }

  /**
   * Maps a RingtoneManager type to its display label for setRingtone's error toasts. Any other
   * value throws IllegalArgumentException, so callers pass only TYPE_ALARM, TYPE_NOTIFICATION or
   * TYPE_RINGTONE.
   */
  private String ringtoneTypeName(int type) {
    int nameId;
    switch (type) {
      case RingtoneManager.TYPE_ALARM: {
        nameId = R.string.alarm_sound;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        nameId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_RINGTONE: {
        nameId = R.string.ringtone;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return getString(nameId);
  }

  /**
   * Second permission step, after WRITE_SETTINGS is granted. If WRITE_EXTERNAL_STORAGE is missing,
   * it requests it (with a rationale dialog first when the system asks for one), and
   * onRequestPermissionsResult finishes the job. If the permission is held, the sound is applied
   * at once. requestCode is both the permission request code and the sound kind: 1 ringtone, 2
   * notification, 3 alarm.
   */
  private void applyRingtoneWithPermission(int requestCode, int type) {
    // Stored before any dialog opens, because the dialog and permission callbacks run later and
    // read these fields instead of the arguments.
    permissionRequestCode = requestCode;
    ringtoneType = type;
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // The rationale dialog's OK button starts the system request with the stored code. Cancel,
        // back or a touch outside clears the pending request, so a stale position is not applied
        // later.
        showConfirmDialog(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE: {
                        ActivityCompat.requestPermissions(Radio141627.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionRequestCode);
                        break;
                      }
                      case DialogInterface.BUTTON_NEGATIVE:
                      default: {
                        permissionRequestCode = -1;
                        ringtoneType = -1;
                        break;
                      }
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    ringtoneType = -1;
                  }
                });
      } else {
        ActivityCompat.requestPermissions(Radio141627.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
      }
    } else {
      // The permission is already held, so the code is mapped straight to its RingtoneManager
      // type. An unknown code does nothing but still clears the pending state below.
      switch (requestCode) {
        case 1: {
          setRingtone(type, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setRingtone(type, RingtoneManager.TYPE_ALARM);
          break;
        }
        default: {
          break;
        }
      }
      permissionRequestCode = -1;
      ringtoneType = -1;
    }
  }

  /**
   * Needed from API 23 on, when Settings.System.canWrite is false. After the user confirms, the
   * system write-settings screen for this package opens with request code 50. onActivityResult
   * then checks canWrite again and continues with the stored code and position.
   */
  private void requestWriteSettingsPermission(int requestCode, int type) {
    permissionRequestCode = requestCode;
    ringtoneType = type;
    showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI makes the settings screen open on this app's own entry
                    // rather than on a list of apps.
                    intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                    startActivityForResult(intent, 50);
                    break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                  default: {
                    permissionRequestCode = -1;
                    ringtoneType = -1;
                    break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                ringtoneType = -1;
              }
            });
  }

  /**
   * The same click listener serves OK and Cancel and tells them apart by its which argument. The
   * cancel listener covers dismissal without a button, so every exit path can reset the pending
   * request.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * On connect, this reconciles the service with the local playlist. If the service holds no
   * playlist or an empty one, it takes ours without autoplay. If it holds the same playlist, the
   * local field switches to the service's instance, so the list shows the service's current index
   * and state. A blink is resumed if paused, and any autoplay request from the launching intent is
   * served last.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder binder) {
      // serviceRef is read through get(), so audioService can be null here; the null checks below
      // cover that.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Radio141627.this.serviceBound = true;
      Radio141627.this.refreshPlaybackUi();
      if (audioService != null && isPlayingPlaylist()) {
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Paused) {
          if (blinkTask != null) {
            blinkTask.start();
          }
        }
      }
      if (Radio141627.this.playlist != null) {
        if (audioService != null) {
          Playlist activePlaylist = audioService.getPlaylist();
          if (activePlaylist == null || activePlaylist.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
          } else if (playlist.isSamePlaylist(activePlaylist)) {
            // Using the service's object keeps the list highlighting the track that is really
            // playing, instead of a stale copy.
            playlist = activePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(activePlaylist);
            }
          }
          // An explicit autoPlayTrack index takes precedence over autoPlayPending, which starts
          // from track 0. Both are cleared once served, so a later reconnect does not restart
          // playback.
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
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      Radio141627.this.serviceBound = false;
    }
  };

  /**
   * Once bound, the cache service switches to the shared audio_cache.dat file and merges this
   * screen's own cache file into it. On disconnect, the loader reference is dropped along with the
   * bound flag.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      cacheService.switchFile("audio_cache.dat");
      cacheService.mergeCacheFile("Radio141627_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      trackLoader = null;
    }
  };


  /**
   * Runs checks in order: external storage mounted, playlist present, item at position, item not a
   * live stream, and telephony present when the kind is TYPE_RINGTONE. Each failed check shows a
   * toast and stops. On success, the work goes to SetRingtoneService, with the item, the playlist
   * folder and the type as extras.
   */
  private void setRingtone(int position, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, ringtoneTypeName(
                            ringtoneType)), Toast.LENGTH_LONG)
                    .show();
            return;
          }
          // A device without a phone radio cannot ring, so only TYPE_RINGTONE is refused there;
          // notification and alarm sounds still go through.
          if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG)
                    .show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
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
              getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(
                      ringtoneType)), Toast.LENGTH_LONG)
              .show();
    }
  }


  /**
   * Each run flips the elapsed-time view between visible and invisible, which makes the time blink
   * while paused. Callers that stop the blinker also force the view VISIBLE, so it cannot stay
   * stuck in the hidden phase.
   */
  private Blinker blinkTask = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (timeBlinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeBlinkOn = !timeBlinkOn;
      }
    }
  });

  /**
   * Reads the service position once and reschedules itself after 1000 ms only while the service
   * reports playing, so it stops by itself on pause or stop. A position of -1 means none is known:
   * the seek bar gets -1 and the time shows 0:00. It posts on the seek bar when there is one,
   * otherwise on the time view.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int progress = audioService.getPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            setTimeText(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(progress);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int progress = audioService.getPosition();
          if (progress != -1) {
            setTimeText(TimeFormatter.format(progress));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Precedence is the local playlist's mode, then the service's mode, then SEQUENTIAL when neither
   * is available.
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
   * Sets the mode on both the local playlist and the service's active playlist, since they can be
   * different objects, then stores it as PLAYLIST_MODE in getPrefs. A null or empty toastText
   * shows no toast, which is how the options menu calls it.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist activePlaylist = null;
    if (audioService != null) {
      activePlaylist = audioService.getPlaylist();
    }
    if (activePlaylist != null) {
      activePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so the mode is on disk before the method returns.
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * The service is told through its own setRepeatMode rather than by editing its playlist. The
   * mode is stored as REPEAT_MODE next to PLAYLIST_MODE, and a null or empty toastText shows no
   * toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * True only when a service is bound and its playlist counts as this screen's by
   * Playlist.isSamePlaylist. The broadcast receiver and the button logic use it to ignore playback
   * that belongs to another playlist.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * The playlist reaches the manager service through its static setCurrentPlaylist slot, not
   * through the intent; the intent carries only the action and the JSON file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio141627.PlaylistManager.action.SAVE", null, this,
            Radio141627_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Radio141627_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Asks the manager service to read the saved JSON file, passing acceptableAgeMillisecs as
   * MAX_AGE_MILLISECS. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
   * receiver fall back to expandPlaylist.
   */
  private void loadPlaylist(long acceptableAgeMillisecs) {
    Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio141627.PlaylistManager.action.LOAD", null, this,
            Radio141627_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", acceptableAgeMillisecs);
    startService(intent);
  }

  /**
   * Rebuilds the playlist from the four parallel track resource arrays. A playlist carrying only
   * name, modes and owner class goes into the manager's static slot, and the manager expands it in
   * the background and saves it because of SAVE_AFTER_EXPANDING. The spinner started here stops on
   * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio141627.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio141627_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Radio141627/radio_playlist_295281_130378_141627";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    // Repeat starts at OFF on every rebuild; the stored REPEAT_MODE preference is not read here.
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio141627_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio141627_track_files);
    intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio141627_track_titles);
    intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio141627_track_descriptions);
    intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio141627_track_types);
    intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpinner();
  }

  /**
   * Before API 23 there is no runtime gate for writing system settings, so the answer stays true.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * A missing TelephonyManager counts as telephony present, so only a reported PHONE_TYPE_NONE
   * blocks the ringtone entry and the ringtone path in setRingtone.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
        return true;
      } else {
        return false;
      }
    } else {
      return true;
    }
  }


  /**
   * Null or empty text is ignored; otherwise the shared Toast gets the new text and is shown
   * again.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Looks the view up on first use and caches it, because the controls come from a ViewStub
   * inflated in onCreate.
   */
  private void setTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  /**
   * statusText mirrors whatever the title shows. It is saved across rotation and compared against
   * no_track by the Stopped and now-playing handling.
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

  // Receives playback broadcasts from AudioService
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }

    /**
     * Drops every broadcast unless the service holds this screen's playlist. STATE_CHANGED sets
     * the buttons, blink and seek bar for the new state and then redraws the list so the row
     * indicators follow. POSITION_CHANGED moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED
     * sets the title, and ERROR shows its message there. TRACK_CHANGED is in the filter but has no
     * branch, so it is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
        // valueOf throws for a null or unrecognised state name, so the service must send one of
        // the PlaybackState names.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          case Playing: {
            refreshPlaybackUi();
            updatePlayButtons(true);
            if (blinkTask != null) {
              if (currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            break;
          }
          // Pause keeps the last position on screen and starts the blink, instead of resetting the
          // time.
          case Paused: {
            updatePlayButtons(false);
            if (blinkTask != null) {
              blinkTask.start();
            }
            break;
          }
          // Preparing means a new track is loading, so the title switches to it, the pause button
          // shows early, and progress resets to zero before any position arrives.
          case Preparing: {
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            if (blinkTask != null) {
              if (currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          }
          // Stopped resets the seek bar and time to zero and stops blinking, so the zero time
          // shows steadily while idle.
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayButtons(false);
            if (blinkTask != null) {
              if (currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            // Clear the title unless it already shows "no track"
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;
          }
          default: {
            break;
          }
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int progress = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
          seekBar.setProgress(progress);
          setTimeText(TimeFormatter.format(progress));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String trackTitle = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
        // A missing or empty now-playing text falls back to the no_track string.
        if (trackTitle == null || trackTitle.length() == 0) {
          trackTitle = getString(R.string.no_track);
        } else {
          // While stopped, blank the text unless the title already shows "no track"
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              trackTitle = "";
            }
          }
        }
        setTitleText(trackTitle);
      } else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
        String errorText = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
        if (errorText != null) {
          setTitleText(errorText);
        }
      }
    }
  }

  /**
   * Pulls state from the service instead of waiting for broadcasts; it runs after binding, after a
   * playlist load and on every onStart. It does nothing unless the service holds this playlist.
   * With a track, it shows the position and starts progressUpdater while playing; without one, it
   * shows 0:00.
   */
  private void refreshPlaybackUi() {
    if (audioService != null && isPlayingPlaylist()) {
      if (audioService.hasTrack()) {

        // The title is pulled only while titleView is unset; playTrack and onStop clear titleView
        // to force a fresh read here.
        if (titleView == null) {
          setTitleText(audioService.getNowPlayingText());
        }
        int progress = audioService.getPosition();
        if (progress != -1) {
          setTimeText(TimeFormatter.format(progress));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayButtons(audioService.isPlaying());
    }
  }

  /**
   * Play and pause share one slot, and one of them is visible whenever both views are found. Pause
   * shows only when playing and the service holds this playlist, so playback of another screen's
   * playlist leaves the play button here.
   */
  private void updatePlayButtons(boolean isPlaying) {
    boolean isPlayingCurrentPlaylist = isPlaying && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlayingCurrentPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlayingCurrentPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  // Receives results from SetRingtoneService
  public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
    }

    /**
     * Handles the manager service's replies. LOADED and EXPANDED both take the manager's static
     * playlist, reset repeat to OFF, keep the current shuffle mode, sync it into the service and
     * rebuild the list. LOADED also saves and refreshes the controls, and EXPANDED stops the
     * spinner. NOT_LOADED falls back to expanding. Of the ERROR statuses, only ERROR_EXPANDING has
     * an effect. PLAYLIST_SAVED is in the filter but is not handled.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev130378.app295281.Radio141627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the playlist field is replaced: the service may receive the new instance
        // only if it has no playlist or holds the same one as the outgoing local playlist.
        boolean playingThisPlaylist = false;
        if (audioService != null) {
          Playlist activePlaylist = audioService.getPlaylist();
          if (activePlaylist == null || activePlaylist.isSamePlaylist(playlist)) {
            playingThisPlaylist = true;
          }
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Read before the assignment below, so the outgoing playlist's shuffle mode, or the
        // service's, carries over to the loaded one.
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio141627_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithService(playlist);
          setupList();
          // Writes the loaded playlist, now carrying the current modes, back to the JSON file.
          savePlaylist();
          if (playingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlayingPlaylist()) {
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Paused) {
              if (blinkTask != null) {
                blinkTask.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev130378.app295281.Radio141627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.mivorio.dev130378.app295281.Radio141627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playingThisPlaylist = false;
        if (audioService != null) {
          Playlist activePlaylist = audioService.getPlaylist();
          if (activePlaylist == null || activePlaylist.isSamePlaylist(playlist)) {
            playingThisPlaylist = true;
          }
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio141627_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithService(playlist);
          setupList();
          if (playingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshSpinner();
      } else if ("com.mivorio.dev130378.app295281.Radio141627.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws for a status name that PlaylistStatus does not define.
          PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
          switch (plStatus) {
            case ERROR_LOADING:
            case ERROR_SAVING: {
              break;
            }
            case ERROR_EXPANDING: {
              stopRefreshSpinner();
              break;
            }
            default: {
              break;
            }
          }
        }
      }
    }
  }

  // Hands the given playlist to the audio service, keeping the current track selected
  private void syncWithService(Playlist newPlaylist) {
    // If the service has no playlist, the new one is simply installed. Otherwise, unless the
    // service's playlist isEqualTo the local one, a playlist that fails isSamePlaylist makes the
    // method return without touching the service. For the same playlist, the current track's index
    // carries over. In every path that reaches the end, the service's player state is copied and
    // the new playlist installed with player type 3.
    if (audioService != null && newPlaylist != null) {
      Playlist activePlaylist = audioService.getPlaylist();
      if (activePlaylist != null) {
        Playlist.prepare();
        if (!activePlaylist.isEqualTo(playlist)) {
          if (!activePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's own index is used only while it still points at the item the service is
          // playing. Otherwise, the playing item is searched for in the new list. -1, when nothing
          // is playing or the item is not found, leaves the new playlist's index as it was.
          int originalIndex = activePlaylist.getCurrentIndex();
          if (originalIndex == -1
                  || !AudioItem.areSame(activePlaylist.getItem(originalIndex), audioService.getCurrentItem())) {
            AudioItem activeCurrent = audioService.getCurrentItem();
            if (activeCurrent != null) {
              originalIndex = newPlaylist.indexOf(activeCurrent);
              if (originalIndex == -1) {
                // not found as an item, look it up by url instead
                originalIndex = newPlaylist.indexOfUri(activeCurrent.uri);
              }
            } else {
              originalIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(originalIndex)) {
            newPlaylist.setCurrentIndex(originalIndex);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Sets the index on the local playlist, gives the playlist to the service and sends the play
   * action with TRACK_INDEX. The adapter item is fetched only to confirm the row exists: with no
   * item or no service, nothing is sent, although the playlist index has already changed. When not
   * yet bound, the same intent is also bound, so broadcasts and state reads work.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    RecyclerView.Adapter originalAdapter = recyclerView.getAdapter();
    AudioListAdapter adapter = (AudioListAdapter) originalAdapter;

    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(index);
    }
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing the cached view makes refreshPlaybackUi pull the new track's title.
        titleView = null; // look the title view up again on next use
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, audioConnection,
                  Context.BIND_AUTO_CREATE);
        } else {
          refreshPlaybackUi();
        }
      }
    }
  }

  /**
   * Stores the first fully visible row (0 when no row is fully visible), plus the player state and
   * current track, in this activity's private preferences. setupList reads listIndex back to
   * restore the scroll. onPause and the refresh action call it.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == RecyclerView.NO_POSITION) {
        pos = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", pos);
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
   * Creates the adapter on the first call and only swaps its playlist later, so the list keeps its
   * view state across reloads. It then restores the saved scroll and serves a pending autoplay. By
   * operator precedence, the start condition reads isActive() || (isPaused() && !isSamePlaylist).
   */
  private void setupList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio141627);
      recyclerView.setAdapter(adapter);
    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int pos = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(pos);
      }
    }

    if (playlist != null) {
      if (audioService != null) {
        if (autoPlayTrack >= 0) {
          boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isActive() || audioService.isPaused() && !isSamePlaylist) {
            playTrack(autoPlayTrack);
          }
          // Cleared even when the condition is false, so an intent-supplied track is tried here at
          // most once.
          autoPlayTrack = -1;
        } else {
          // Returning here skips the reset below, which is harmless because autoPlayPending is
          // already false in this branch.
          if (!autoPlayPending) {
            return;
          }
          boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isActive() || audioService.isPaused() && !isSamePlaylist) {
            playTrack(0);
          }
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
   * getPreferences(MODE_PRIVATE), which is scoped to this activity and holds the list position and
   * current track.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Runs from onRestart for expandable playlists and acts on the manager's last status. EXPANDED
   * triggers a new expansion, and SAVED reloads the file with the PLAYLIST_FILE_TIMEOUT age limit.
   * Any other status does nothing.
   */
  private void expandPlaylistIfNeeded() {
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus plStatus = playlistManagerState();
      if (plStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (plStatus == PlaylistStatus.SAVED) {
        loadPlaylist(PLAYLIST_FILE_TIMEOUT);
      }
    }
  }

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private TextView titleView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView currentTimeView;
  /**
   * Blink phase: true means the next blinkTask run makes the time visible.
   */
  private boolean timeBlinkOn = false;
  private boolean retainingInstance;
  /**
   * True while the track info dialog is up. It is saved across rotation and cleared by the
   * dialog's OK button and by cancelling it.
   */
  boolean showingTrackInfo;
  /**
   * Saved and restored with instance state; isNewBad7Html compares an item URI against it.
   */
  volatile String lastBad7Html;
  /**
   * The running track-info task and the item it was started for. pendingItem also carries the item
   * into onPrepareDialog and survives rotation as a Parcelable. Both are cleared when the info
   * arrives, when the progress dialog is cancelled, and in onDestroy.
   */
  TrackInfoTask pendingTask;
  AudioItem pendingItem;
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog, saved on rotation and re-applied after the text is laid out.
   */
  int trackInfoScrollY;
  /**
   * Texts for the info dialog sections; a null or empty field hides that section's heading,
   * separator and text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True when the track resources must be expanded by the manager service rather than built
   * directly. It gates saving in onStop, reloading in onRestart and the refresh menu item.
   */
  private boolean playlistExpandable;
  private boolean needRefresh;
  private boolean shareVisible = true;
  private boolean shareAllowed = true;
  private boolean alarmAllowed = false;
  private boolean notificationAllowed = false;
  private boolean ringtoneAllowed = false;
  /**
   * Autoplay requests, served once both the service and the playlist are ready. autoPlayTrack is
   * an index from the launching intent (-1 for none), and autoPlayPending starts from track 0.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;
  private String statusText;
  /**
   * Records a spinner request made before the options menu existed. onCreateOptionsMenu starts the
   * spinner when the flag is set, and the flag is saved across rotation.
   */
  private boolean progressWhenReady;
  /**
   * True from bindService until onStop, so onStart does not issue a second bind while the first is
   * still pending.
   */
  private boolean serviceBinding = false;
  /**
   * This screen's playlist. It can be a different object from the service's playlist even when
   * isSamePlaylist holds, which is why modes are set on both.
   */
  private Playlist playlist;
  /**
   * Refresh action item; null until the menu is built, or when the menu removes refresh because
   * the playlist is not expandable.
   */
  private MenuItem refreshItem;
  private AudioCacheService cacheService;
  private boolean cacheBound = false;
  private PlaylistLoader trackLoader;

  /**
   * Created during construction on the main thread, so it posts to the main looper; background
   * info callbacks use it for dialog work.
   */
  private final Handler handler = new Handler();
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSyncTask cacheTask;
  private int rotation = -1;

  private final static String PLAYLIST_FILENAME = "Radio141627_playlist.json";
  // Maximum age of the saved playlist file before it is reloaded
  private final static long PLAYLIST_FILE_TIMEOUT = 24 * 60 * 60 * 1000L;

  /**
   * Inflates the radio controls, wires the buttons and the list, and restores track info and title
   * state after rotation. It then takes one of three playlist paths. If the manager is already
   * busy, it only mirrors the spinner. If the resources are expandable, it loads the saved file.
   * Otherwise, it builds the playlist directly from the resource arrays and shows it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Local broadcast manager used for the service receivers
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio141627_activity_title);
    // The shared audio_main layout leaves a ViewStub for the controls, and it must be inflated
    // with radio_controls before the button lookups below or they would find nothing.
    ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.radio_controls);
      // NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
      musicControlsStub.setInflatedId(View.NO_ID);
      View musicControls = musicControlsStub.inflate();
      if (musicControls == null) {
        musicControlsStub.setVisibility(View.GONE);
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
    // A fixed size lets the RecyclerView skip measuring itself again when only item contents
    // change.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = AppResources.getAccentColor(this);
    }

    // Set when saved state shows the info dialog open or an info fetch pending; it then changes
    // the age limit passed to loadPlaylist.
    boolean justRotated = false;
    if (savedInstanceState != null) {
      justRotated = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = justRotated;
      lastBad7Html = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        justRotated = true;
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

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null && savedInstanceState == null) {
      // Read only on a fresh start, so a rotation does not replay the launching intent's autoplay
      // request.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // While the manager is mid-load or mid-expansion, its broadcast will deliver the playlist, so
    // no new request is started.
    if (!Radio141627_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio141627_track_types, R.array.Radio141627_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // 0 after a rotation or while track info shows; otherwise PLAYLIST_FILE_TIMEOUT, which is
        // 24 × 60 × 60 × 1000 = 86,400,000 ms.
        long acceptableAgeMillisecs = justRotated || showingTrackInfo ? 0L : PLAYLIST_FILE_TIMEOUT;
        loadPlaylist(acceptableAgeMillisecs);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio141627/radio_playlist_295281_130378_141627";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio141627_track_files,
                R.array.Radio141627_track_titles, R.array.Radio141627_track_descriptions,
                R.array.Radio141627_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaylistMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        setupList();
      }
    } else {
      // With saved state, expandability and refresh were already restored from the bundle above,
      // so they are recomputed only on a fresh start.
      if (savedInstanceState == null) {
        needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio141627_track_types,
                R.array.Radio141627_track_files);
      }
      if (Radio141627_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // The hardware volume keys adjust the music stream while this screen is in front, even when
    // nothing is playing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 selects the theme's toolbar text color until a palette swatch arrives in
    // onToolbarSwatchReady.
    applyToolbarTheme(-1);
  }


  @Override
  protected void onRestart() {
    super.onRestart();
    expandPlaylistIfNeeded();
  }

  /**
   * Expands the refresh action view when the menu exists; otherwise it records the request in
   * progressWhenReady for onCreateOptionsMenu to replay.
   */
  private void startRefreshSpinner() {
    boolean postpone = false;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    } else {
      postpone = true;
    }
    progressWhenReady = postpone;
  }

  /**
   * Also clears any postponed request, so a later menu creation does not restart the spinner.
   */
  private void stopRefreshSpinner() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }

  /**
   * Saves everything onCreate restores: track info texts and scroll, the pending info item, the
   * status text, and the spinner, refresh and expandability flags. The scroll offset is written
   * only while the dialog is showing; otherwise onCreate reads the default 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBad7Html);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
      if (trackInfoScrollView != null) {
        trackInfoScrollY = trackInfoScrollView.getScrollY();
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
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  private PlaylistStatus playlistManagerState() {
    return Radio141627_PlaylistManager.getStatus(this);
  }

  /**
   * Binds to AudioService unless bound or binding, registers each local receiver that is not yet
   * registered, and refreshes the controls from whatever the service already knows.
   * BIND_AUTO_CREATE creates the service if needed, and the bind intent carries the START action
   * and player type 3.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // If not already bound to audio service, try to bind
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.Radio141627.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev130378.app295281.Radio141627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev130378.app295281.Radio141627.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev130378.app295281.Radio141627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev130378.app295281.Radio141627.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    refreshPlaybackUi();
  }


  /**
   * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
   * expanding it, cancels the cache sync, unbinds, unregisters the receivers, and drops the cached
   * title and seek views so they are looked up again. Unbinding does not stop playback that was
   * started with startService.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Radio141627_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    titleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  /**
   * True for a non-null string that differs from lastBad7Html. onPrepareDialog uses it to choose
   * between fetching stream info and showing the item at once, and showTrackInfo uses it for the
   * analytics label.
   */
  private boolean isNewBad7Html(String htmlContent) {
    return htmlContent != null && !htmlContent.equals(lastBad7Html);
  }

  /**
   * Cancels a running info task and drops the service reference before the activity goes away.
   */
  @Override
  protected void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();

  }

  /**
   * Receives the result of an info fetch. The pending task is cleared at once, and the dialog work
   * is posted to the main-thread handler, so this can be called from any thread. The posted work
   * swaps the progress dialog for the filled info dialog, scrolled to the top.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          // The label records whether the item's URI differed from lastBad7Html.
          Analytics.logEvent("Radio", "Show Track Info", isNewBad7Html(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  /**
   * With stream info, the title gains the station description after a blank line; for example,
   * title "Jazz" and description "Smooth" give "Jazz", an empty line, then "Smooth". The Shoutcast
   * section lists status, current and unique listeners, peak, maximum and bitrate, one per line.
   * Without stream info, only the title and the item description are set. Artist, album and year
   * are always emptied, which hides those sections.
   */
  private void fillTrackInfo(AudioItem item, StreamInfo info) {
    String shoutCastDescription;
    if (info != null && info != StreamInfo.empty()) {
      String eol = System.getProperty("line.separator");
      if (info.getDescription().length() > 0) {
        trackInfoTitle = item.title + eol + eol + info.getDescription();
      } else {
        trackInfoTitle = item.title;
      }
      StringBuilder builder = new StringBuilder().append(
              getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol);
      shoutCastDescription = builder.append(getString(R.string.metadata_current_listeners, info.currentListeners,
                                                      info.uniqueListeners)).append(eol).append(
              getString(R.string.metadata_peak_listeners, info.peakListeners)).append(eol).append(
              getString(R.string.metadata_max_listeners, info.maxListeners)).append(eol).append(
              getString(R.string.metadata_bitrate, info.bitrate)).toString();
    } else {
      trackInfoTitle = item.title;
      shoutCastDescription = "";
    }
    trackInfoShoutcast = shoutCastDescription;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }


  @Override
  protected void setContentView() {
    setContentView(com.mivorio.dev130378.app295281.R.layout.audio_main);
  }

  /**
   * Ties a stream-info result to the item it was requested for and forwards both to showTrackInfo.
   */
  public class TrackInfoHandler {

    private AudioItem item;

    public TrackInfoHandler(AudioItem item) {
      this.item = item;
    }

    public void onInfoReady(StreamInfo streamInfo) {
      showTrackInfo(item, streamInfo);
    }
  }


  /**
   * Yields "radio_event".
   */
  private static String analyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(com.mivorio.dev130378.app295281.R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Request code 50 comes from the write-settings screen opened by requestWriteSettingsPermission.
   * resultCode is not used; canWrite is checked again instead. When granted and a request is
   * pending, the storage permission step follows; when refused, the pending request is cleared.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50: {
        boolean canWrite = canWriteSettings();
        if (canWrite) {
          if (permissionRequestCode != -1 && ringtoneType != -1) {
            applyRingtoneWithPermission(permissionRequestCode, ringtoneType);
          }
        } else {
          permissionRequestCode = -1;
          ringtoneType = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean prepared = super.onPrepareOptionsMenu(menu);
    return prepared;
  }

  /**
   * Pins share to the app bar when shareVisible. Refresh stays only for expandable playlists and
   * replays a spinner request that arrived before the menu existed; otherwise it is removed and
   * refreshItem cleared.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareVisible) {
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
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startRefreshSpinner();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Refresh saves the scroll position and forces a new expansion. Share builds "listening to" text
   * from the service's now-playing text plus a shareable URI, then falls back to the playlist's
   * current item, then to the app name. Repeat entries apply only with a playlist. Shuffle entries
   * apply regardless but are not marked handled, so the superclass also sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int itemId = item.getItemId();
    if (itemId == R.id.refresh) {
      savePosition();
      expandPlaylist();
      analyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Refresh", "Radio141627");
      Analytics.logEvent("Radio", "Refresh", null);
      handled = true;
    } else if (itemId == R.id.share) {
      String albumArtistTitle = "";
      if (audioService != null && audioService.hasTrack()) {
        String title = audioService.getNowPlayingText();
        // The no_track placeholder is not worth sharing, so it is left out of the text.
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
          albumArtistTitle = getString(R.string.listening_to, title);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.hasShareableUri()) {
          if (albumArtistTitle.length() > 0) {
            albumArtistTitle = albumArtistTitle + " ";
          }
          albumArtistTitle = albumArtistTitle + currentItem.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        AudioItem currentItem = playlist.getCurrentItem();
        albumArtistTitle = describeItem(currentItem);
      }
      if (albumArtistTitle.length() == 0) {
        albumArtistTitle = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, albumArtistTitle);
      startActivity(intent);
      handled = true;
    } else if (itemId == R.id.repeat_mode_off) {
      Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
      if (playlist != null) {
        setRepeatMode(repeatMode, null);
        handled = true;
      }
    } else if (itemId == R.id.repeat_mode_single) {
      Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
      if (playlist != null) {
        setRepeatMode(repeatMode, null);
        handled = true;
      }
    } else if (itemId == R.id.repeat_mode_all) {
      Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
      if (playlist != null) {
        setRepeatMode(repeatMode, null);
        handled = true;
      }
    } else if (itemId == R.id.shuffle_mode_on) {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      setShuffleMode(shuffleMode, null);
    } else if (itemId == R.id.shuffle_mode_off) {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      setShuffleMode(shuffleMode, null);
    } else if (itemId == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, Radio141627.this, audioService.getClass()));
      }
      handled = true;
    } else if (itemId == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
    }
    if (handled) {
      return true;
    } else {
      if (super.onOptionsItemSelected(item)) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Each managed dialog is built here once and cached by Android until removeDialog;
   * onPrepareDialog runs before every showing. The info dialog's OK and cancel both clear
   * showingTrackInfo, so a rotation does not reopen it. Cancelling the progress dialog cancels the
   * background fetch and removes the dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO: {
        // Kept in trackInfoView so onPrepareDialog can fill its sections and onSaveInstanceState
        // can read its scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(
                android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                  }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        }).create();
      }
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog result = new ProgressDialog(this);
        result.setMessage(getString(R.string.getting_track_info));
        result.setIndeterminate(true);
        result.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return result;
      }
      default: {
        return super.onCreateDialog(id);
      }
    }
  }

  /**
   * For the info dialog, each section (artist, album, year, Shoutcast, description) shows its
   * heading, separator and text only when its field is non-empty, and the title falls back to
   * track_has_no_title. For the progress dialog, this is where the fetch starts: a StreamInfoTask
   * for live streams with a new URI, a MetadataTask for asset files, and a RemoteInfoTask for
   * other items.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO: {
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            String text;
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              text = trackInfoTitle;
            } else {
              text = getString(R.string.track_has_no_title);
            }
            titleView.setText(text);
          }

          View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
          View artistLineView = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

          View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
          View albumLineView = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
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

          View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
          View yearLineView = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
          View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
          View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
              // The scroll is posted so it runs after the new text is laid out; ScrollView limits
              // scrollTo to the current content, so an earlier call could cut the restored offset
              // short.
              final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollview != null) {
                scrollview.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollview.scrollTo(0, trackInfoScrollY);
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
      }
      case DIALOG_GETTING_TRACK_INFO: {
        final AudioItem item = pendingItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (isNewBad7Html(item.uri)) {
              pendingItem = item;
              StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio141627_TrackInfoPlayerListener(this, item));
              pendingTask = streamInfoTask;
              streamInfoTask.execute(new String[]{item.uri});
            } else {
              // A URI equal to lastBad7Html skips the network fetch and shows the item with empty
              // stream info.
              showTrackInfo(item, StreamInfo.empty());
            }
          } else {
            pendingItem = item;
            MetadataCallback remoteInfoHandler = new Radio141627_TrackInfoMetadataCallback(this, item);
            if (item.isAsset()) {
              MetadataTask metadataTask = new MetadataTask(remoteInfoHandler);
              pendingTask = metadataTask;
              try {
                String filePath = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                // Asset paths are relative to the playlist folder when one is set; for example,
                // folder "radio" and uri "a.mp3" open "radio/a.mp3".
                if (folder != null && !"".equals(folder)) {
                  filePath = folder + "/" + filePath;
                }
                metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
              } catch (IOException e) {
                e.printStackTrace();
                pendingTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(item, StreamInfo.empty());
                    }
                  });
                }
              }
            } else {
              RemoteInfoTask remoteMetadataTask = new RemoteInfoTask(remoteInfoHandler);
              pendingTask = remoteMetadataTask;
              remoteMetadataTask.execute(new String[]{item.uri});
            }
          }
        } else {
          // With no item to describe, the progress dialog is removed and an error toast is shown
          // on the main thread.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                showToast(getString(R.string.error_could_not_get_selected_item));
              }
            });
          }
          Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
        break;
      }
    }
  }

  /**
   * The group id selects the action, and the item id is the row position set in
   * onCreateItemContextMenu. Groups 1–3 start the sound-assignment flow (write settings first,
   * then storage). 4 shares, 6 opens track info, 11 and 12 download with and without autoplay, and
   * 13 cancels a download. 14 and 15 play, 16 pauses, 17 stops, 18 rewinds to zero, and 19 deletes
   * the cached file. Every listed group returns true even when its checks fail.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // An item id of -1 carries no row position, so the superclass handles it.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    switch (groupId) {
      case 1: {
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            applyRingtoneWithPermission(1, itemId);
          } else {
            requestWriteSettingsPermission(1, itemId);
          }
        }
        return true;
      }
      case 2: {
        if (notificationAllowed) {
          if (canWriteSettings()) {
            applyRingtoneWithPermission(2, itemId);
          } else {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        return true;
      }
      case 3: {
        if (alarmAllowed) {
          if (canWriteSettings()) {
            applyRingtoneWithPermission(3, itemId);
          } else {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        return true;
      }
      case 4: {
        if (shareAllowed) {
          Intent sendIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              String subject = describeItem(audioItem);
              if (subject.length() == 0) {
                subject = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        return true;
      }
      case 6: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            pendingItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        return true;
      }
      case 11: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // A fresh request code keeps this PendingIntent from matching an earlier one that
            // differs only in extras, since Android ignores extras when comparing PendingIntents.
            int requestCode = IdGenerator.next();
            Playlist itemPlaylist = playlist;
            String title = audioItem.title;
            // The play intent is wrapped in a PendingIntent so the cache service can start this
            // track once the download finishes. It names the playlist by id and also carries a
            // PendingIntent that asks the playlist manager to load the saved file.
            Intent playIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY", null, Radio141627.this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
            if (itemPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", itemPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX",
                    Radio141627_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", title);
            }
            Intent playlistLoadIntent = Radio141627_PlaylistManager.createLoadIntent(this, "Radio141627_playlist.json");
            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                IdGenerator.next(), playlistLoadIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (pendingIntent != null) {
              // When the cache service is bound, it is called directly; otherwise a DOWNLOAD
              // intent starts it with the same autoplay PendingIntent.
              if (cacheService != null) {
                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(downloadIntent);
              }
              analyticsEventName();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Radio", "Play", "Radio141627");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        return true;
      }
      case 12: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(audioItem.uri);
            } else {
              Intent downloadIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        return true;
      }
      case 13: {
        if (playlist != null) {
          if (cacheService != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
        }
        return true;
      }
      case 14:
      case 15: {
        playTrack(itemId);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio141627");
        return true;
      }
      case 16: {
        if (audioService != null && playlist != null) {
          // Pause and stop apply only when the row is the service's current track in this
          // playlist; otherwise the entry does nothing.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, Radio141627.this, audioService.getClass());
            startService(intent);
          }
        }
        return true;
      }
      case 17: {
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(), null, Radio141627.this, audioService.getClass());
            startService(intent);
          }
        }
        return true;
      }
      case 18: {
        // For the playing row, the service is reset and the cached progress zeroed. For any other
        // row, only the cached progress is zeroed, which needs a bound cache service. The list is
        // redrawn only when something changed.
        boolean resetProgress = false;
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.reset();
            if (cacheService != null) {
              cacheService.setProgress2(playlist.getUri(itemId), 0);
            }
            resetProgress = true;
          } else if (cacheService != null) {
            cacheService.setProgress2(playlist.getUri(itemId), 0);
            resetProgress = true;
          }
          if (resetProgress) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      }
      case 19: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(audioItem.uri);
            } else {
              Intent deleteIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE", null,
                      getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            }
          }
        }
        return true;
      }
      default: {
        return super.onContextItemSelected(item);
      }
    }
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int swatchIndex) {
    // -1 means the swatch has no color: the controls' background is left alone, but the theme is
    // still reapplied with swatchIndex.
    if (backgroundColor != -1) {
      swatchColor = backgroundColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(swatchColor);
      }
    }
    applyToolbarTheme(swatchIndex);
  }

  /**
   * With -1, the text color of the theme's toolbar style is used; any other value is used directly
   * as the color. toolbarColorDark is then tinted through the same style. SRC_IN recolors the
   * play, pause and stop icons while keeping their shapes, and the title and time text take the
   * same color.
   */
  private void applyToolbarTheme(int backgroundColorIndex) {
    int themeId;
    if (backgroundColorIndex == -1) {
      themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
      }
    } else {
      toolbarColor = backgroundColorIndex;
    }
    toolbarColorDark = toolbarColor;
    themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      toolbarColorDark = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, themeId), toolbarColor);
    }
    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(toolbarColor);
    }
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(toolbarColor);
    }
    ImageView stop = (ImageView)findViewById(R.id.stop);
    if (stop != null) {
      stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Builds "title (artist, album, year)" from the parts that are present, adds the URI when it is
   * shareable, and wraps the result in listening_to. For example, title "Jazz" with album "Live"
   * and no artist or year gives "Jazz (Live)". Without a title, the URI alone is used.
   */
  private String describeItem(AudioItem audioItem) {
    String subject = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          title = title + " (";
          if (hasArtist) {
            title = title + artist;
            if (hasAlbum) {
              title = title + ", " + album;
            }
            if (hasYear) {
              title = title + ", " + year;
            }
          } else if (hasAlbum) {
            title = title + album;
            if (hasYear) {
              title = title + ", " + year;
            }
          } else if (hasYear) {
            title = title + year;
          }
          title = title + ")";
        }
        if (audioItem.hasShareableUri()) {
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + audioItem.uri;
        }
        subject = title;
      } else {
        String url = audioItem.uri;
        if (url != null && url.length() > 0) {
          subject = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, subject);
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored; otherwise the tapped row
   * starts playing.
   */
  @Override
  public void onItemClick(int itemPosition) {
    if (itemPosition < 0) {
      return;
    }
    playTrack(itemPosition);
    analyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio141627");
  }

  /**
   * Each entry uses its group id as the action and the row position as its item id, which
   * onContextItemSelected decodes. An invalid position adds nothing, and the ringtone entry also
   * requires telephony.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
    if (playlist != null && playlist.isValidIndex(itemPosition)) {
      AudioItem audioItem = playlist.getItem(itemPosition);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Play gives the playlist to the service and plays from its current index, or 0 without a
   * playlist. Next and previous go through the service when it plays this playlist; otherwise they
   * only move the local playlist's index and redraw. Shuffle toggles between SEQUENTIAL and
   * SHUFFLE. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
   * step.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int viewId = view.getId();
    if (viewId == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, Radio141627.this, audioService.getClass()));
      }

    } else if (viewId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(), null, Radio141627.this, audioService.getClass());
        intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
        startService(intent);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio141627");
      }

    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, Radio141627.this, audioService.getClass()));
      }

    } else if (viewId == R.id.next) {
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, Radio141627.this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

    } else if (viewId == R.id.prev) {
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, Radio141627.this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.indicator_shuffle) {
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = (playlist != null)
              ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case ONE_TRACK: {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
          break;
        }
        case OFF: {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
          break;
        }
        case ALL_TRACKS: {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
          break;
        }
        default: {
          break;
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Request codes 1–3 come from applyRingtoneWithPermission; when the permission is granted, the
   * stored position is applied with the matching type. The pending request is cleared afterwards,
   * whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    permissionRequestCode = -1;
    ringtoneType = -1;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the scroll position and current track on every pause, so they survive the process being
   * killed while in the background.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePosition();
    retainingInstance = false;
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
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Runs off the main thread to reconcile the cache service's records with the files on disk and
   * with what the service plays. For each tracked item, a cached entry without its file is
   * unmarked, and a DOWNLOADED entry becomes cached or NONE. A QUEUED entry downloads when
   * allowed, and a PLAYING or STREAMING entry that is no longer current becomes STOPPED. The
   * current track is set to STREAMING, PLAYING or PAUSED. The result reports whether anything
   * changed.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Read from the background thread. The loops check isCancelled on each step, so onStop's
     * cancel ends the scan early.
     */
    Radio141627 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean result = false;

      if (activity.playlist != null && activity.cacheService != null) {

        boolean online = NetworkUtils.isCacheAvailable();
        boolean useWifi = NetworkUtils.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, items are compared with AudioItem.empty(),
          // and isCurrentItem only matters together with isSamePlaylist.
          AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          for (int i = 0, cnt = activity.playlist.size(); i < cnt && !isCancelled(); ++i) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.uri;
              boolean isCurrentItem = audioItem.isSameAs(currentItem);
              if (activity.cacheService.isTracked(url)) {
                CacheItem item = activity.cacheService.getCacheItem(url);
                if (item.cached) {
                  // Files are checked only when NetworkUtils.isCacheAvailable() is true; otherwise
                  // validFile stays false and the entry is unmarked.
                  boolean validFile = false;
                  if (online && activity.cacheService != null) {
                    String cacheKey = item.fileName;
                    if (cacheKey != null && cacheKey.length() > 0) {
                      validFile = new File(activity.cacheService.getCachePath(cacheKey)).exists();
                    }
                  }
                  if (!validFile) {
                    activity.cacheService.setCached(url, false);
                    result = true;
                  }
                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean validFile = false;
                  if (online && activity.cacheService != null) {
                    String cacheKey = item.fileName;
                    if (cacheKey != null && cacheKey.length() > 0) {
                      validFile = new File(activity.cacheService.getCachePath(cacheKey)).exists();
                    }
                  }
                  if (validFile) {
                    activity.cacheService.setCached(url, true);
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  result = true;
                }
                CacheItem.CacheState itemState = item.state;
                if (useWifi && itemState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.cacheService.download(audioItem.uri);
                  }
                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                  if (!isSamePlaylist || !isCurrentItem) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                    result = true;
                  }
                }
              }
              if (isSamePlaylist && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  result = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }
            }
          }
        } else {
          for (int i = 0, cnt = activity.playlist.size(); i < cnt && !isCancelled(); ++i) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.uri;
              if (activity.cacheService.isTracked(url)) {
                CacheItem item = activity.cacheService.getCacheItem(url);
                if (item.cached) {
                  boolean validFile = false;
                  if (online && activity.cacheService != null) {
                    String cacheKey = item.fileName;
                    if (cacheKey != null && cacheKey.length() > 0) {
                      validFile = new File(activity.cacheService.getCachePath(cacheKey)).exists();
                    }
                  }
                  if (!validFile) {
                    activity.cacheService.setCached(url, false);
                    result = true;
                  }
                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean validFile = false;
                  if (online && activity.cacheService != null) {
                    String cacheKey = item.fileName;
                    if (cacheKey != null && cacheKey.length() > 0) {
                      validFile = new File(activity.cacheService.getCachePath(cacheKey)).exists();
                    }
                  }
                  if (validFile) {
                    activity.cacheService.setCached(url, true);
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  result = true;
                }
              }
            }
          }
        }
      }
      return new Boolean(result);
    }

    @Override
    protected final void onCancelled() {
      // Do nothing
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean hasChanges = (Boolean) result;
      // The list is redrawn only when the task was not cancelled and at least one record changed.
      if (!isCancelled() && hasChanges.booleanValue()) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter originalAdapter = activity.recyclerView.getAdapter();
          if (originalAdapter != null) {
            originalAdapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
