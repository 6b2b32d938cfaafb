/*
 * Runs a radio playlist screen: it lists the tracks in a RecyclerView, plays them through a bound
 * AudioService, and gets its playlist in one of two ways, either built directly from resource
 * arrays or loaded, expanded and saved by Radio40968_PlaylistManager, which replies with local
 * broadcasts. onCreate builds or requests the playlist. onStart binds the player service and
 * registers the receivers, and onServiceConnected reconciles the activity's playlist with the
 * service's and runs any pending autoplay. onStop saves the playlist, unbinds and unregisters. The
 * receivers and progressUpdater keep the play/pause buttons, title line, time text and the
 * blinking pause indicator in step with the service, while track info and ringtone actions run as
 * chains of dialogs, tasks and permission callbacks that share state in fields.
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

public class Radio40968 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean defaultEnabled = true;

	/**
	 * Saved and restored under the key LastBad7Html. isNewBadHtml treats a uri equal to this value
	 * as not new, which makes a live-stream info request show StreamInfo.empty() at once instead
	 * of starting a StreamInfoTask. volatile, so a write made on any thread is seen by readers on
	 * other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * Chooses how the playlist is obtained: true means it is loaded and expanded by the playlist
	 * manager service, false means it is built synchronously from resource arrays. It also gates
	 * the save in onStop and the reload in onRestart, and survives recreation through
	 * PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once the playlist and service are both ready. onServiceConnected
	 * and refreshList consume it, but only after checking autoPlayTrack, which takes precedence.
	 */
	private boolean autoPlayPending;
	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	protected RecyclerView recyclerView;

	/**
	 * Kept as a field because savePlaylistPosition reads the first fully visible row from it and
	 * refreshList scrolls it back to the saved row.
	 */
	protected LinearLayoutManager layoutManager;

	private int toolbarColor;
	/**
	 * Last text put in the track title by setTrackTitle. It is saved under StatusText, and the
	 * receiver compares it with R.string.no_track to decide whether to clear the title.
	 */
	private String statusText;
	private boolean retainedInstance;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and stays null when that item is
	 * removed. updateRefreshItem then defers the animation through progressWhenReady.
	 */
	private MenuItem refreshItem;
	// Refresh animation state
	private boolean progressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept. It is set when the playlist is expandable and
	 * is saved in instance state.
	 */
	private boolean needRefresh;
	/**
	 * Single reusable toast, so a newer message from showToast replaces the text of the one on
	 * screen instead of queueing another.
	 */
	private Toast toast = null;
	/**
	 * The activity's playlist. onServiceConnected may replace it with the service's own instance
	 * when both describe the same playlist, so the two then share one object and its current
	 * index.
	 */
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	private int themeColor = 0xdfffffff;
	private int themeTintColor = 0xdfffffff;
	/**
	 * -1 means not yet read; onCreate fills it from AppResources only in that case.
	 */
	int accentColor = -1;
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched. It is non-null from the context-menu choice until
	 * showTrackInfo or a cancel clears it, and it is parcelled under GettingTrackInfo so a
	 * recreated activity can restart the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task. It is cancelled by the progress dialog's cancel listener and by
	 * onDestroy, and cleared by showTrackInfo when a result arrives.
	 */
	TrackInfoTask metadataTask;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * The trackInfo fields hold the dialog contents outside the views, so onSaveInstanceState can
	 * store them and onPrepareDialog can refill a recreated dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * View of the info dialog. onPrepareDialog fills it and onSaveInstanceState reads its scroll
	 * position from it.
	 */
	private View trackInfoView;

	/**
	 * Gate the context-menu entries and their handlers. With these values only the share entry
	 * appears, besides track info.
	 */
	private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false, shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheTask;
	private boolean cacheConnected;
	/**
	 * Toggled on each blinker tick to alternate the time text between visible and invisible.
	 */
	private boolean blinkState = false;

	private PlayerType playerType = PlayerType.STREAM;

	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private AudioService audioService;
	/**
	 * Created with no arguments, so it posts to the looper of the thread that built the activity;
	 * showTrackInfo uses it to move task results onto that thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * Managed dialog ids used by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO_2 = 2;
	private static final int DIALOG_GETTING_TRACK_INFO_3 = 3;

	/**
	 * mode starts null, so the result comes from the activity playlist when there is one, else
	 * from the service's shuffle mode, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			else if (audioService != null) {
				return audioService.getShuffleMode();
			}
		}
		else {
			return mode;
		}

		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Save current list position and player state in SharedPreferences
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// Returns -1 when no row is fully visible, for example an empty list or a row taller
			// than the screen, so 0 is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			// getPreferences(int) opens this activity's own preference file. It is not the named
			// file returned by the no-argument getPreferences() below, and refreshList reads
			// listIndex back from this same per-activity file.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// Player state is stored by enum name, with the current index next to it,
						// but only when a playlist exists; listIndex is written either way.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the position is on disk before onPause
					// returns or before the refresh expansion starts.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Named preference file that holds PLAYLIST_MODE and REPEAT_MODE, written by setPlaybackMode
	 * and setRepeatMode.
	 */
	private SharedPreferences getPreferences() {
		return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * serviceBinding is set before bindService so that a second onStart or playTrack does not bind
	 * again before the connection arrives. onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// The binder exposes the service through serviceRef.get(); the result is null-checked
			// below before it is used.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			isTimeShown();
			updatePlaybackUi();
			// A service already paused on this playlist when the activity connects starts the
			// blinking time indicator at once.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			// Are we playing the same playlist?
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already has a non-empty playlist that is the same playlist,
					// the activity adopts the service's instance so both see the same current
					// index and state. setAutoPlay receives false because isCacheEnabled returns
					// false.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();

						final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();

				// Is autoplay pending?
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// switchFile runs before mergeCacheFile, so the merge goes into the file just
			// selected.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheConnected = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeCacheFile("Radio40968_cache.dat");
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			cacheConnected = false;
			// Dropping playlistLoader on disconnect means a later connection starts without the
			// previous loader.
			playlistLoader = null;
			isCacheEnabled();
		}
	};

	// Constant feature switches of this player
	private static boolean isSeekEnabled() {
		return false;
	}

	private static boolean isTimeShown() {
		return true;
	}

	private static boolean isNowPlayingShown() {
		return true;
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	/**
	 * Converts a position from the service into display text through TimeFormatter.
	 */
	private static String formatPosition(int position) {
		return TimeFormatter.format(position);
	}

	private static String getEventName() {
		// Lower-cases "Radio" and appends "_event", giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts that are present. For example,
	 * title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". Remote items also
	 * get a space and their uri appended. With no title, the uri alone is used, and the text is
	 * always wrapped in R.string.listening_to, even when it is empty.
	 */
	private String buildNowPlayingText(final AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			final String title = audioItem.title;

			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				String tempTitle = title;

				if (hasArtist || hasAlbum || hasYear) {
					tempTitle += " (";

					if (hasArtist) {
						tempTitle += artist;
						if (hasAlbum) {
							tempTitle += ", " + album;
						}
						if (hasYear) {
							tempTitle += ", " + year;
						}
					}
					else if (hasAlbum) {
						tempTitle += album;
						if (hasYear) {
							tempTitle += ", " + year;
						}
					}
					else if (hasYear) {
						tempTitle += year;
					}

					tempTitle += ")";
				}

				// tempTitle always holds the non-empty title here, so the separating space is
				// always added before the uri.
				if (audioItem.isRemote()) {
					if (tempTitle.length() > 0) {
						tempTitle += " ";
					}

					tempTitle += audioItem.uri;
				}

				nowPlayingText = tempTitle;
			}
			else {
				final String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * May be called from a task callback, so the dialog work is posted to handler. metadataTask
	 * and pendingItem are cleared first, so onSaveInstanceState stops recording a pending fetch
	 * and the progress dialog's cancel listener has nothing left to cancel.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the result dialog is shown, and the
					// scroll position is reset to 0 so a new result opens at the top.
					removeDialog(DIALOG_GETTING_TRACK_INFO_3);
					fillTrackInfo(audioItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO_2);
					// The analytics label depends on whether the uri differs from lastBadHtml.
					Analytics.logEvent("Radio", "Show Track Info",
							isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * With real stream info, the stream description is appended to the title after a blank line,
	 * and five lines are built for the shoutcast section: online status, current and unique
	 * listeners, peak, max and bitrate. An argument that is the same object as StreamInfo.empty()
	 * is handled like null. Artist, album and year are always cleared, so onPrepareDialog hides
	 * those rows for a freshly fetched result.
	 */
	private void fillTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		String shoutcastText;
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = streamInfo.getDescription().length() > 0
					? audioItem.title + separator + separator + streamInfo.getDescription() : audioItem.title;
			shoutcastText = new StringBuilder()
					.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
		}
		else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise checks the
	 * file at the cache path on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the track the service is on. If
	 * the service's playlist equals the activity's, only the player state is copied. If it differs
	 * and is not the same playlist as newPlaylist, nothing is handed over. Otherwise the index is
	 * taken from the service's playlist when it still points at the service's current item, or
	 * else looked up in newPlaylist, first by item and then by uri.
	 */
	private void mergeServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1, or one out of range for newPlaylist, leaves newPlaylist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copied whenever the service has a playlist, so list rows match what the service
				// is doing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio40968");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a device that hasTelephony reports as a phone.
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
		return getString(R.string.Radio40968_activity_title);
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
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker whether the parent screen can be reached, passing this
		// activity and the string "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_168) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingType != -1) {
					requestStoragePermission(pendingRequestCode, pendingType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						// The service is given this playlist before the play intent is sent, so
						// the TRACK_INDEX extra refers to this list; the index is 0 when there is
						// no playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
						startService(serviceIntent);

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio40968");
					}
					break;

				case R.id.pause:
					if (audioService != null) {
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;

				case R.id.stop:
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;

				// When the service is playing this playlist, the service moves to the previous
				// track. Otherwise only the local cursor moves and the list is redrawn to show it,
				// and nothing starts playing.
				case R.id.prev:
					if (isPlayingThisPlaylist()) {
						Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(prevIntent);
					}
					else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case R.id.next:
					if (isPlayingThisPlaylist()) {
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					}
					else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case R.id.indicator_shuffle:
					// Any mode other than SEQUENTIAL counts as on, so pressing the button turns
					// shuffle off.
					if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
					// mode counts as OFF, so the first press selects ONE_TRACK.
					Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
					}
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int trackIndex = item.getItemId();

		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				// Starts the permission chain. Without write-settings access the system settings
				// screen comes first; otherwise the storage permission is checked. trackIndex
				// travels in pendingType until setRingtone runs.
				case 1: // ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_SET_RINGTONE_166, trackIndex);
						}
						else {
							requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE_166, trackIndex);
						}
						return true;
					}
					break;

				case 2: // notification
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_SET_NOTIFICATION_166, trackIndex);
						}
						else {
							requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_166, trackIndex);
						}
						return true;
					}
					break;

				case 3: // alarm
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_SET_ALARM_166, trackIndex);
						}
						else {
							requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_166, trackIndex);
						}
						return true;
					}
					break;

				// Shares the item's now-playing text through ACTION_SEND. A missing playlist or
				// item shows a toast and starts no activity.
				case 4: // share
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String message = buildNowPlayingText(audioItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to,
											AppResources.getAppName(this, accentColor));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								final Toast toast = Toast.makeText(
										this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
								toast.show();
							}
						}
						else { // Playlist not found
							final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
						}

						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;

				// Only records the item and shows the progress dialog; onPrepareDialog for that
				// dialog starts the actual fetch.
				case 6: // track info
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO_3);
						}
					}
					break;

				// Downloadable, non-live items only. Builds a PendingIntent that plays trackIndex
				// in AudioService and nests a second PendingIntent that reloads the playlist JSON,
				// then hands both to the cache service, or to a freshly started one if it is not
				// bound.
				case 11: // download and play
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// PendingIntents that differ only in extras match each other, and with
							// flags 0 an existing match is returned unchanged, so the request code
							// is what separates these intents.
							int requestCode = IdGenerator.next();
							Playlist playlistRef = playlist;
							String title = audioItem.title;

							Intent playIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);

							if (playlistRef != null) {
								playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID",
										playlistRef.id);
							}

							playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX",
									Radio40968_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", title);
							}

							Intent loadIntent = Radio40968_PlaylistManager.createLoadIntent(
									this, "Radio40968_playlist.json");

							playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (intent != null) {
								if (cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true, intent);
								}
								else {
									// Start cache service
									final Intent serviceIntent = new Intent(
											"com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", intent);
									startService(serviceIntent);
								}
							}
							else {
								final Toast toast = Toast.makeText(this,
										R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
								toast.show();
								return true;
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio40968");

							return true;
						}
					}
					break;

				// Same eligibility as download-and-play but with no autoplay. An unbound cache
				// service is started with the DOWNLOAD action and AUTOPLAY false.
				case 12: // download
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri);
							}
							else {
								// Start cache service
								final Intent serviceIntent = new Intent(
										"com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
							return true;
						}
					}
					break;

				// Needs the bound cache service; there is no intent fallback here.
				case 13: // cancel download
					if (playlist != null && cacheService != null) {
						final AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;

				case 14: // play
				case 15:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio40968");
					return true;

				case 16: // pause
					// Acts only on the track that is current in the playlist the service is
					// playing; a pause or stop request for any other row does nothing.
					if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
					break;

				case 17: // stop
					if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
					break;

				// Sets the stored progress for the item's uri to 0 through the cache service. If
				// the item is the current track of the service's playlist, the service is also
				// reset. The list is redrawn only when something changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.reset();
							if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(trackIndex), 0);
							}
							changed = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(trackIndex), 0);
							changed = true;
						}

						if (changed) {
							final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;

				// Deletes the cached file, directly when the cache service is bound or through a
				// DELETE intent that starts it.
				case 19: // delete the downloaded file
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
								return true;
							}
							else {
								// Start cache service
								Intent serviceIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);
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

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio40968_activity_title);

		// Inflate the player controls
		final ViewStub playerControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (playerControlStub != null) {
			playerControlStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own id instead of replacing it with an inflated
			// id.
			playerControlStub.setInflatedId(View.NO_ID);
			final View controlView = playerControlStub.inflate();
			if (controlView == null) {
				playerControlStub.setVisibility(View.GONE);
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

		if (accentColor == -1) {
			accentColor = AppResources.getAccentColor(this);
		}

		// Set when a saved pendingItem shows that a track-info fetch was under way, so the
		// playlist load below can be made with a zero maximum age.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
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
			if (statusText != null) {
				// Restores the title line text before any service update arrives.
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// The autoplay request is read only on a fresh start, so a recreated activity does not
		// play the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not already loading, an expandable playlist is requested from it,
		// and a fixed playlist is built from the four resource arrays and shown at once.
		if (!Radio40968_PlaylistManager.isLoading(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio40968_track_types, R.array.Radio40968_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				boolean displayingInfo = showingTrackInfo || gettingTrackInfo;
				// Passes 86400000 ms (24 hours) as the maximum age normally, and 0 while a
				// track-info dialog is showing or being fetched.
				loadPlaylist(displayingInfo ? 0L : 86400000L);
			}
			else {
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio40968/radio_playlist_295281_130378_40968";
				final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Radio40968_track_files,
						R.array.Radio40968_track_titles,
						R.array.Radio40968_track_descriptions,
						R.array.Radio40968_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaybackMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else {
			// While the manager is busy, the flags are recomputed only on a fresh start, since
			// saved state already holds them otherwise; the refresh animation starts if an
			// expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio40968_track_types, R.array.Radio40968_track_files);
				needRefresh = playlistExpandable;
			}

			if (Radio40968_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme read the toolbar theme's text color.
		applyToolbarTheme(-1);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		final LayoutInflater inflater;
		AlertDialog.Builder builder;
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO_2:
				inflater = LayoutInflater.from(this);
				// Kept so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
				// position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialogInterface, final int i) {
								// The OK button and cancelling both clear showingTrackInfo, so the
								// dialog is not restored after recreation.
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;

			case DIALOG_GETTING_TRACK_INFO_3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling acts only while a task is running, and then clears the
						// pending item and removes the dialog so the next show creates a fresh
						// one.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO_3);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the action bar with its icon when shareMenuEnabled is set,
		// and removed otherwise.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is captured only when the refresh item is kept, and a deferred animation
		// from updateRefreshItem is replayed now that the item exists.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				updateRefreshItem();
			}
		}
		else {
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
		// Kill any background tasks
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share: {
				String message = "";
				// With a track in the service, the message is the now-playing text unless it
				// equals R.string.no_track, plus the uri for a remote item. Without one, it comes
				// from the activity playlist's current item. The app name is used as a last
				// fallback.
				if (audioService != null && audioService.hasTrack()) {
					// Get playing title
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}

						message += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							AppResources.getAppName(this, accentColor));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
			}
			handled = true;
			break;

			case R.id.refresh: {
				// The list position is saved first so refreshList can scroll back to it when the
				// expanded playlist arrives.
				savePlaylistPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio40968");
				Analytics.logEvent("Radio", "Refresh", null);
			}
			handled = true;
			break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			// These two set the mode without a toast and leave handled false, so the item is also
			// passed to super.onOptionsItemSelected.
			case R.id.shuffle_mode_on:
				setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// The repeat options count as handled only when a playlist exists.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			default:
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistPosition();
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_SHOW_TRACK_INFO_2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty or null title falls back to R.string.track_has_no_title.
						titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog has laid out its
								// text; before layout there is nothing to scroll to.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Starts the fetch for pendingItem. A live stream whose uri differs from lastBadHtml
			// gets a StreamInfoTask, while a live stream matching it shows empty info at once. An
			// asset gets a MetadataTask on an asset file descriptor, and anything else gets a
			// RemoteInfoTask. Each task reports through a listener holding this activity and the
			// item.
			case DIALOG_GETTING_TRACK_INFO_3:
				if (pendingItem != null) {
					final AudioItem finalAudioItem = pendingItem;
					if (finalAudioItem.type.isLiveStream()) {
						if (isNewBadHtml(finalAudioItem.uri)) {
							pendingItem = finalAudioItem;
							StreamInfoTask.PlayerListener listener = new Radio40968_TrackInfoStreamListener(this, finalAudioItem);
							StreamInfoTask task = new StreamInfoTask(listener);
							metadataTask = task;
							task.execute(new String[]{finalAudioItem.uri});
						}
						else {
							showTrackInfo(finalAudioItem, StreamInfo.empty());
						}
					}
					else {
						pendingItem = finalAudioItem;
						MetadataCallback listener = new Radio40968_TrackMetadataCallback(this, finalAudioItem);
						if (finalAudioItem.isAsset()) {
							MetadataTask task = new MetadataTask(listener);
							metadataTask = task;
							try {
								String fileName = finalAudioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The playlist folder is prefixed to the asset path: folder
								// "radio" with uri "a.mp3" opens "radio/a.mp3". A null or empty
								// folder leaves the uri as is.
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							}
							catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO_3);
										}
									});
								}
							}
						}
						else {
							RemoteInfoTask task = new RemoteInfoTask(listener);
							metadataTask = task;
							task.execute(new String[]{finalAudioItem.uri});
						}
					}
				}
				else {
					if (handler != null) {
						handler.post(new Radio40968_UnableToGetTrackInfoRunnable(this));
					}
					Analytics.logEvent("Radio",
							"Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE_166:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_CODE_SET_NOTIFICATION_166:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_CODE_SET_ALARM_166:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Radio40968_PlaylistManager.getStatus(Radio40968.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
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
		// Marks that the instance is being kept across a configuration change; onPause resets the
		// mark.
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) { // Service is not started
			serviceBinding = true;
			final Intent serviceIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			final IntentFilter audioServiceFilter =
					new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter ringtoneServiceFilter =
					new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
			ringtoneServiceFilter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
			ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneServiceFilter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter filterLib = new IntentFilter(
					"com.mivorio.dev130378.app295281.Radio40968.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filterLib.addAction("com.mivorio.dev130378.app295281.Radio40968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filterLib.addAction("com.mivorio.dev130378.app295281.Radio40968.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filterLib.addAction("com.mivorio.dev130378.app295281.Radio40968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filterLib.addAction("com.mivorio.dev130378.app295281.Radio40968.PlaylistManager.broadcast.ERROR");
			filterLib.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filterLib);
			}
		}

		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio40968_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, final int titleColor) {
		if (rgb != -1) {
			toolbarColor = rgb;

			// Set the playback controls background color
			final LinearLayout bottomContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (bottomContainer != null) {
				bottomContainer.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Shows the service position every 1000 ms and reschedules itself only while the service is
	 * playing. Once playback stops the chain ends until updatePlaybackUi posts it again. A
	 * position of -1 means the player is not prepared and is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int audioCurrentPos = audioService.getPosition();
					// The service may not be prepared
					if (audioCurrentPos != -1) {
						seekBar.setProgress(audioCurrentPos);
						setTimeText(formatPosition(audioCurrentPos));
					}
					else {
						seekBar.setProgress(audioCurrentPos);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					// No seek bar - just the time
					isTimeShown();
					int audioCurrentPos = audioService.getPosition();
					// The service may not be prepared
					if (audioCurrentPos != -1) {
						setTimeText(formatPosition(audioCurrentPos));
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Play and pause swap visibility. A playing service counts as playing here only when it plays
	 * this activity's playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Set the play and pause button states
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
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
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * From API 23 writing system settings needs Settings.System.canWrite; earlier versions grant
	 * it with the install.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Track index to autoplay, taken from the launching intent, with -1 meaning none. It is
	 * consumed by onServiceConnected or refreshList.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Asks the playlist manager to load the JSON file; the result arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev130378.app295281.Radio40968.PlaylistManager.action.LOAD",
				null, this, Radio40968_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio40968_playlist.json");
		loadIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Null is never new, and neither is a value equal to lastBadHtml.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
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

	/**
	 * True only when the service is bound, this activity has a playlist, and the service's
	 * playlist is the same playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Used both as permission request codes and to choose the RingtoneManager type after a grant.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE_166 = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION_166 = 2;
	private static final int REQUEST_CODE_SET_ALARM_166 = 3;

	private static final int REQUEST_CODE_WRITE_SETTINGS_168 = 50;
	/**
	 * -1 in both fields means no request is pending. pendingType holds the track position, not a
	 * RingtoneManager type.
	 */
	private int pendingRequestCode = -1;
	private int pendingType = -1;

	/**
	 * Records the request, then asks for WRITE_EXTERNAL_STORAGE, first showing a rationale dialog
	 * when the system says one is needed; the answer arrives in onRequestPermissionsResult. When
	 * the permission is already held, the sound is set at once and the pending values are cleared.
	 */
	private void requestStoragePermission(int requestCode, int type) {
		pendingRequestCode = requestCode;
		pendingType = type;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain first, then request the permission if the user agrees
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio40968.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Ignore
										pendingRequestCode = -1;
										pendingType = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingType = -1;
							}
						});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			switch (requestCode) {
				case REQUEST_CODE_SET_RINGTONE_166:
					setRingtone(type, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_CODE_SET_NOTIFICATION_166:
					setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_CODE_SET_ALARM_166:
					setRingtone(type, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingType = -1;
		}
	}

	/**
	 * Shows a confirmation and, on OK, opens the system write-settings screen for this package;
	 * onActivityResult picks up the return under REQUEST_CODE_WRITE_SETTINGS_168. Declining or
	 * cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int type) {
		pendingRequestCode = requestCode;
		pendingType = type;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_168);
								break;

							default:
							case DialogInterface.BUTTON_NEGATIVE:
								// Ignore
								pendingRequestCode = -1;
								pendingType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingType = -1;
					}
				});
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * With -1, the text color comes from the toolbar theme when one is set, keeping the previous
	 * color otherwise; any other value is used directly. The tint color is then derived from the
	 * theme, and the play, pause and stop icons and the title and time texts are colored with
	 * themeColor.
	 */
	private void applyToolbarTheme(final int rgb) {
		if (rgb == -1) {
			final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
			}
		}
		else {
			themeColor = rgb;
		}

		themeTintColor = themeColor;
		final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			themeTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), themeColor);
		}

		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		final ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private ImageButton playButton;
	private ImageButton stopButton;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Sets the mode on both the activity's and the service's playlists, since they may be separate
	 * objects, and stores it under PLAYLIST_MODE. A toast appears only for a non-empty message.
	 */
	private void setPlaybackMode(final Playlist.ShuffleMode playbackMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = playbackMode;
		}

		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = playbackMode;
		}

		final SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playbackMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the mode through its own setter, the activity playlist gets the field, and
	 * the mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private TextView trackTitleView;

	/**
	 * Records the text in statusText even when the view cannot be found, so it can still be saved
	 * and restored.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Acts only when the service plays this playlist. The title is refreshed only when
	 * trackTitleView is null, which playTrack and onStop arrange. While playing, it restarts the
	 * progressUpdater chain.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int audioCurrentPos = audioService.getPosition();
				String remainingTime = "0:00";

				if (audioCurrentPos != -1) {
					remainingTime = TimeFormatter.format(audioCurrentPos);
				}

				setTimeText(remainingTime);
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
			else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Moves the playlist cursor, then starts playback only when the adapter has an item at that
	 * index and the service is bound. Otherwise only the cursor changes. If the service has
	 * disconnected, the play intent is also used to bind again.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			// Cleared so updatePlaybackUi refreshes the title for the new track.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	private void setTimeText(final String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	private void showToast(final String message) {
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
	 * Leaves the time text visible after stopping, since the blinker may have stopped on an
	 * invisible tick.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Looks up the seek bar if needed and puts both it and the time text back to zero.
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
	 * Ignores every broadcast unless the service plays this activity's playlist. State changes
	 * update buttons, title, time and blinking, and then redraw the list so row states match.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Only react to the playlist of this activity
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
				final String currentState = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to be the exact name of a PlaybackState constant;
				// an unknown name throws IllegalArgumentException and null throws
				// NullPointerException.
				final AudioService.PlaybackState currentPlaybackState = AudioService.PlaybackState.valueOf(currentState);
				switch (currentPlaybackState) {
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

						// Clear status text
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						isSeekEnabled();
						isTimeShown();
						updatePlaybackUi();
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
			}
			else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
				// The position defaults to 0 when the extra is missing.
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(formatPosition(seekPosition));
				}
				else {
					isTimeShown();
					final int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
					setTimeText(formatPosition(seekPosition));
				}
			}
			else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingShown();
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
				// Empty text shows R.string.no_track. Non-empty text is blanked while the service
				// is stopped, unless the title already shows R.string.no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if (!"com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws for any other type.
	 */
	private String ringtoneTypeName(final int type) {
		int resID;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resID = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resID = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resID = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resID);
	}

	/**
	 * Requires mounted external storage, a playlist and a valid position. Live streams are
	 * refused, and so are ringtones on devices without telephony. The item, playlist folder and
	 * type are then handed to SetRingtoneService, which reports back through SetRingtoneReceiver.
	 */
	private void setRingtone(final int position, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) { // Devices without telephony have no ringtone
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
	 * absent.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Gives the manager an empty playlist that carries only the name, source, modes and owner,
	 * then asks it to fill that playlist from the four resource arrays and save the result to the
	 * JSON file. The answer arrives as PLAYLIST_EXPANDED or ERROR. The refresh animation starts
	 * now and stops on either answer.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev130378.app295281.Radio40968.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio40968_PlaylistManager.class);

		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio40968/radio_playlist_295281_130378_40968";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Radio40968_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio40968_track_files);
		expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio40968_track_titles);
		expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio40968_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio40968_track_types);
		expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio40968_playlist.json");
		expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		updateRefreshItem();
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, then scrolls to the row
	 * saved by savePlaylistPosition. A pending autoplay runs only when the service is stopped, or
	 * paused on a different playlist, so a paused track of this playlist is not restarted; the
	 * request is consumed either way.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio40968));
		}
		else {
			final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore list position
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) { // Autoplay track?
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The playlist is handed to the manager through the static setter before the SAVE intent is
	 * sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio40968.PlaylistManager.action.SAVE",
				null, this, Radio40968_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio40968_playlist.json");
		Radio40968_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise the animation is left
	 * for onCreateOptionsMenu through progressWhenReady.
	 */
	private void updateRefreshItem() {
		boolean startProgress = false;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		else {
			startProgress = true;
		}
		progressWhenReady = startProgress;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Handles manager results. LOADED and EXPANDED replace the playlist, reset repeat to OFF, keep
	 * the shuffle mode, merge with the service and redraw. LOADED also saves the playlist and
	 * refreshes the playback UI. NOT_LOADED triggers an expansion. EXPANDED and ERROR_EXPANDING
	 * stop the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app295281.Radio40968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Are we playing the same playlist?
				boolean playAfterEditing = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				final Playlist newPlaylist =
						Radio40968_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Set shuffle mode and repeat mode, then merge
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);

					refreshList();

					savePlaylist();

					if (playAfterEditing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isSeekEnabled();
					isTimeShown();
					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCacheEnabled();
				}
			}
			else if ("com.mivorio.dev130378.app295281.Radio40968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app295281.Radio40968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Are we playing the same playlist?
				boolean playAfterEditing = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				final Playlist newPlaylist =
						Radio40968_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Set shuffle mode and repeat mode, then merge
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);

					refreshList();

					if (playAfterEditing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}

				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev130378.app295281.Radio40968.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Ignore
			}
			else if ("com.mivorio.dev130378.app295281.Radio40968.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf needs the STATUS extra to be the exact name of a PlaylistStatus
					// constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Each tick flips the time text between visible and invisible; stopBlinking makes it visible
	 * again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	/**
	 * Reconciles the cache service's per-track states with the files on disk and the player, on a
	 * background thread, and returns whether any state changed. activity must be set before
	 * execute(), since every step reads through it. onPostExecute redraws the list only if
	 * something changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio40968 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean repainted = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// The two NetworkUtils flags gate the checks below: the first must be true before
				// a cached file counts as present, and the second must be true before a queued
				// item is downloaded.
				boolean wifiAvailable = NetworkUtils.isCacheAvailable();
				boolean mobileAvailable = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, each track is compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem audioItem = samePlaylist ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();

					int trackCount = activity.playlist.size();
					// The loop checks isCancelled on every track, so onStop's cancel ends the scan
					// early.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);

						if (trackItem != null) {
							String fromUri = trackItem.uri;
							boolean current = trackItem.isSameAs(audioItem);

							if (activity.cacheService.isTracked(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
								// A track marked cached whose file cannot be confirmed is marked
								// not cached. A DOWNLOADED track becomes cached when its file is
								// there and NONE otherwise.
								if (cacheItem.cached) {
									// Is the cached file still available?
									if (!(wifiAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										// Deleted, update the cache status
										activity.cacheService.setCached(fromUri, false);
										repainted = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										// Downloaded, update the cache status
										activity.cacheService.setCached(fromUri, true);
									}
									else {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}

									repainted = true;
								}

								CacheItem.CacheState cachedState = cacheItem.state;

								if (mobileAvailable && cachedState == CacheItem.CacheState.QUEUED) {
									// Start downloading the item in the background
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										activity.cacheService.download(trackItem.uri);
									}
								}
								else if ((cachedState == CacheItem.CacheState.PLAYING ||
										cachedState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !current)) {
									// Reset the playing state
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									repainted = true;
								}
							}

							// The service's current track is then set to STREAMING, PLAYING or
							// PAUSED to match the player.
							if (samePlaylist && current) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
									repainted = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									repainted = true;
								}
							}
						}
					}
				}
				else {
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);

						if (trackItem != null) {
							String fromUri = trackItem.uri;

							if (activity.cacheService.isTracked(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
								if (cacheItem.cached) {
									// Is the cached file still available?
									if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									// Deleted, update the cache status
									activity.cacheService.setCached(fromUri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										// Downloaded, update the cache status
										activity.cacheService.setCached(fromUri, true);
									}
									else {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
								}
								repainted = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			return new Boolean(repainted);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// result is the Boolean returned by doInBackground.
			Boolean repainted = (Boolean) result;
			if (!isCancelled() && repainted && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
