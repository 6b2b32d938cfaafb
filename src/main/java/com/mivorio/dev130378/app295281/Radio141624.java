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

import com.mivorio.dev130378.app295281.AudioService.PlaybackState;
import com.mivorio.dev130378.app295281.CacheItem.CacheState;
import com.mivorio.dev130378.app295281.Playlist.RepeatMode;
import com.mivorio.dev130378.app295281.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 List activity for Radio.
 */
public class Radio141624 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so it is shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached, passing the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Request codes for the three sound targets. Each one is passed to requestPermissions, kept in
     * pendingRequestCode while a dialog or the settings screen is up, and mapped back to a
     * RingtoneManager type in saveWithStoragePermission and onRequestPermissionsResult, so the
     * three values must stay distinct.
     */
    private static final int RINGTONE_READ_WRITE_REQUEST = 1;
    private static final int NOTIFICATION_READ_WRITE_REQUEST = 2;
    private static final int ALARM_READ_WRITE_REQUEST = 3;

    /**
     * Request code for the system write-settings screen opened by requestSettingsPermission;
     * onActivityResult matches on it to resume the pending save. It differs from the three
     * permission codes, so the two callback paths cannot be mistaken for each other.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Stays null until onCreate builds it from resources or a PlaylistManagerReceiver broadcast
     * supplies it, so every user checks for null. onServiceConnected may replace it with the
     * service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistLoader metadataTask;

    /** Pending request code from a permission request. */
    private int pendingRequestCode = -1;
    /** Pending playlist item index from a permission request. */
    private int pendingItemIndex = -1;

    /** Player type to use. */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /** Text color value for the controls panel. */
    private int textColor = 0xdfffffff;

    // Menu items
    private MenuItem refreshItem;

    /** Whether the audio service is bound. */
    private boolean serviceBound = false;
    /**
     * Set just before bindService, so onStart does not issue a second bind while the first
     * connection is still pending. onStop clears it together with serviceBound after unbinding.
     */
    private boolean bindRequested = false;

    /** Context menu options. */
    private boolean ringtoneEnabled = false;
    /**
     * The ringtone, notification and alarm entries start disabled, while share starts enabled.
     * onCreateItemContextMenu adds an entry only when its flag is true, and onContextItemSelected
     * checks the same flag again before acting, so a flag left false both hides that action and
     * ignores it.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu pins the toolbar share action with its icon or removes
     * it from the menu.
     */
    private boolean shareActionEnabled = true;

    /** Local reference to the service connection. */
    private AudioService audioService;
    /** Connection object to receive updates to service status. */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder, and the service is read from its serviceRef.
            // Every later use of audioService checks for null, so a null result only skips the
            // steps below.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so it reflects the service's state as it
            // is; it does nothing unless isPlayingThisPlaylist already holds.
            syncPlaybackUi();

            // A paused track from this playlist makes the elapsed-time view blink, matching the
            // Paused branch of AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the activity's playlist with the service's. When the service holds a
            // non-empty playlist that isSamePlaylist matches, its instance is adopted and bound to
            // the adapter, so the current index and state agree with what is playing. When the
            // service holds no playlist or an empty one, this playlist is handed over. A non-empty
            // but different service playlist is left untouched, so playback started by another
            // screen continues.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        // Each path here that hands a playlist to the service also sets playerType
                        // to 3. Auto-play is switched off so that adopting the playlist does not
                        // start a track.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    // Service doesn't have a playlist - get it to load ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launch intent takes priority over the generic
                // autoPlayPending flag, and both are cleared so the launch request plays only
                // once. For example, AutoPlayTrack=2 plays position 2 and resets autoPlayTrack to
                // -1. When the playlist is still null at this point, setupAdapter runs the same
                // auto-play once the playlist arrives.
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /** Whether the cache service is bound. */
    private boolean cacheBound;
    /** Local reference to the cache service connection. */
    private AudioCacheService cacheService;
    /** Connection object to receive updates to service status. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // Same ServiceBinder handoff as the audio connection, read through serviceRef.
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            // Switches the cache service to the shared "audio_cache.dat" file first and then
            // merges this activity's "Radio141624_cache.dat" into it, in that order.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio141624_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // metadataTask is dropped together with the cache connection.
            metadataTask = null;
        }
    };

    /**
     * Gets a description of the media item, using the format
     * "Some Title (artist, album, year)".
     */

    private String describeItem(final AudioItem item) {
        // The result is built up in title: metadata in parentheses, then a shareable URI. For
        // example, title "Jazz" with artist "A", album "B" and no year gives "Jazz (A, B)". No
        // artist but album "B" and year "Y" gives "Jazz (B, Y)". No metadata at all leaves just
        // "Jazz".
        String description = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses open only when at least one part is present, so a bare title
                // gets no empty "()". Parts are joined with ", " in artist, album, year order, and
                // the first part present takes no leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                // A shareable URI is appended after a single space, for example "Jazz (A, B)"
                // followed by a space and the item's uri.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            }
            else {
                // Use the URL
                String url = item.uri;
                // With no title, the URI alone becomes the description and the metadata is
                // ignored; an empty or null URI leaves the description empty.
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // The description, even when it is empty, is passed through the listening_to format string
        // before being returned.
        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the request code and item index, asks for permission
     * if needed, and performs the ringtone write if permission has
     * already been granted.
     *
     * @param requestCode Request code for the permission request.
     * @param itemIndex Index of the playlist item to store.
     */

    private void saveWithStoragePermission(final int requestCode, final int itemIndex) {
        // Stored before anything else because the rationale dialog and onRequestPermissionsResult
        // run later and read these fields rather than the parameters.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Check whether this app has write external storage permission or not.
        int writeExternalStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true when the user has denied the permission before without
            // blocking further requests. An explanation dialog is then shown first, and the real
            // request is made only from its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Requests with pendingRequestCode, which
                                // onRequestPermissionsResult uses to choose the sound type.
                                ActivityCompat.requestPermissions(Radio141624.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // User clicks cancel - clear pending actions
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            // Any other button value also abandons the pending save.
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dialog was canceled - clear pending actions
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                // Waits for the dialog; the save continues in onRequestPermissionsResult if
                // permission is granted later.
                return;
            }

            // No rationale is needed, so the request is made directly. It finishes in
            // onRequestPermissionsResult, which also clears the pending fields.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Already has the necessary permissions, store the ringtone
        switch (requestCode) {
            case RINGTONE_READ_WRITE_REQUEST:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_READ_WRITE_REQUEST:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_READ_WRITE_REQUEST:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks Radio141624_PlaylistManager to load the saved "Radio141624_playlist.json". The answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver, and the latter triggers refreshPlaylist. Callers pass 86,400,000 ms
     * (24 hours) or 0 as the maximum age.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Load playlist
        final Intent loadIntent = new Intent("com.mivorio.dev130378.app295281.Radio141624.PlaylistManager.action.LOAD", null,
                this, Radio141624_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio141624_playlist.json");
        loadIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * True only when the service is connected, this activity has a playlist, and isSamePlaylist
     * matches the service's playlist. Controls and broadcast handling test it so that playback of
     * another playlist does not change this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Sets the playlist shuffle mode.
     *
     * @param mode     The mode to set.
     * @param message  If non-empty, a message to toast after setting the mode.
     */

    private void setPlaylistMode(final ShuffleMode mode, final String message) {
        // The activity's playlist and the service's may be separate objects, so both are updated;
        // either one may be null and is then skipped.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // Update the copy held by the audio service, if it is running
        final Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        // The mode is stored under "PLAYLIST_MODE" as the enum name in the shared file from
        // getPrefs, written synchronously with commit.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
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
     * Sets the repeat mode.
     *
     * @param mode     The mode to set.
     * @param message  If non-empty, a message to toast after setting the mode.
     */

    private void setRepeatMode(final RepeatMode mode, final String message) {
        // Update the copy held by the audio service, if it is running
        if (audioService != null) {
            // The service is updated through its setter, while the activity's playlist field is
            // set directly. Both are changed so that a playlist later handed to the service
            // carries the same mode.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "REPEAT_MODE" as the enum name, in the same preferences file as the
                // shuffle mode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Dismissing the dialog with back or an outside touch reaches the cancel listener instead, so
     * both listeners must clear the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * From API 23, writing system settings needs a per-app grant checked with
     * Settings.System.canWrite. Older versions grant it at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * The device counts as having a phone unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE; a missing manager is treated as a phone.
     */
    private boolean hasPhoneService() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Asks the user to allow modifying system settings, opening the system
     * settings screen if they agree.
     *
     * @param requestCode Request code for the permission request.
     * @param itemIndex Index of the playlist item to store.
     */

    private void requestSettingsPermission(final int requestCode, final int itemIndex) {
        // Stored so that onActivityResult can resume the save after the settings screen returns.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen where the user can let this package
                                // modify settings, naming the package in the data URI. The result
                                // returns to onActivityResult with WRITE_SETTINGS_REQUEST.
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // User clicks cancel - clear pending actions
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dialog was canceled - clear pending actions
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Displays the specified message in a toast, replacing any previously-
     * displayed message.
     *
     * @param message The message to display.  Ignored if null or empty.
     */

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text and then reused. Later calls only change its text and
            // show it again, so rapid messages replace each other instead of queuing.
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
     * Applies the text and icon colors to the audio controls.
     *
     * @param toolbarColor the newly-computed text color to use, or -1 to use
     * the color from the toolbar theme.
     */

    private void applyToolbarTheme(final int toolbarColor) {
        // -1 is the sentinel for no computed color, and the toolbar theme's text color is used
        // instead. If the theme attribute is unset (resource id 0), textColor keeps its previous
        // value, which starts as the field's initial value.
        if (toolbarColor == -1) {
            // No color - use the toolbar theme's text color
            final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
            }
        } else {
            textColor = toolbarColor;
        }

        // iconColor starts as the text color and is replaced by a tint derived from the toolbar
        // theme and textColor when that theme exists.
        iconColor = textColor;
        final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            // Compute icon color
            iconColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), textColor);
        }

        // SRC_IN keeps each icon's shape and alpha but paints it entirely in textColor. Every
        // lookup is null-checked because the controls come from a ViewStub.
        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }

        final ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts; neither action changes this
     * activity's state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do at this time
            }
            else if ("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. The loaded or expanded playlist is not carried in
     * the intent; it is read from Radio141624_PlaylistManager.getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded from the saved file. The new playlist is adopted, repeat is reset to OFF and
            // the shuffle mode is carried over; then it is synced to the service, bound to the
            // list and saved, and the controls are refreshed. useNew is computed before the
            // playlist field is replaced, so it is tested against the previous playlist.
            if ("com.mivorio.dev130378.app295281.Radio141624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If our playlist is currently different from the one in the service, don't update
                // the one in the service (but do update ours in this activity)
                final boolean useNew = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Both modes are read before playlist is replaced, so getShuffleMode returns the
                // previous playlist's mode. Moving these lines after the assignment would take the
                // mode from the newly loaded list instead.
                RepeatMode savedRepeatMode = RepeatMode.OFF;
                ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist one = Radio141624_PlaylistManager.getCurrentPlaylist();
                if (one != null) {
                    playlist = one;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Runs with playlist already set to the new list. syncServicePlaylist copies
                    // the service's current track and player state into it, when the service plays
                    // the same playlist, before the adapter shows it.
                    syncServicePlaylist(playlist);

                    setupAdapter();

                    // Sets the manager's current playlist back to this instance and asks the
                    // manager to write the file.
                    savePlaylist();

                    // Hands the list to the service whenever useNew is true, regardless of what
                    // syncServicePlaylist decided.
                    if (useNew) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // Resumes the blinking time display when the service is paused on this
                    // playlist.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev130378.app295281.Radio141624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand from the resources
                refreshPlaylist();
            }
            else if ("com.mivorio.dev130378.app295281.Radio141624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded from the resource arrays. This is handled like a load, except the list
                // is not saved here because refreshPlaylist asked the manager to save after
                // expanding. The refresh spinner is stopped even when no playlist was produced.
                final boolean useNew = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode savedRepeatMode = RepeatMode.OFF;
                ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist one = Radio141624_PlaylistManager.getCurrentPlaylist();
                if (one != null) {
                    playlist = one;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);

                    setupAdapter();

                    if (useNew) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev130378.app295281.Radio141624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do at this time
            }
            else if ("com.mivorio.dev130378.app295281.Radio141624.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant because valueOf is applied
                // to it; a missing extra skips the switch. Only an expansion error stops the
                // refresh spinner, since refreshPlaylist is the step that started it.
                String status = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the audio service's state, position, now-playing text and error broadcasts through
     * the filter registered in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another screen's playback cannot alter these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be a PlaybackState constant name, because valueOf is
                // applied to it.
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
                switch (PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and the service's now-playing text, and
                    // resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the position, shows play, and blanks the title unless it
                    // already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Playing goes through syncPlaybackUi, which also schedules progressUpdater
                    // while the service plays.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the shown position and makes it blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list can mark the current
                // item's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Applies the pushed position to the seek bar when one exists and formats it through
            // TimeFormatter for the time view.
            if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            // An empty or missing text shows no_track. A non-empty text is blanked when the
            // service is stopped and the title is not no_track; for example, text "Song" arriving
            // while Stopped with the title "" sets the title to "".
            if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
                return;
            }
            // An error message replaces the title text; a null message leaves the title unchanged.
            if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Obtained in onCreate. onStart and onStop register and unregister every receiver through it,
     * so they receive only this process's local broadcasts.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * Sets the specified playlist item as a ringtone, notification or alarm
     * sound for this device.
     *
     * @param itemIndex The index of the item to store.
     * @param type The audio content type.  Must be RingtoneManager.TYPE_RINGTONE,
     * RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM.
     */

    private void setRingtone(final int itemIndex, final int type) {
        // Checks run in this order: storage mounted, playlist present, valid index, not a live
        // stream, and for TYPE_RINGTONE alone, a phone-capable device. The first failure shows a
        // long toast and stops. "mounted" is the value of Environment.MEDIA_MOUNTED.
        String state = Environment.getExternalStorageState();
        if (!"mounted".equals(state)) {
            // getRingtoneTypeName is called for the toast, so a type outside the three accepted
            // ones throws here before any other check.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            final AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                //  Do not allow setting ringtones if device has no phone
                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The save itself runs in SetRingtoneService with the item, the playlist folder
                // and the sound type; its outcome is broadcast to SetRingtoneReceiver.
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its localized name for toast messages; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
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

    /**
     * View references are looked up lazily. titleView and seekBar are set to null in onStop, and
     * playTrack nulls titleView so that the next syncPlaybackUi rewrites the title.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /** Background color of the controls panel. */
    private int controlsColor;

    /**
     * List-view
     */
    protected RecyclerView recyclerView;
    /**
     * Used by savePlaylistState to read the first fully visible row and by setupAdapter to scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Resolution order is the activity's playlist, then the service, then SEQUENTIAL. For example,
     * with no playlist loaded and no bound service the result is SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode savedShuffleMode = null;
        if (savedShuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            savedShuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return savedShuffleMode;
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences, which is private to this activity class and holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Records the first completely visible row. NO_POSITION, for example with an empty list,
     * becomes 0 so that setupAdapter scrolls to the top. Nothing is saved before layoutManager
     * exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listTop = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listTop == RecyclerView.NO_POSITION) {
                listTop = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listTop);

                    if (playlist != null) {
                        // playlist.playerState must be non-null here, because its name is written.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, and the manager takes the playlist from its static
     * current playlist, so setCurrentPlaylist must run before startService.
     */
    private void savePlaylist() {
        // Save playlist
        final Intent saveIntent = new Intent("com.mivorio.dev130378.app295281.Radio141624.PlaylistManager.action.SAVE", null,
                this, Radio141624_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio141624_playlist.json");
        Radio141624_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's
     * current track selected when the playlists match.
     */

    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            final Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist equals the activity's playlist field (both callers
                // set it to newPlaylist first), the index search is skipped and only the player
                // state is copied. Otherwise, a service playlist that is not the same playlist as
                // newPlaylist is left in place, and the method returns without handing anything
                // over.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Playlist looks equal - but we need to see if the playing item is there
                    int index = svcPlaylist.getCurrentIndex();
                    // The service's index is kept if it still points at the item being played.
                    // Otherwise the playing item is looked up in newPlaylist, first as an item and
                    // then by URI. Example: the service's index is -1 and its current item sits at
                    // position 2 in newPlaylist, so index becomes 2.
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem svcPlayingItem = audioService.getCurrentItem();
                        if (svcPlayingItem != null) {
                            index = newPlaylist.indexOf(svcPlayingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(svcPlayingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves newPlaylist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, so the list
                // shows the service's state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio141624");
    }

    /**
     * Updates the title text.
     *
     * @param title The new title to display.
     */

    private String statusText;
    /**
     * statusText records the last title set, even when the view cannot be found. The receivers
     * compare it with no_track, and onSaveInstanceState saves it so onCreate can restore it.
     */
    private void setTitleText(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Shows the current time position in the text box.
     */

    private TextView currentTimeView;
    /**
     * Toggled by the blinker on each tick; the view is made visible or invisible according to its
     * value, then it flips.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * The Blinker drives this runnable. It touches only currentTimeView, so blinking has no effect
     * until setTimeText has found that view.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void setTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the time view visible so it cannot stay hidden mid-blink; if the time
     * view has not been found, the blinker is not stopped.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets both the seek bar and the time text to zero, looking the seek bar up again if onStop
     * cleared it.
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
     * Polls the service once per run and reposts itself after 1000 ms only while the service
     * reports playing, so the loop ends by itself on pause or stop. A position of -1 shows 0:00.
     * Without a seek bar, the time view schedules the next tick instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000 /* millis */);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000 /* millis */);
                    }
                }
            }
        }
    };

    /** Seek-bar. */
    private SeekBar seekBar;

    /**
     * Shows play and pause buttons to match the state.
     *
     * @param isPlaying Whether or not we are playing.
     */

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only when the service is playing and its playlist is this one;
        // otherwise play is shown, and exactly one of the two is visible after each call. Example:
        // isPlaying true while the service plays another activity's list shows the play button.
        final boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Track index to auto-play when ready. */
    private int autoPlayTrack = -1;
    /** Flag to auto-start playback of the first track when ready. */
    private boolean autoPlayPending;

    /** Flag for whether the playlist can be expanded into individual items. */
    private boolean playlistExpandable;

    /** Icon color value for the controls panel. */
    private int iconColor = 0xdfffffff;

    /** Accent color value. A value of -1 means none has been loaded yet.  */
    int accentColor = -1;

    /** Whether the track info dialog is showing. **/
    boolean showingTrackInfo;
    /** Last URL for which stream info could not be retrieved. */
    volatile String lastBadHtml;
    /** Track information shown in the dialog. */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
        trackInfoShoutcast, trackInfoDescription;
    /** Media item being processed for track info retrieval. */
    AudioItem trackInfoItem;
    /** View for the track info. */
    private View trackInfoView;
    /** Track info dialog scroll position. */
    int trackInfoScrollY;
    /** Current track info task. */
    TrackInfoTask trackInfoTask;

    /** Whether the refresh action is shown. **/
    private boolean needRefresh;
    /**
     * Status indicator for resuming the refresh action progress when the refresh
     * action next becomes available.
     */
    private boolean startProgressWhenReady;

    private boolean retainingInstance;

    @Override
    protected String getActivityTitleForAnalytics() {
        final String title = getString(R.string.Radio141624_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Only the return from the write-settings screen is handled here. The permission is checked
     * again rather than relying on resultCode. If it is granted and a save is pending, the flow
     * continues with the storage permission step, which clears the pending fields itself;
     * otherwise the pending save is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    // Store the pending ringtone
                    saveWithStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if  (id == R.id.play) {
                // Play needs a bound service; without one the button does nothing. The playlist is
                // handed over first so that the intent's TRACK_INDEX refers to it, and a null
                // playlist sends index 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    final int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", playlistIndex);
                    intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio141624");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent as service intents carrying the actions the service
                    // reports, and need a bound service.
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this playlist, it moves to the previous track.
                // Otherwise only the local current index moves and the rows are redrawn; no
                // playback is started.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Same split as previous, with MANUAL passed as the advance reason when only the
                // local index moves.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode; any mode other
                // than SEQUENTIAL switches to SEQUENTIAL.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The button cycles from the playlist's current repeat mode.
                RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;

                // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new
                // mode; for example, ALL_TRACKS becomes OFF with the repeat_is_off message.
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id encodes the action and the item id encodes the playlist position;
     * onContextItemSelected decodes both. Nothing is added for an invalid position. The track info
     * entry uses group 6 and appears only when the item exists.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone-capable device; the notification and alarm
            // entries depend on their flags alone.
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

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the playlist position set in onCreateItemContextMenu; -1 goes straight to
        // the superclass.
        final int index = item.getItemId();
        if  (index != -1) {
            int type = item.getGroupId();
            // The group id selects the action. Groups 1 to 3 save a sound: without the
            // write-settings grant the settings screen is requested first, otherwise the storage
            // permission step runs, and both use pendingRequestCode and pendingItemIndex later. A
            // disabled flag falls through to break and still returns true.
            switch (type) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(RINGTONE_READ_WRITE_REQUEST, index);
                        } else {
                            requestSettingsPermission(RINGTONE_READ_WRITE_REQUEST, index);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(NOTIFICATION_READ_WRITE_REQUEST, index);
                        } else {
                            requestSettingsPermission(NOTIFICATION_READ_WRITE_REQUEST, index);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(ALARM_READ_WRITE_REQUEST, index);
                        } else {
                            requestSettingsPermission(ALARM_READ_WRITE_REQUEST, index);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // Share builds its text with describeItem and falls back to the app name
                        // when that text is empty. The intent is started only when one was built;
                        // a missing item or playlist is toasted instead.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                String title = describeItem(shareItem);

                                if (title.length() == 0) {
                                    String appName = AppResources.getAppName(this, accentColor);
                                    title = getString(R.string.listening_to, appName);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    // Track info stores the item and shows progress dialog 3. onPrepareDialog
                    // starts the retrieval from trackInfoItem, and the result arrives through
                    // showTrackInfo or the error runnables.
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(index);
                        if (trackInfo != null) {
                            trackInfo.type.isLiveStream();
                            trackInfoItem = trackInfo;
                            showDialog(3);
                        }
                    }
                    break;
                case 14:
                // Groups 14 and 15 both play the chosen position and log a play event.
                case 15:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio141624");
                    break;
                case 16:
                    // Groups 16 and 17 pause or stop only when the chosen position is the
                    // service's current item in the same playlist; other positions are ignored.
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (playing) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (playing) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Group 18 resets the item's stored progress to 0. For the playing item the
                    // service is also reset; for any other item the change needs a bound cache
                    // service. Rows are redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean changed = false;
                        if (playing) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            changed = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 11:
                    // Group 11 downloads the item and plays it once cached; only downloadable,
                    // non-live items qualify. The play intent carries the playlist id, the
                    // manager's action prefix, the title, and a second PendingIntent that reloads
                    // the saved playlist.
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            // Play the item once it has been cached
                            final int requestId = IdGenerator.next();
                            Playlist playlistCopy = playlist;
                            String itemTitle = cacheItem.title;
                            final Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY", null, this,
                                    AudioService.class);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                            if (playlistCopy != null) {
                                intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", playlistCopy.id);
                            }
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio141624_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", itemTitle);
                            }
                            final Intent playlistIntent = Radio141624_PlaylistManager.createLoadIntent(this, "Radio141624_playlist.json");
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                            // Each PendingIntent gets a fresh request code from IdGenerator. The
                            // platform reuses PendingIntents that share a request code and an
                            // equal intent, so distinct codes keep requests for different items
                            // apart.
                            PendingIntent onComplete = PendingIntent.getService(this, requestId, intent, 0);
                            if (onComplete != null) {
                                // With the cache service bound, the download starts directly with
                                // the completion PendingIntent; otherwise the DOWNLOAD action
                                // starts the service with the same PendingIntent and AUTOPLAY
                                // true.
                                if (cacheService != null) {
                                    cacheService.startDownload(cacheItem.uri, false /* cacheOnly */,
                                            true /* playWhenCached */, onComplete);
                                } else {
                                    final Intent cacheIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", cacheItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", onComplete);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio141624");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Group 12 downloads without playing, under the same downloadable and non-live
                    // conditions.
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(cacheItem.uri);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Group 13 cancels a download and needs a bound cache service. Group 19
                    // deletes the cached file, either directly or through the DELETE action when
                    // the service is not bound.
                    if (playlist != null && cacheService != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            cacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(cacheItem.uri);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", cacheItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass; every handled group returns true even
                    // when its conditions led to no action.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls, the list, the saved state and the playlist source. Buttons are looked
     * up after the controls stub inflates, and instance state is restored before the playlist load
     * age is chosen, because those later steps read the earlier results.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio141624_activity_title);

        // The controls come from a ViewStub replaced by radio_controls. Passing -1 as the inflated
        // id keeps the inflated layout's own id. The stub is hidden if inflation returns nothing.
        final ViewStub mainStub = (ViewStub) findViewById(R.id.music_controls);
        if (mainStub != null) {
            mainStub.setLayoutResource(R.layout.radio_controls);
            mainStub.setInflatedId(-1);

            final View mainInflated = mainStub.inflate();
            if (mainInflated == null) {
                mainStub.setVisibility(View.GONE);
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

        // recyclerView is used without a null check here and in playTrack, so the layout must
        // contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the accent color
        if (accentColor == -1) {
            // Loaded only once; -1 marks it as not yet loaded.
            accentColor = AppResources.getAccentColor(this);
        }

        boolean loadingTrackInfo = false;
        // Existing state overrides passed values
        if (savedInstanceState != null) {
            // Restores the track info state and the refresh flags written by onSaveInstanceState,
            // whose keys must match these. loadingTrackInfo is true when the dialog was showing or
            // a retrieval was in progress.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            loadingTrackInfo = showingTrackInfo || trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title text is pushed straight into the view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startupIntent = getIntent();
        // Auto-play is read only on a fresh start, not when the activity is recreated from saved
        // state, so rotating does not replay the track. autoPlayPending is cleared in every case.
        if (startupIntent != null && savedInstanceState == null) {
            autoPlayTrack = startupIntent.getIntExtra("AutoPlayTrack", -1);
            startupIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist shows the refresh action and loads the
        // saved file. The max age passed is 24 hours, or 0 when a track info dialog is being
        // restored. A non-expandable playlist is built directly from the four resource arrays and
        // shown at once.
        if (!Radio141624_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio141624_track_types, R.array.Radio141624_track_files);
            if (playlistExpandable) {
                // Show the refresh action
                needRefresh = true;

                final long maxAgeMillisecs = !showingTrackInfo && !loadingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAgeMillisecs);
            }
            else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio141624/radio_playlist_295281_130378_141624";

                final Playlist.PlaylistBuilder tracks = builder.fromResources(this, R.array.Radio141624_track_files,
                        R.array.Radio141624_track_titles, R.array.Radio141624_track_descriptions,
                        R.array.Radio141624_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                // Repeat starts OFF and shuffle follows getShuffleMode, the same settings the
                // receiver applies to loaded playlists.
                tracks.repeatMode = RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                setupAdapter();
            }
        }
        else {
            // The manager is busy, so its broadcast will deliver the playlist. On a fresh start
            // the refresh flags are computed here; on recreation they came from saved state. An
            // expansion in progress starts the spinner, which is deferred until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio141624_track_types, R.array.Radio141624_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio141624_PlaylistManager.isExpanding(this)) {
                // The expand task is running - show progress
                updateRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainer);

        // Keep track of the current rotation
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 applies the toolbar theme's colors now; onToolbarSwatchReady replaces them when the
        // swatch arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 shows retrieval progress. Both are managed
        // dialogs, so onPrepareDialog runs each time one is shown.
        switch (id) {
            case 2: {
                // Inflate the track info view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it. OK
                // and cancel both clear showingTrackInfo, so the dialog is not restored after
                // recreation.
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }
            case 3:
                // Progress dialog while the track info is retrieved
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task, clears trackInfoItem and
                // removes the dialog, so the next showDialog(3) builds a fresh one. Without a
                // running task, nothing is cleared.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When enabled, the share action is pinned to the toolbar with its icon; otherwise it is
        // removed.
        if (shareActionEnabled) {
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
        // refreshItem is kept only while the refresh action exists. A spinner requested through
        // startProgressWhenReady before the menu was built starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Reloads the content ad into the same container after the superclass's delayed-load handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. The scroll
     * position comes from listIndex in this activity's preferences, written by savePlaylistState.
     */
    private void setupAdapter() {
        if  (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            final int rowResId = R.layout.audio_list_row_radio141624;
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, rowResId));
        }
        else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        // Launch auto-play runs here when the playlist arrives after the service has connected. It
        // plays only if the service is stopped, or paused on a different playlist, so a paused
        // track of this same playlist is not restarted. Example: service paused on this list with
        // autoPlayTrack 3 plays nothing, but the flag is still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && playlistChanged)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && playlistChanged)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The current index is set first so the service receives the playlist with the right
     * selection. The item comes from the adapter at the same position, so the adapter must hold
     * this playlist. Without a bound service, only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", position);
            startService(intent);
            // Force title reset
            titleView = null;

            // Bind to the service
            if (!serviceBound) {
                // If not yet bound, the play intent itself is used for binding, and
                // onServiceConnected then syncs the controls. Otherwise the controls are synced
                // now, and the null titleView makes syncPlaybackUi rewrite the title.
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncPlaybackUi();
            }
        }
    }

    /**
     Shows the track info dialog for a stream.
     */

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clear before updating the UI so a subsequent call can start
        trackInfoTask = null;
        // Clearing trackInfoTask and trackInfoItem first lets a new request begin while the dialog
        // is still being built. The dialog work is posted to the handler because this method can
        // be called from a task's callback.
        trackInfoItem = null;

        // Can only call showDialog() from the main thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String trackInfoText = "";
                    // StreamInfo.empty() is compared by reference, so only that exact instance
                    // counts as no info. The description follows the title after a blank line, the
                    // status line reads online for a non-zero status, and listeners, peak, max and
                    // bitrate each get a line of their own.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = info.getDescription().length() > 0 ?
                                item.title + lineSep + lineSep + info.getDescription() :
                                item.title;

                        trackInfoText = getString(
                                info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                        trackInfoText += lineSep + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        trackInfoText += lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoText += lineSep + getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoText += lineSep + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Stream info has no artist, album or year, so those sections are blanked and
                    // onPrepareDialog hides them.
                    trackInfoShoutcast = trackInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Clear the scroll position
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether this URI matches the last URL that
                    // failed.
                    Analytics.logEvent("Radio", "Show Track Info",
                            isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml, the last URL whose stream info could not
     * be retrieved.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty file name, and that file existing at the
     * cache service's path. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Seeds the manager's current playlist with an empty builder result that carries the name,
     * modes and owner. It then asks the manager to expand from the four resource arrays and save
     * the result. Completion arrives as PLAYLIST_EXPANDED or an ERROR broadcast, both of which
     * stop the spinner started at the end.
     */
    private void refreshPlaylist() {
        final Intent expandIntent = new Intent("com.mivorio.dev130378.app295281.Radio141624.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio141624_PlaylistManager.class);

        // Pass expander params
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio141624/radio_playlist_295281_130378_141624";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio141624_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio141624_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio141624_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio141624_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio141624_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio141624_playlist.json");
        expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track info task, then clears the track info item and the service
        // reference before the superclass call.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts as true; any case that leaves it false passes the item to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // Answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Saves the scroll position before starting the expansion.
                savePlaylistState();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio141624");
                Analytics.logEvent("Radio", "Refresh", null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices apply only when there is a playlist; without one, the superclass
                // gets the item.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                // Shuffle choices change the mode but leave handled false, so the superclass also
                // receives these items.
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.share:
                // With a track in the service, the text is listening_to around the now-playing
                // text (unless it is no_track), followed by the item's URI when shareable.
                // Otherwise the current playlist item is described. An empty result falls back to
                // the app name. Example: now-playing text "News" with no shareable URI gives
                // listening_to("News").
                String title = "";
                // Get details from the audio service if playing
                if (audioService != null && audioService.hasTrack()) {
                    final String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackName);
                    }

                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        title = title.length() > 0 ? title + " " : title;
                        title += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Get details from the current playlist item
                    title = describeItem(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    String appName = AppResources.getAppName(this, accentColor);
                    title = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }
        return true;
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Remember the scroll position and playback state
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields. Each section's heading, line and text are
        // shown only when its value is non-empty, and a missing title shows track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo) {
                // Set the relevant values
                if (trackInfoView != null) {

                    final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        final String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    // Show/hide the sections where there is/is not text
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Set the artist text
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    // Set the album text
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    // Set the year text
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    // Set the shoutcast text
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(
                                    trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    // Set the description text
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(
                                    trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the scroll position
                            final ScrollView scrollView2 = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll restore is posted so it runs after the text has been laid
                            // out.
                            if (scrollView2 != null) {
                                scrollView2.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView2.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else {
            // Dialog 3 starts the retrieval each time it is shown, chosen by the kind of item:
            // live streams use StreamInfoTask, assets use MetadataTask and other items use
            // RemoteInfoTask. The task is stored in trackInfoTask so the cancel listener and
            // onDestroy can stop it.
            if (id == 3) {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // For a live stream whose URL already failed once, the basic info is shown at
                    // once instead of contacting the stream again.
                    if (item.type.isLiveStream()) {
                        // Retrieve track info for stream
                        if (!isNewTrackInfo(item.uri)) {
                            // Info for this URL failed before - show the basic info
                            showTrackInfo(item, StreamInfo.empty());
                        } else {
                            trackInfoItem = item;

                            StreamInfoTask.PlayerListener listener = new Radio141624_TrackInfoPlayerListener(this, item);

                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;

                            // Start the metadata task
                            streamTask.execute(new String[]{item.uri});
                        }
                    } else {
                        trackInfoItem = item;
                        MetadataCallback listener = new Radio141624_TrackInfoMetadataCallback(this, item);

                        if (item.isAsset()) {
                            // Retrieve track info for a bundled file
                            MetadataTask tiTask = new MetadataTask(listener);
                            trackInfoTask = tiTask;

                            try {
                                // Asset paths are relative to the playlist folder; for example,
                                // folder "radio" and uri "a.mp3" open "radio/a.mp3". A null or
                                // empty folder uses the uri unchanged.
                                String assetPath = item.uri;
                                // Handle base path of playlist
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                tiTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the track info fields are
                                // cleared and the error runnable is posted to the main thread.
                                e.printStackTrace();
                                // Clear before updating the UI so a subsequent call can start
                                trackInfoTask = null;
                                trackInfoItem = null;

                                // Can only call removeDialog() from the main thread
                                if (handler != null) {
                                    handler.post(new Radio141624_TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            // Retrieve track info for a remote file
                            RemoteInfoTask taskInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = taskInfoTask;
                            taskInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Can only call removeDialog() from the main thread
                    if (handler != null) {
                        // With no item there is nothing to fetch; a toast runnable is posted and
                        // the error is logged.
                        handler.post(new Radio141624_TrackInfoToastRunnable(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // One permission is requested, so only the first result is checked, and the item index
        // comes from the pendingItemIndex stored before the request. The pending fields are
        // cleared afterwards whatever the outcome, including for codes passed to the superclass.
        switch (requestCode) {
            case RINGTONE_READ_WRITE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Store the ringtone now because permission has been granted
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_READ_WRITE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Store the notification sound now because permission has been granted
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_READ_WRITE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Store the alarm sound now because permission has been granted
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // We may need to reload the playlist if it has been saved
        if (playlistExpandable) {
            // Only expandable playlists are refreshed: an EXPANDED status runs the expansion
            // again, and SAVED reloads the file with a 24-hour maximum age.
            AdHelper.refresh();
            final PlaylistStatus playlistStatus = Radio141624_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // retainingInstance is set true here and reset in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the track info fields under the keys onCreate reads. The scroll position is
        // captured from the dialog only while it is showing; otherwise the key is absent and
        // onCreate defaults it to 0.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            // Record the scroll position
            if (trackInfoView != null) {
                final View scrollView2 = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView2 != null) {
                    trackInfoScrollY = scrollView2.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh flags and title text let onCreate restore the spinner, the refresh action
        // and the title after recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type preference on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start; bindRequested prevents a second bind while the first is pending.
        // The binding intent carries the START action and the player type.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered once per start. onStop unregisters them and sets the fields to
        // null, so these null checks let the next onStart register them again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app295281.Radio141624.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.Radio141624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.Radio141624.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.Radio141624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.Radio141624.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Uses whatever service reference is held; on a first start audioService is still null,
        // and the sync happens in onServiceConnected instead.
        syncPlaybackUi();
    }

    /**
     * Acts only for this playlist. The title is rewritten only when titleView is null, after
     * onStop or playTrack cleared it, so a title set by a broadcast is otherwise kept. While the
     * service plays, progressUpdater is scheduled one second out.
     */
    private void syncPlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                boolean hasTrack = audioService.hasTrack();
                if (hasTrack) {
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000 /* millis */);
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean enableToolBar = true;
        return enableToolBar;
    }

    /**
     * Saves an expandable playlist only when the manager is not already saving or expanding, then
     * cancels the cache sync, unbinds, unregisters the receivers and stops the spinner. Nulling
     * titleView and seekBar forces fresh lookups and a title rewrite on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Radio141624_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel any running cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Force widget refresh next start
        titleView = null;
        seekBar = null;

        // Stop the action progress animation
        stopRefreshProgress();
    }

    /**
     * Shows the spinner by expanding the refresh action view when the menu item exists. Otherwise
     * it records the request in startProgressWhenReady, which onCreateOptionsMenu consumes and
     * onSaveInstanceState preserves.
     */
    private void updateRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and drops any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /** Task for synchronizing the cache status of the playlist items. */
    private CacheSyncTask cacheSyncTask;
    /**
     * Reconciles each playlist item's cache entry with the files on disk and with playback, off
     * the main thread. activity must be assigned before execute, since doInBackground reads it
     * directly. The returned flag says whether any entry changed and decides the redraw in
     * onPostExecute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio141624 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean synchronizedItems = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                final boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                final boolean resumeDownloads = NetworkUtils.isDownloadAllowed();
                // With a service, items are also matched against playback; playingItem is
                // AudioItem.empty() when another playlist is playing.
                if (activity.audioService != null) {
                    final boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem playingItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            boolean itemIsPlaying = item.isSameAs(playingItem);
                            // Sync the item with the file cache
                            if (activity.cacheService.isTracked(cacheKey)) {
                                CacheItem cacheEntry = activity.cacheService.getCacheItem(cacheKey);
                                // A cached entry whose file is missing, or whose cache is
                                // unavailable, is unflagged. A DOWNLOADED entry not yet flagged
                                // becomes cached if its file exists and otherwise returns to NONE.
                                // Example: an entry marked cached whose file was deleted gets
                                // setCached(false) and counts as a change.
                                if (cacheEntry.cached) {
                                    if (!(cacheAvailable && activity.isCachedFilePresent(cacheEntry.fileName))) {
                                        activity.cacheService.setCached(cacheKey, false);
                                        synchronizedItems = true;
                                    }
                                }
                                else if (cacheEntry.state == CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheEntry.fileName)) {
                                        activity.cacheService.setCached(cacheKey, true);
                                    } else {
                                        activity.cacheService.setStatus(cacheKey, CacheState.NONE);
                                    }
                                    synchronizedItems = true;
                                }

                                // Uses the state read before the updates above. A QUEUED download
                                // restarts when downloads are allowed and the item qualifies. A
                                // PLAYING or STREAMING state left on an item that is not the one
                                // playing from this list becomes STOPPED.
                                CacheState state = cacheEntry.state;
                                if (resumeDownloads && state == CacheState.QUEUED) {
                                    // Restart a queued download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!playingThisList || !itemIsPlaying)) {
                                    activity.cacheService.setStatus(cacheKey, CacheState.STOPPED);
                                    synchronizedItems = true;
                                }
                            }

                            // Sync the item with the service playing status
                            if (playingThisList && itemIsPlaying) {
                                // The item playing from this playlist gets STREAMING or PLAYING
                                // while playing, PAUSED when paused, and is left alone otherwise.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(cacheKey, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(cacheKey, CacheState.PLAYING);
                                    }
                                    synchronizedItems = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(cacheKey, CacheState.PAUSED);
                                    synchronizedItems = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file reconciliation runs. The continue
                    // statements skip items that need no change, so synchronizedItems is set only
                    // for real updates.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            // Sync the item with the file cache
                            if (activity.cacheService.isTracked(cacheKey)) {
                                CacheItem entry = activity.cacheService.getCacheItem(cacheKey);
                                if (entry.cached) {
                                    if (cacheAvailable && activity.isCachedFilePresent(entry.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(cacheKey, false);
                                } else {
                                    if (entry.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFilePresent(entry.fileName)) {
                                        activity.cacheService.setCached(cacheKey, true);
                                    } else {
                                        activity.cacheService.setStatus(cacheKey, CacheState.NONE);
                                    }
                                }
                                synchronizedItems = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService svc = activity.cacheService;
            }
            return synchronizedItems;
        }

        @Override
        protected void onPostExecute(final Boolean synchronizedItems) {
            // Rows are redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && synchronizedItems && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * A background of -1 means the swatch has none, and the controls keep their current color. The
     * text color is passed on even when it is -1, which makes applyToolbarTheme fall back to the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        // Use the swatch background color for the audio controls
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout lower = (LinearLayout) findViewById(R.id.music_controls);
            if (lower != null) {
                lower.setBackgroundColor(controlsColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * Returns "radio_event": "Radio" lower-cased plus the suffix.
     */
    private static String getEventName() {
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as the layout; onCreate finds the controls stub, the recycler and the ad
     * container in it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
