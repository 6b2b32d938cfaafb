/*
 * Drives a radio playlist screen: it lists the playlist in a RecyclerView, binds to AudioService
 * to play, pause, stop and step through tracks, and mirrors the service's state in a play bar
 * through local broadcasts. The playlist is either built from resource arrays or loaded, expanded
 * and saved in the background by Radio56023_PlaylistManager, whose broadcasts replace the playlist
 * both here and in the service. onStart binds the service and registers the receivers, and onStop
 * saves, unbinds and unregisters them. Most UI updates are skipped unless the service holds this
 * same playlist. Context menu actions set tones once storage and system-settings permissions are
 * granted, share tracks, manage the download cache and open a track info dialog that background
 * metadata tasks fill.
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
 * The activity implements the adapter's item-click and context-menu callbacks itself, so taps and
 * long-presses on list rows come back to playTrack and onContextItemSelected here.
 */
public class Radio56023 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Starts at -1 and is filled once in onCreate. It is later passed to AppResources.getAppName
	 * to build the fallback share text.
	 */
	int appTitleRes = -1;
	private static boolean enabled = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Holds the tone action waiting on a permission answer (1 ringtone, 2 notification, 3 alarm),
	 * or -1 when nothing is waiting. The same value is used as the runtime permission request
	 * code.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index of the track the waiting tone action applies to, or -1 when there is none. It
	 * is always reset together with pendingRequestCode.
	 */
	private int pendingItemIndex = -1;
	private PlayerType playerPreference = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and then reused, so a new message replaces the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int defaultThemeColor = -536870913;
	private int toolbarThemeColor = -536870913;
	private int toolbarSwatchColor;
	/**
	 * True only between onServiceConnected and onStop or a disconnect. serviceStarted keeps
	 * onStart from binding a second time while a bind is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * These three tone flags and the two share flags decide which context menu entries are built
	 * and whether a selected entry is acted on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private PlaylistLoader cacheStatusTask;
	private CacheSyncTask cacheSyncTask;
	private boolean cacheServiceBound;
	/**
	 * True while the track info dialog should be visible. It is saved across recreation and
	 * cleared by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * Content view of the track info dialog. onPrepareDialog keeps it to fill it in, and
	 * onSaveInstanceState keeps it to read its scroll offset.
	 */
	private View trackInfoView;

	// Track info to build track info dialog
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's scroll view. It is saved on recreation and reapplied once
	 * the dialog has laid out.
	 */
	int trackInfoScrollY;

	// Tracks whether track info needs to be retrieved
	AudioItem pendingItem;
	/**
	 * Background metadata task still running for pendingItem. It is cancelled when the progress
	 * dialog is cancelled and cleared when showTrackInfo runs.
	 */
	TrackInfoTask pendingTask;

	// Tracks whether the last 7.html did not provide program info
	volatile String lastBadHtml;

	// Tracks whether the activity is being retained
	private boolean retainedInstance;

	// Track whether the task should play the first track if it is not currently playing
	private boolean playFirstPending;
	/**
	 * The activity's own copy of the playlist. It may be swapped for the service's instance when
	 * both describe the same playlist, which is why comparisons go through isSamePlaylist.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean playlistExpandable;
	/**
	 * Set when the refresh action view should be expanded but the menu item does not exist yet.
	 * onCreateOptionsMenu applies it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu entry is kept; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String statusText;
	private boolean trackInfoBlinkOn = false;
	/**
	 * Each run flips the elapsed-time label between visible and invisible, so the time blinks
	 * while paused. Code that stops the blinker sets the label back to visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (trackInfoBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				trackInfoBlinkOn = !trackInfoBlinkOn;
			}
		}
	});

	/**
	 * Builds the share text for one item: the title, then whichever of artist, album and year are
	 * set, in parentheses, then the URI when the item is remote. An untitled item falls back to
	 * its URI. The result always goes through the listening_to format, even for a null item.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {

		// Build results text
		String result = "";
		if (audioItem != null) {

			// Build song description
			String title = audioItem.title;
			if (title != null && title.length() > 0) {

				// Build author name
				String trackArtist = audioItem.artist;
				String trackAlbum = audioItem.album;
				String trackYear = audioItem.year;
				boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean hasYear = (trackYear != null && trackYear.length() > 0);
				// Commas go only between the parts that are present, so a missing artist never
				// leaves a leading comma. For title Song, no artist, album B and year 1999, the
				// title becomes Song (B, 1999).
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += trackArtist;
						if (hasAlbum) {
							title += ", " + trackAlbum;
						}
						if (hasYear) {
							title += ", " + trackYear;
						}
					} else if (hasAlbum) {
						title += trackAlbum;
						if (hasYear) {
							title += ", " + trackYear;
						}
					} else if (hasYear) {
						title += trackYear;
					}
					title += ")";
				}
				if (audioItem.isRemote()) {

					// Link specified, add it
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				result = title;

			} else {

				// Use track filename
				String filename = audioItem.uri;
				if (filename != null && filename.length() > 0) {
					result = audioItem.uri;
				}
			}
		}

		// Build listening text
		result = getString(R.string.listening_to, result);
		return result;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors AudioService broadcasts in the play bar. It is registered in onStart and
	 * unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Only handle broadcasts while this playlist is active in the service
			String action;
			action = intent.getAction();
			// The service can hold another playlist, and state for that playlist must not change
			// this play bar.
			if (!isPlaylistActive()) {
				return;
			}

			// Get broadcast state
			if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {

				// Adjust UI to reflect new state
				String state = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, because Enum.valueOf throws
				// on a null or unknown name.
				switch (AudioService.PlaybackState.valueOf(state)) {

					// Preparing resets the bar for a new track: the title comes from the service,
					// the pause button shows, blinking stops with the time visible, and progress
					// and time go back to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControlVisibility(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updateControlVisibility(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused leaves the position as it is and starts the blinker so the elapsed
					// time flashes.
					case Paused:
						updateControlVisibility(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					case Stopped:
						// onStop drops the seek bar reference, so it is looked up again before the
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updateControlVisibility(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Clears the title after a stop unless it already shows the no-track
						// message, in which case that message stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// Update playlist status
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {

				// Update seekbar position
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}

			} else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// Update track name
				String text = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track message. While the service is stopped, any
				// other text is blanked unless the title already shows that message, matching the
				// Stopped case above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);

			} else if ("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {

				// Show error message
				String text = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
				// An error without a message leaves the current title in place.
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Applies results from Radio56023_PlaylistManager. A loaded or expanded playlist replaces the
	 * current one, a missing saved playlist starts an expansion, and an expansion error ends the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app295281.Radio56023.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Playlist loaded.  Update the UI
				boolean playlistReplaced = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat always restarts as OFF. Shuffle keeps what getShuffleMode returns, and at
				// this point that still reads the old playlist.
				Playlist.RepeatMode nextLaunchRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode nextLaunchShuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio56023_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = nextLaunchRepeatMode;
					playlist.shuffleMode = nextLaunchShuffleMode;
					// Hands the new playlist to the service, carrying over the service's current
					// track index and player state when the service holds an equivalent playlist.
					applyServicePlaylist(playlist);
					refreshList();

					// Save playlist
					savePlaylist();

					// If the service used the previous playlist, give it the new one
					if (playlistReplaced) {
						audioService.setPlaylist(playlist);
						// Player type 3 is the value this class sends with every play request and
						// sets on every playlist hand-over.
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// After a reload, a paused playlist gets its blinking time back.
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}

			} else if ("com.mivorio.dev130378.app295281.Radio56023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Playlist not loaded.  Start expansion
				refreshPlaylist();

			} else if ("com.mivorio.dev130378.app295281.Radio56023.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Playlist expanded.  Update the list
				boolean playlistReplaced = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode nextLaunchRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode nextLaunchShuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio56023_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = nextLaunchRepeatMode;
					playlist.shuffleMode = nextLaunchShuffleMode;
					applyServicePlaylist(playlist);

					// Refresh the list
					refreshList();

					// If the service used the previous playlist, give it the new one
					if (playlistReplaced) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Collapses the refresh action view that refreshPlaylist expanded, ending the
				// progress indicator once expansion has finished.
				startRefreshAnimation();

			} else if ("com.mivorio.dev130378.app295281.Radio56023.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				// Playlist saved.  Nothing to do

			} else if ("com.mivorio.dev130378.app295281.Radio56023.PlaylistManager.broadcast.ERROR".equals(action)) {

				// Determine the correct UI to display for the error
				String statusString = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must name a PlaylistStatus constant or valueOf throws. Load
					// and save errors are ignored, while an expansion error still ends the refresh
					// progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {

						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							startRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Runs a tone action once external storage write permission is held. Without the permission,
	 * it asks for it either directly or after a rationale dialog, and onRequestPermissionsResult
	 * finishes the action using the same code. With the permission, the action runs at once. Every
	 * path that ends the request clears the pending fields.
	 */
	private void setRingtoneWithPermission(int pendingRequestCode, int pendingItemIndex) {

		// Remember the pending request
		this.pendingRequestCode = pendingRequestCode;
		this.pendingItemIndex = pendingItemIndex;

		// Check if we have permission
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				String msg = getString(R.string.file_save_permission_request);
				// One listener serves both buttons: OK requests the permission under the pending
				// code, and Cancel drops the pending action.
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Handle user response
						switch (which) {

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio56023.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Radio56023.this.pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Radio56023.this.pendingRequestCode = -1;
								Radio56023.this.pendingItemIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						Radio56023.this.pendingRequestCode = -1;
						Radio56023.this.pendingItemIndex = -1;
					}
				};
				showConfirmDialog(msg, positiveListener, cancelListener);

			} else {

				// No explanation needed, just request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingRequestCode);

				// The requestPermissions callback will handle the rest.
			}
		} else {

			// Do the requested action
			switch (pendingRequestCode) {

				// Maps the request code to a tone type: 1 ringtone, 2 notification, 3 alarm. Any
				// other code does nothing.
				case 1:
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingItemIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// The request code is the tone action that was passed to requestPermissions, so a grant
		// runs that action for the stored item. A denial or empty result only clears the pending
		// state, and unknown codes go to the base class.
		switch (requestCode) {

			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every request code, including codes handled by the base class.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Gives the base class the parent activity class names, read from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio56023_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled() {

		// Track whether to enable the toolbar
		return true;
	}

	@Override
	protected boolean isDetailActivity() {

		// Track whether this is a detail activity
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Picks the foreground color for the play bar and applies it to the play, pause and stop icons
	 * and to both text views. A themeColor of -1 means use the toolbar theme's text color; if the
	 * theme attribute is missing, the previous value stays. toolbarThemeColor is then set to the
	 * theme's tint, with the default as fallback, and the views here receive defaultThemeColor.
	 */
	private void applyToolbarColor(int themeColor) {

		// Use specified color if set, else use the toolbar theme's color
		if (themeColor == -1) {
			int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				defaultThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarThemeRes));
			}
		} else {
			defaultThemeColor = themeColor;
		}

		// Save toolbar color
		toolbarThemeColor = defaultThemeColor;

		// Retrieve explicit toolbar theme color
		int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {

			// Use explicit toolbar theme color unless it is empty
			toolbarThemeColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, toolbarThemeRes), defaultThemeColor);
		}
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(defaultThemeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(defaultThemeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(defaultThemeColor);
		}
		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(defaultThemeColor);
		}
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(defaultThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A swatchColor of -1 means there is no swatch, so the play bar background is left alone. The
	 * toolbar color is applied in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout playbarLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playbarLayout != null) {
				playbarLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColor(toolbarColor);
	}

	/**
	 * Builds the menu according to shareMenuEnabled and needRefreshAction. The refresh item
	 * reference is kept only when the refresh entry stays, so the progress helpers can act on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Applies a progress start that was requested before the menu existed;
			// stopRefreshAnimation now finds the item and expands it.
			if (startProgressWhenReady) {
				stopRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Passes the inflater to the base class overload, whose result is returned.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Prepare the menu for display
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for items handled fully here. Items marked not handled, including the shuffle
	 * entries after their mode is set, fall through to the base class, and its result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		boolean handled = true;
		switch (item.getItemId()) {

			case R.id.refresh: {
				// Saves the list position and current track before the playlist is rebuilt in the
				// background.
				savePlaybackState();
				refreshPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio56023");
				Analytics.logEvent("Radio", "Refresh", null);
			}
			break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				// Repeat changes need a playlist; without one, the selection goes to the base
				// class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.share: {
				// Share text comes from the service's now-playing text plus the link for a remote
				// item. Failing that, it comes from the playlist's current item, and failing that,
				// it is a generic line with the app name.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {

					// Build song name
					String trackTitle = audioService.getNowPlayingText();
					// The no-track placeholder is not shared; only a real title is wrapped in the
					// listening_to format.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {

						// Build list item text
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.isRemote()) {

						// Add link
						if (text.length() > 0) {
							text += " ";
						}
						text += nowPlayingItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {

					// Get now playing text
					AudioItem currentItem = playlist.getCurrentItem();
					text = buildNowPlayingText(currentItem);
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppResources.getAppName(this, appTitleRes));
				}

				// Build and send the share intent
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					// The stop request is sent as an intent to the service's own class.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Sets the shuffle mode on both the activity's playlist and the service's playlist, which may
	 * be separate objects. It then stores the mode name under PLAYLIST_MODE in the player
	 * preferences file and shows a non-empty toastText.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {

		// Set playlist mode
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist svcPlaylist;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		} else {
			svcPlaylist = null;
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
		}

		// Save preferred playlist mode for next launch
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the mode is stored before this method returns.
				prefsEditor.commit();
			}
		}

		// Show toast if specified
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Follows the same pattern as setPlaylistMode, but for repeat: the service is updated through
	 * its own setRepeatMode, and the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

		// Update audio service
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Save preferred repeat mode for next launch
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		// Show toast if specified
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Builds an OK/Cancel alert in which both buttons share one listener that tells them apart by
	 * its which argument. Backing out of the dialog calls cancelListener instead.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * Null and empty messages are ignored.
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
	 * Shows pause while playing and play otherwise. It counts as playing only when the service
	 * holds this screen's playlist. The buttons are looked up lazily because the play bar is
	 * inflated from a stub.
	 */
	private void updateControlVisibility(boolean isPlaying) {
		isPlaying = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Routes play-bar clicks. Play, pause and stop become intents to the service. Previous and
	 * next go to the service when it holds this playlist and otherwise only move the local cursor.
	 * The two indicators toggle shuffle and cycle repeat, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {

					// Start playing the current track
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);

					// Report analytics event
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio56023");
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
				// isPlaylistActive also guarantees that audioService is non-null, which the intent
				// below depends on.
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					// Only the highlighted row changes here; nothing plays until play is pressed.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
				// cycle starts from OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {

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
	 * Sets up the views, restores the saved dialog and status state, then gets the playlist. An
	 * expandable playlist is loaded through the manager unless a load or expansion is already
	 * running; a fixed one is built directly from resource arrays. Binding the service and
	 * registering receivers are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Set content view
		super.onCreate(savedInstanceState);

		// Get the broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the Toolbar title
		setToolbarTitle(R.string.Radio56023_activity_title);

		// Inflate the playbar
		ViewStub playbarStub = (ViewStub) findViewById(R.id.music_controls);
		if (playbarStub != null) {
			// The play bar layout is chosen at runtime. NO_ID keeps the inflated root from taking
			// the stub's id, and the stub is hidden when inflation returns nothing.
			playbarStub.setLayoutResource(R.layout.radio_controls);
			playbarStub.setInflatedId(View.NO_ID);
			View v = playbarStub.inflate();
			if (v == null) {
				playbarStub.setVisibility(View.GONE);
			}
		}

		// Get playbar buttons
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

		// Configure list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Load app title
		if (appTitleRes == -1) {
			appTitleRes = AppResources.getAccentColor(this);
		}

		// Load state
		boolean pendingTrackInfo = false;
		// The keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {

			// Retrieve track info dialog state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a track info lookup was in progress when the activity was
			// recreated.
			pendingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Retrieve status
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get autoplay flag
		Intent intent = getIntent();
		// Autoplay is read only on a fresh start, so recreation, for example after rotation, does
		// not play the track again.
		if (intent != null && savedInstanceState == null) {

			// Check flag
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			// Determine whether we are handling a notification
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);

		}
		// Cleared on every creation; refreshList and onServiceConnected play the first track only
		// while this is true.
		playFirstPending = false;

		// Try to get the playlist
		if (!Radio56023_PlaylistManager.isLoadingOrExpanding(this)) {

			// Check whether playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio56023_track_types, R.array.Radio56023_track_files);
			if (playlistExpandable) {

				// Flag expandable playlist
				needRefreshAction = true;

				// Load the playlist, which will be expanded if required
				long maxAgeMillis = !pendingTrackInfo && !showingTrackInfo ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			} else {

				// Build playlist and refresh the list
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio56023/radio_playlist_295281_130378_56023";
				builder = builder.fromResources(this, R.array.Radio56023_track_files, R.array.Radio56023_track_titles, R.array.Radio56023_track_descriptions, R.array.Radio56023_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {

			// Flag expandable playlist
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio56023_track_types, R.array.Radio56023_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Show refresh animation while expanding playlist
			if (Radio56023_PlaylistManager.isExpanding(this)) {
				stopRefreshAnimation();
			}
		}

		// Setup volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Create ad view
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		// Track the initial rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}

		applyToolbarColor(-1);
	}

	private int autoPlayTrack = -1;
	private int initialRotation = -1;
	/**
	 * Activity fields are initialized on the main thread, so runnables posted to this handler can
	 * touch views.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * The ad is loaded into the same content ad layout again when the base class triggers a
	 * delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	protected void onUserLeaveHint() {

		// Called when the user hits HOME or RECENTS
	}

	/**
	 * Marks that a configuration change is retaining this instance; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Flag that we are retaining instance
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the track info dialog contents, its scroll offset while it shows, and the status and
	 * refresh flags, under the keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Save state
		super.onSaveInstanceState(outState);

		// Save track info dialog state
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// no offset is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		// Save status
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Load state
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Once bound, the cache service is handed the shared cache file name through switchFile and
	 * then this screen's cache file through mergeCacheFile, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeCacheFile("Radio56023_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheStatusTask = null;
		}
	};

	/**
	 * When the playback service binds, the UI catches up and the service and activity settle on
	 * one playlist object. The service's copy is adopted when it is the same playlist, and ours is
	 * handed over when the service has none or an empty one. A pending autoplay index is then
	 * played, taking priority over playing the first track.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused service gets the blinking time that a Paused broadcast would otherwise have
			// started.
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Check playlist
			if (playlist != null && audioService != null) {
				Playlist activePlaylist = audioService.getPlaylist();
				if (activePlaylist != null && activePlaylist.size() != 0) {
					// A non-empty service playlist that is a different playlist is left untouched,
					// so playback started elsewhere keeps going.
					if (playlist.isSamePlaylist(activePlaylist)) {

						// Use active playlist
						playlist = activePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// The adapter must point at the adopted object too, or rows would show
						// stale state.
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(activePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Check flag to start service playing
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
					return;
				}
				if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			serviceBound = false;
		}
	};

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing expireMillis as
	 * the maximum age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long expireMillis) {
		Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio56023.PlaylistManager.action.LOAD", null, this, Radio56023_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio56023_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMillis);
		startService(intent);
	}

	/**
	 * Off the main thread, brings the cache service's record of each playlist item in line with
	 * the files on disk and the playback state. It reports whether anything changed so the list
	 * can be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio56023 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean result = false;
			// Needs both a playlist and a bound cache service; otherwise it returns false.
			if (playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = NetworkUtils.isCacheAvailable();
				boolean autoCache = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					// The service's current item is compared only when the service holds this
					// playlist; otherwise each item is compared with AudioItem.empty().
					boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem activeItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String originalFile = item.uri;
							boolean isPlayingFile = item.isSameAs(activeItem);
							if (activity.cacheService.isTracked(originalFile)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(originalFile);
								// A file marked cached is unmarked when caching is unavailable or
								// its file is missing. A DOWNLOADED entry is marked cached when
								// its file exists and reset to NONE otherwise.
								if (cacheItem.cached) {
									boolean autoStreamFile = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									if (!autoStreamFile) {
										activity.cacheService.setCached(originalFile, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean autoStreamFile = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									if (!autoStreamFile) {
										activity.cacheService.setStatus(originalFile, CacheItem.CacheState.NONE);
									} else {
										activity.cacheService.setCached(originalFile, true);
									}
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// When downloads are allowed, queued items that are downloadable
								// and not live streams are downloaded. A PLAYING or STREAMING mark
								// on anything other than the service's current track is changed to
								// STOPPED.
								if (autoCache && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!activePlaylist || !isPlayingFile) {
										activity.cacheService.setStatus(originalFile, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The service's current track is then marked STREAMING, PLAYING or
							// PAUSED according to the service state; a stopped service leaves the
							// mark as it is.
							if (activePlaylist && isPlayingFile) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(originalFile, CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										activity.cacheService.setStatus(originalFile, CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(originalFile, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a bound playback service, only the cached and downloaded marks are
					// reconciled.
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String originalFile = item.uri;
							if (activity.cacheService.isTracked(originalFile)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(originalFile);
								if (cacheItem.cached) {
									boolean autoStreamFile = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									if (!autoStreamFile) {
										activity.cacheService.setCached(originalFile, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean autoStreamFile = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									if (!autoStreamFile) {
										activity.cacheService.setStatus(originalFile, CacheItem.CacheState.NONE);
									} else {
										activity.cacheService.setCached(originalFile, true);
									}
									result = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// Boxed so that onPostExecute can unbox it; true means at least one mark changed.
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean syncResult = (Boolean) result;
			// No redraw happens after cancellation, which onStop requests.
			if (!isCancelled() && syncResult && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onResume() {

		// Resume activity
		super.onResume();
	}

	/**
	 * Saves the list position and current track every time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {

		// Save state
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels cache syncing, unbinds the service and unregisters all three receivers.
	 * Dropping the title and seek bar references makes the next update look them up again.
	 */
	@Override
	protected void onStop() {

		// Disconnect from audio service
		super.onStop();
		if (playlistExpandable) {
			if (!Radio56023_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {

			// Unbind from the service
			unbindService(playbackConnection);
			serviceBound = false;
			// Reset so that the next onStart binds again.
			serviceStarted = false;
		}
		if (audioServiceReceiver != null) {

			// Dispose of broadcast receiver
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {

			// Dispose of broadcast receiver
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {

			// Dispose of broadcast receiver
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		// Collapses any refresh progress so that it does not remain after the stop.
		startRefreshAnimation();
	}

	/**
	 * Reads the preferred player and binds the playback service unless it is already bound or
	 * binding. It then registers the service, tone and playlist manager receivers where they are
	 * not yet registered, and updates the play bar.
	 */
	@Override
	protected void onStart() {

		// Connect to audio service
		super.onStart();

		// Get preferred player from shared preferences
		playerPreference = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if needed, and the connection callback then
			// fills in audioService.
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}

		// Register for broadcasts
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.Radio56023.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app295281.Radio56023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app295281.Radio56023.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app295281.Radio56023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app295281.Radio56023.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update UI
		updatePlaybackUi();
	}

	/**
	 * When an expandable playlist returns from the stopped state, it is refreshed according to the
	 * manager's last status. EXPANDED runs expansion again, SAVED reloads the file with a one-day
	 * limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Refresh playlist if needed
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio56023_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 86400000L;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	/**
	 * Binds the list to the current playlist, creating the adapter on first use, and scrolls to
	 * the position saved by savePlaybackState. With the service bound, it then plays the autoplay
	 * track or the first track. It does neither while the service is playing, or when the service
	 * has this playlist paused.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// Load adapter
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(
					this, this,
					this, playlist,
					R.layout.audio_list_row_radio56023));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Load state
		SharedPreferences state = getPreferences(0);
		if (state != null) {
			int scrollIndex = state.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollIndex);
			}
		}

		// Play track if specified
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {

				// Play the requested track unless this playlist is playing
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(autoPlayTrack);
				}

				// Clear autoplay flag
				autoPlayTrack = -1;
			} else {
				if (!playFirstPending) {
					// With nothing pending, the method returns and playFirstPending stays as it
					// is.
					return;
				}

				// Play the first track unless this playlist is playing
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(0);
				}
			}
			playFirstPending = false;
		}
	}

	/**
	 * Starts a fresh expansion. An empty playlist carrying only the name, source, modes and owner
	 * becomes the manager's current playlist, and the EXPAND request names the resource arrays to
	 * build from and asks for the result to be saved. The refresh progress stays shown until
	 * PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void refreshPlaylist() {
		Context context = getApplicationContext();
		Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio56023.PlaylistManager.action.EXPAND", null, context, Radio56023_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio56023/radio_playlist_295281_130378_56023";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		// This local shadows the field; the field is replaced only when the expanded playlist
		// comes back.
		Playlist playlist = builder.build();
		Radio56023_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", R.array.Radio56023_track_files);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio56023_track_titles);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio56023_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio56023_track_types);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio56023_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		stopRefreshAnimation();
	}

	/**
	 * Expands the refresh item's action view to show progress. If the menu item does not exist
	 * yet, startProgressWhenReady records the request for onCreateOptionsMenu.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the refresh item's action view and drops any deferred request.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Syncs the play bar with the service, but only when the service holds this playlist. The
	 * title is written only when trackTitleView is null, so callers that drop that reference force
	 * a title refresh. A position of -1 shows 0:00, and while playing, the progress updater is
	 * scheduled for one second later.
	 */
	private void updatePlaybackUi() {
		if (audioService == null || !isPlaylistActive()) {
			return;
		}

		// Only update UI if there is a current track
		if (audioService.hasTrack()) {

			// Set track info
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			// Set progress
			int position = audioService.getPosition();
			if (position != -1) {
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				if (currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		} else {

			// No current track
			setCurrentTimeText("0:00");
		}
		updateControlVisibility(audioService.isPlaying());
	}

	private void setTrackTitle(String title) {
		// statusText keeps the last title so that it survives recreation through the saved bundle.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Polls the service once a second while it plays, moving the seek bar and the time label, and
	 * stops rescheduling itself as soon as the service is not playing. A position of -1 is written
	 * to the seek bar as is but shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Selects the track in the playlist. Only when the adapter returns an item and the service is
	 * bound does it hand the playlist to the service and send a play request for that index. The
	 * title reference is dropped so that the next update rewrites it. An unbound service is bound
	 * with the same intent.
	 */
	private void playTrack(int audioIndex) {

		// Select the track
		if (playlist != null) {
			playlist.setCurrentIndex(audioIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(audioIndex) : null;
		if (audioItem != null && audioService != null) {

			// Set playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Open and start service
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", audioIndex);
			startService(serviceIntent);

			// Clear title view reference
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Writes the first fully visible row, or 0 when no row is fully visible, to the activity's
	 * preferences. When there is a playlist, it also writes the player state name and current
	 * index.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == -1) {
				itemIndex = 0;
			}
			SharedPreferences state = getPreferences(0);
			if (state != null) {
				SharedPreferences.Editor editor = state.edit();
				if (editor != null) {
					editor.putInt("listIndex", itemIndex);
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
	 * True only when the service is bound and holds the same playlist as this activity; receivers
	 * and UI updates use it as their guard.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23, writing system settings needs no runtime grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", 0);
	}

	/**
	 * Falls back from the activity's playlist to the service's mode and finally to SEQUENTIAL.
	 * mode is null on entry, so the outer check always passes.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {

			// Get playlist mode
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
	 * Makes the existing playlist field the manager's current playlist, then requests a save to
	 * the playlist file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio56023.PlaylistManager.action.SAVE", null, this, Radio56023_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio56023_playlist.json");
		Radio56023_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands newPlaylist to the service, which simply receives it if it has no playlist. Otherwise
	 * the service's player state is copied in first. When the service's playlist is not equal to
	 * the activity's, the hand-over happens only if it is the same playlist, and then the
	 * service's current track is located in the new list.
	 */
	private void applyServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Keep the service's current track selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is used only if its item there is the service's
					// current item. Otherwise the item is searched by identity, then by URI. For
					// example, if index 2 no longer holds it but the new list has it at 5, index 5
					// becomes current.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that fails isValidIndex leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Always returns radio_event.
	 */
	private static String getAnalyticsEventName() {
		return ("Radio".toLowerCase()) + "_event";
	}

	/**
	 * Dialog 2 is the track info view, and dialog 3 is the progress shown while the info is
	 * fetched. Both ids must match the showDialog and removeDialog calls elsewhere in this class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		// Check id
		switch (id) {

			case 2: {

				// Inflate view for dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
									                     int which) {
										// Clearing the flag keeps the dialog from being shown
										// again after recreation.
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

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling cancels the running fetch, forgets the item and discards the
						// dialog so that it is rebuilt next time.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}

		// Call base method
		return super.onCreateDialog(id);
	}

	/**
	 * For dialog 2, each info section is shown only when its text is non-empty; otherwise its
	 * heading and divider are hidden too. For dialog 3, the fetch starts here, each time the
	 * progress dialog is prepared.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// Check id
		super.onPrepareDialog(id, dialog);
		if (id == 2) {

			// Fill in the track info
			if (showingTrackInfo && trackInfoView != null) {

				// Set title text
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Set artist
				View labelView = trackInfoView.findViewById(R.id.artist_heading);
				View labelLineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (labelLineView != null) {
						labelLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (labelLineView != null) {
						labelLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set album
				labelView = trackInfoView.findViewById(R.id.album_heading);
				labelLineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (labelLineView != null) {
						labelLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (labelLineView != null) {
						labelLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set year
				labelView = trackInfoView.findViewById(R.id.year_heading);
				labelLineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (labelLineView != null) {
						labelLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (labelLineView != null) {
						labelLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set Shoutcast description
				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				labelLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (labelLineView != null) {
						labelLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (labelLineView != null) {
						labelLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set description
				labelView = trackInfoView.findViewById(R.id.description_heading);
				labelLineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (labelLineView != null) {
						labelLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (labelLineView != null) {
						labelLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {

			// Retrieve info for the pending item
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {

					// Only retrieve stream info if it did not fail before
					if (isNewTrackInfo(item.uri)) {

						// Get metadata from stream
						pendingItem = item;
						StreamInfoTask.PlayerListener callback = new Radio56023_TrackInfoPlayerListener(this, item);
						StreamInfoTask task = new StreamInfoTask(callback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					} else {

						// We have already tried the request, and received bad info
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {

					// Get metadata from file
					pendingItem = item;
					MetadataCallback callback = new Radio56023_TrackInfoMetadataCallback(this, item);
					if (item.isAsset()) {
						MetadataTask task = new MetadataTask(callback);
						pendingTask = task;
						try {
							String originalFile = item.uri;
							String albumId = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist's folder when it has one,
							// so folder a with file b.mp3 opens a/b.mp3.
							if (albumId != null && !"".equals(albumId)) {
								originalFile = albumId + "/" + originalFile;
							}
							AssetFileDescriptor afd_ = getAssets().openFd(originalFile);
							task.execute(new AssetFileDescriptor[]{afd_});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {

									@Override
									public void run() {

										// Show dialog with error message
										removeDialog(3);
										String message = getString(R.string.unable_to_open_file) + item.uri;
										AlertDialog.Builder builder = new AlertDialog.Builder(Radio56023.this);
										builder.setMessage(message);
										builder.setIcon(android.R.drawable.ic_dialog_alert);
										builder.setPositiveButton(android.R.string.ok, null);
										builder.show();
									}
								});
							}
						}
					} else {

						// Get information from server
						RemoteInfoTask task = new RemoteInfoTask(callback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// No pending item means there is nothing to look up, which is reported to both the
				// user and analytics.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {

						@Override
						public void run() {

							// Show dialog with error message
							removeDialog(3);
							String message = getString(R.string.error_could_not_get_selected_item);
							AlertDialog.Builder builder = new AlertDialog.Builder(Radio56023.this);
							builder.setMessage(message);
							builder.setIcon(android.R.drawable.ic_dialog_alert);
							builder.setPositiveButton(android.R.string.ok, null);
							builder.show();
						}
					});
				}
				Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Called when a stream lookup finishes. It clears the fetch state at once, then on the main
	 * thread closes the progress dialog, fills the track info fields and shows dialog 2. With real
	 * stream info, the title gains the stream description after a blank line, and a block lists
	 * status, listeners, peak, maximum and bitrate; an empty result keeps the plain title.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
		pendingTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {

					// Remove progress dialog
					removeDialog(3);

					// Build track info string from stream info
					String trackInfoString = "";
					// StreamInfo.empty() is compared by reference, so only that exact object
					// counts as no info.
					if (trackInfo != null && trackInfo != StreamInfo.empty()) {

						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = trackInfo.getDescription().length() > 0 ? item.title + lineSeparator + lineSeparator + trackInfo.getDescription() : item.title;
						// Any non-zero status is reported as online.
						String currentStatus = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoString = currentStatus + lineSeparator;
						String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
						trackInfoString += currentListeners + lineSeparator;
						String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						trackInfoString += peakListeners + lineSeparator;
						String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						trackInfoString += maxListeners + lineSeparator;
						String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
						trackInfoString += bitrate;
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = trackInfoString;

					// File tags are not shown
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					// Display track info
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The analytics label depends on whether the URL is the one recorded in
					// lastBadHtml.
					Analytics.logEvent("Radio", "Show Track Info", isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * False for a null URL or for the URL recorded in lastBadHtml, true otherwise.
	 */
	private boolean isNewTrackInfo(String originalFile) {
		return originalFile != null && !originalFile.equals(lastBadHtml);
	}

	/**
	 * Checks, in order, for mounted external storage, a playlist, a valid item, a track that is
	 * not a live stream and, for ringtones, a phone. Each failure shows its own toast. On success
	 * it sends the item, folder and type to SetRingtoneService, whose reply arrives on
	 * SetRingtoneReceiver.
	 */
	private void setRingtone(int itemIndex, int ringtoneType) {

		// Verify external storage
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {

			// Get the selected track
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {

					// Ensure the track is not a stream URL
					if (!item.type.isLiveStream()) {

						// Ringtones need a phone
						if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {

							// Set ringtone
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {

							// Show message
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {

						// Show message
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {

					// Show message
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {

				// Show message
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {

			// Show message
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing telephony manager counts as having a phone; otherwise any phone type except NONE
	 * does.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int titleResId;
		switch (ringtoneType) {

			case RingtoneManager.TYPE_ALARM:
				titleResId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				titleResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				titleResId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(titleResId);
	}

	/**
	 * Plays the tapped row's track through playTrack and logs a play event.
	 */
	@Override
	public void onItemClick(int itemIndex) {

		// Ignore invalid positions
		if (itemIndex < 0) {
			return;
		}

		// Play the clicked track
		playTrack(itemIndex);

		// Report analytics event
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio56023");
	}

	/**
	 * The group id encodes the action and the item id carries the track index, and
	 * onContextItemSelected decodes both: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
	 * sound, 4 share. Track info is offered only for a non-null item, the other entries follow
	 * their enabled flags, and ringtones also need a phone.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {

		// Check playlist
		if (playlist != null && playlist.isValidIndex(itemIndex)) {

			// Get selected item
			AudioItem audioItem = playlist.getItem(itemIndex);
			if (audioItem != null) {

				// Set header if available
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {

				// Generic header
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Build menu
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, itemIndex, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, itemIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, itemIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, itemIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes the group id into an action on the track whose index is the item id. A case that
	 * breaks out of the switch still returns true; only unknown groups and an item id of -1 go to
	 * the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Check whether context item selected
		int itemIndex = item.getItemId();
		if (itemIndex != -1) {

			// Get selected group ID
			int groupId = item.getGroupId();
			switch (groupId) {

				case 1:
					if (ringtoneEnabled) {

						// Check settings write permission for API 23 and up
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, itemIndex);
						} else {
							requestWriteSettingsPermission(1, itemIndex);
						}
						return true;
					}
					break;

				case 2:
					if (notificationSoundEnabled) {

						// Check settings write permission for API 23 and up
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, itemIndex);
						} else {
							requestWriteSettingsPermission(2, itemIndex);
						}
						return true;
					}
					break;

				case 3:
					if (alarmSoundEnabled) {

						// Check settings write permission for API 23 and up
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, itemIndex);
						} else {
							requestWriteSettingsPermission(3, itemIndex);
						}
						return true;
					}
					break;

				case 4:
					if (shareEnabled) {

						// Handle share
						Intent intent = null;
						String error = null;
						// Shares the long-pressed item's own text rather than the now-playing
						// track; a failure shows a toast.
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {

								// Get now playing text
								String text = buildNowPlayingText(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppResources.getAppName(this, appTitleRes));
								}

								// Create share intent
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								error = getString(R.string.error_could_not_get_selected_item);
							}
						} else {
							error = getString(R.string.error_no_playlist);
						}
						if (error != null) {
							Toast.makeText(this, error, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;

				case 6: {
					if (playlist != null) {

						// Get track
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							boolean isStream = audioItem.type.isLiveStream();
							// onPrepareDialog for id 3 reads pendingItem to decide what to look
							// up.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
				}
				break;

				// Downloads a non-stream track and attaches a play request for when the download
				// finishes. The play intent carries the track index, player type, playlist id,
				// manager prefix, an optional title and a pending playlist load intent, and it is
				// wrapped in a PendingIntent for the cache service. Each PendingIntent gets a
				// fresh IdGenerator code so that they stay distinct.
				case 11: {

					// Download the track, then play it
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode = IdGenerator.next();
							String originalFile = audioItem.uri;
							Playlist selectedPlaylist = playlist;
							String trackTitle = audioItem.title;
							Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY", null, this, AudioService.class);

							// Set the track to play
							intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", itemIndex);

							// Set player
							intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);

							// Set playlist ID
							if (selectedPlaylist != null) {
								intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", selectedPlaylist.id);
							}

							// Set playlist manager prefix
							intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX", Radio56023_PlaylistManager.getActionPrefix());

							// Set track title if specified
							if (trackTitle != null && !trackTitle.isEmpty()) {
								intent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", trackTitle);
							}

							// Set playlist load intent
							Intent playlistIntent = Radio56023_PlaylistManager.createLoadIntent(this, "Radio56023_playlist.json");
							intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

							// Download the track
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (autoplayIntent != null) {
								// With the cache service bound, the download starts directly;
								// otherwise the same request is sent as a DOWNLOAD intent.
								if (cacheService != null) {
									cacheService.startDownload(originalFile, false, true, autoplayIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", originalFile);
									downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}

								// Report analytics
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio56023");
								return true;
							}

							// Show message
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;

				case 12: {

					// Download the track
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri);
								return true;
							}
							Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
				}
				break;

				// Cancelling needs a bound cache service; without one the case breaks and still
				// reports the item as handled.
				case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
				}
				break;

				// Both groups simply play the track.
				case 14:
				case 15:

					// Play the track
					playTrack(itemIndex);

					// Report analytics
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio56023");
					return true;

				// Pause here, and stop below, act only when the item is the current track of the
				// playlist the service holds.
				case 16: {
					if (audioService != null && playlist != null) {

						// Check whether item is playing
						boolean itemIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						itemIsPlaying = itemIsPlaying && playlist.isCurrentIndex(itemIndex);
						if (itemIsPlaying) {

							// Pause the track
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
				}
				break;

				case 17: {
					if (audioService != null && playlist != null) {

						// Check whether item is playing
						boolean itemIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						itemIsPlaying = itemIsPlaying && playlist.isCurrentIndex(itemIndex);
						if (itemIsPlaying) {

							// Stop the track
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
				}
				break;

				// Resets the item's progress. If it is the service's current track, the player is
				// reset first. The stored progress goes to 0 when the cache service is bound, and
				// the list is redrawn.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean changed = false;

						// Check whether item is playing
						boolean itemIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						itemIsPlaying = itemIsPlaying && playlist.isCurrentIndex(itemIndex);
						if (itemIsPlaying) {

							// Stop current track
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.reset();
							if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(itemIndex), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(itemIndex), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
				}
				break;

				// Deletes the item's cached file, either directly or through a DELETE intent when
				// the cache service is not bound.
				case 19: {
					if (playlist != null) {

						// Get track
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {

							// Delete the track
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
							return true;
						}
					}
				}
				break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Explains the request, then opens the system screen that grants write-settings access for
	 * this package, with request code 50. onActivityResult resumes the stored tone action once
	 * access is granted; declining or cancelling clears the pending action.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
		String msg = getString(R.string.write_settings_permission_request);
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// Ask the user to allow changing system settings
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Handle user response
				boolean grantPermission = false;
				switch (which) {

					case DialogInterface.BUTTON_POSITIVE:
						grantPermission = true;
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						break;
				}
				if (grantPermission) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
					startActivityForResult(intent, 50);
				} else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(msg, positiveListener, cancelListener);
	}

	/**
	 * The result code is not consulted; canWriteSettings is checked again instead.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Check args
		if (requestCode == 50) {

			// Check setting and proceed with previous request
			if (canWriteSettings()) {

				// Retry previous action
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {

				// Cancel pending request since we cannot write settings
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		// Pass to base class
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Registered in onStart for tone-set and error broadcasts from SetRingtoneService; neither
	 * action leads to further work here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Get broadcast action
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}
}
