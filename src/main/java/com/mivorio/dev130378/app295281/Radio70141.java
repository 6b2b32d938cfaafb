/*
 * Lists a radio playlist, plays it through the bound AudioService and offers per-track actions:
 * track info, sharing, caching and setting a system sound. The playlist is built from resource
 * arrays or, when expandable, is loaded, expanded and saved by Radio70141_PlaylistManager, whose
 * local broadcasts replace the playlist field and pass it to the service. onStart binds the
 * service and registers the receivers, and onStop undoes both. Showing DIALOG_GETTING_TRACK_INFO
 * with pendingAudioItem set starts a fetch, and its result fills the fields that DIALOG_TRACK_INFO
 * displays. A sound request may pass through the write-settings screen and then a storage
 * permission request, carried by pendingRingtoneType and pendingTrackIndex.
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
 * Serves as the list adapter's click and context-menu listener. refreshPlaylistAdapter passes the
 * activity itself three times to AudioListAdapter, together with the playlist and the row layout.
 */
public class Radio70141 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    /**
     * Name of the shared preferences file reached through getAudioPreferences. setShuffleMode
     * writes PLAYLIST_MODE to it and setRepeatMode writes REPEAT_MODE.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev130378.app295281.AudioActivity";
    /**
     * Keys in the activity's own getPreferences file. savePlaybackState writes all three on every
     * pause. refreshPlaylistAdapter reads back only STATE_LIST_INDEX, to restore the scroll
     * position.
     */
    private static final String STATE_PLAYING_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    private static final String STATE_LIST_INDEX = "listIndex";

    //region MivorioActivity overrides
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        // -1 means no swatch colour was found. The controls keep their current background, but
        // text colours are still reapplied.
        if (toolbarColor != -1)
        {
            // The swatch colour is stored in toolbarColor as well as applied, so the field keeps
            // the last colour that was found.
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        // Text colours are refreshed even when the swatch had no colour. A textColor of -1 makes
        // applyThemeColors fall back to the toolbar theme.
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio70141_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        // After the superclass handles the delayed load, the ad goes into the same contentAdLayout
        // that onCreate fills.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // This flag is set only while the activity is being retained across a configuration
        // change. onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is created before anything else, because onStart registers
        // and onStop unregisters all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio70141_activity_title);

        // The controls area starts as a ViewStub. It is replaced here by the radio_controls
        // layout, so the play, pause and stop lookups below find views only after this inflation.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 keeps the inflated layout's own id instead of replacing it with
            // the stub's id.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The button fields may already be set, so findViewById is skipped for them. Each listener
        // is attached only when the view exists in the inflated controls layout.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that changes to the adapter's contents do not change the
        // list's own size. The many notifyDataSetChanged calls then need no re-measure of the list
        // view.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks "not chosen yet". The default index is resolved only once.
        if (accentIndex == -1)
        {
            accentIndex = AppResources.getAccentColor(this);
        }
        // Becomes true only when a pending item was restored. Its sole effect is to force a max
        // age of 0 in the loadPlaylist call below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling "LastBad7Html" must match the one used in onSaveInstanceState, or
            // the value is silently lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null pending item means a track-info fetch was in progress when the activity
            // was destroyed. onPrepareDialog uses it to restart the fetch.
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingAudioItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The default 0 covers bundles saved while the dialog was closed, because the scroll
            // key is written only while it shows.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text also pushes it into the title view, because the view
            // itself is not saved.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent launchIntent = getIntent();
        // Launch extras are read only on a fresh start. After recreation autoPlayTrack keeps its
        // default of -1, so a restored activity does not start the requested track a second time.
        if (launchIntent != null && savedInstanceState == null)
        {
            // -1 means "no auto-play request". playTrack treats any value of 0 or more as a track
            // index, in refreshPlaylistAdapter or once the service connects.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is off by default. Only an explicit request elsewhere sets it.
        pendingAutoPlay = false;
        // When the playlist manager is already loading, no new load or build is started here. The
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will deliver the playlist later. This
        // avoids queueing a second request for the same file.
        if (!Radio70141_PlaylistManager.isLoading(this))
        {
            // Whether the playlist is expandable is decided from the track types and files arrays.
            // An expandable list comes from the manager through loadPlaylist. Any other list is
            // built directly from the resource arrays below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio70141_track_types, R.array.Radio70141_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A max age of 0 is used when a track-info dialog is showing or being fetched
                // after recreation. Otherwise the day-long limit from IMS_PER_DAY applies.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : IMS_PER_DAY);
            }
            else
            {
                // Create the playlist and populate the list
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Name, source, repeat mode and owner class match what expandPlaylist sets, so a
                // playlist built here and one expanded later carry the same settings.
                builder.name = "Radio70141/radio_playlist_295281_130378_70141";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio70141_track_files,
                        R.array.Radio70141_track_titles,
                        R.array.Radio70141_track_descriptions,
                        R.array.Radio70141_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The shuffle mode is read before the playlist exists, so getShuffleMode cannot
                // use this playlist here.
                resourceBuilder.shuffleMode = getShuffleMode();
                // Repeat is fixed at OFF when the playlist is built. Later changes go through
                // setRepeatMode.
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // The service is not yet bound while onCreate runs, so this call only installs the
                // adapter and restores the saved scroll position. Any auto-play waits for
                // onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // A restored bundle already carries playlistExpandable and needRefreshAction. They are
            // only recomputed on a fresh start, so restored values are not overwritten.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio70141_track_types, R.array.Radio70141_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion that is still running from before recreation keeps its refresh
            // animation going. If the menu item does not exist yet, the animation is deferred
            // through startProgressWhenReady.
            if (Radio70141_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // With the music stream chosen, the hardware volume keys adjust playback volume while this
        // screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(Radio70141.this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to resolve the text colour from the toolbar theme instead of
        // using a swatch colour.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy()
    {
        // The running metadata task is cancelled so it does not post results into a destroyed
        // activity. Clearing the pending item stops a later dialog from restarting the fetch.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        // Only the reference is dropped here. Unbinding already happened in onStop whenever
        // serviceBound was set.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        // The request code matches the one passed to startActivityForResult in
        // requestWriteSettingsPermission.
        case REQUEST_WRITE_SETTINGS:
            // Returning from the system write-settings screen resumes the sound assignment that
            // was deferred in requestWriteSettingsPermission. Both pending values must still be
            // set. A denial clears them, so no stale request runs later.
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    // This may lead on to a storage permission request, since
                    // setSoundWithPermission checks that permission next and stores the pending
                    // values again.
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
            break;
        default:
            break;
        }
        // The superclass is called after this screen's own handling, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The superclass saves first. Every key below belongs to this screen and is read back in
        // onCreate.
        super.onSaveInstanceState(outState);
        // The pending item is saved only when non-null. onCreate reads its absence as "no fetch in
        // progress".
        if (pendingAudioItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        // Saved even when null. onCreate then restores null, which makes isNewBadHtml treat every
        // non-null URL as new.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing. Otherwise the last
        // stored value in trackInfoScrollY is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View root = trackInfoView.findViewById(R.id.scrollview);
            if (root != null)
            {
                trackInfoScrollY = root.getScrollY();
                // This key is written only here. That is why onCreate falls back to 0 when the
                // dialog was closed at save time.
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and playback state are saved on every pause so refreshPlaylistAdapter
        // can restore the scroll position.
        savePlaybackState();
        // The retain flag lasts only from onRetainCustomNonConfigurationInstance until the next
        // pause.
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On restart an expandable playlist is refreshed: an EXPANDED status triggers a new
        // expansion, and a SAVED status reloads the file if it is under a day old. Any other
        // status leaves the list as it is.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            // The status comes from the manager's stored state, not from this instance, so it
            // reflects whatever the manager last did with the playlist file.
            PlaylistStatus status = Radio70141_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // Expanding rebuilds the list from resources, starts the refresh animation and
                // saves the result to PLAYLIST_FILENAME.
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(IMS_PER_DAY);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is read again on every start, so a preference change made elsewhere
        // applies when the screen returns.
        preferredStreamMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding guards against a second bindService call while the first connection is
        // still pending. Both flags are reset only in onStop after unbinding.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null, this,
                    AudioService.class);
            // Player type 3 is the value this screen always sends to AudioService. The same value
            // is also assigned to audioService.playerType throughout this class.
            intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running. serviceBound becomes true
            // only when onServiceConnected runs, so until then audioService may still be null.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so start and stop stay paired and no receiver is registered twice.
        if (audioServiceReceiver == null)
        {
            // Only these five actions reach AudioServiceReceiver. The receiver still drops all of
            // them while the service is playing another playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            // PLAYLIST_LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR are the manager's answers to
            // the LOAD, EXPAND and SAVE requests this screen sends.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app295281.Radio70141.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio70141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio70141.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio70141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio70141.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The playback UI is refreshed here too, since the service may already be bound from an
        // earlier start.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless a save is already running, so the next
        // start can reload it with loadPlaylist.
        if (playlistExpandable)
        {
            if (!Radio70141_PlaylistManager.isBusy(this))
            {
                // Saving hands the current playlist field to the manager just before the request.
                // The file therefore captures the playlist as this screen last held it.
                savePlaylist();
            }
        }
        // Cancelling the cache sync before unbinding stops it from touching the cache service
        // after it is gone.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
            // Unbinding is done before the receivers are removed. Broadcasts that arrive in
            // between are still handled, but they find serviceBound already false.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so the next lookup finds the current views again through
        // findViewById.
        trackTitleView = null;
        seekBar = null;
        // Stopping also clears startProgressWhenReady, so a menu rebuilt later does not restart
        // the animation on its own.
        stopRefreshAnimation();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        // Built once and then reused by showDialog until a removeDialog call. The OK button and
        // cancel both leave the inflated view in place for the next preparation.
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill its fields
            // and onSaveInstanceState can read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Clearing showingTrackInfo on both OK and cancel keeps
                            // onSaveInstanceState from reopening the dialog after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        case DIALOG_GETTING_TRACK_INFO:
            // The progress dialog is indeterminate because the fetch reports no progress. Its only
            // way out besides the result is the cancel listener below.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog stops the fetch and drops the pending item.
                    // The dialog is removed so the next request builds a new one.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingAudioItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog call, unlike onCreateDialog. That is why
        // per-request work, such as starting the fetch, lives here.
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // The fields are filled only while showingTrackInfo is set. Each section (heading,
            // divider line, text) is shown only when its string is non-empty, and is hidden as a
            // group otherwise.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A null or empty title falls back to a placeholder string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // The same three local references are reused for each section in turn: artist,
                // album, year, shoutcast and description.
                View divider, line;
                TextView textView;

                // Artist section. It is shown only for a non-empty trackInfoArtist, and the
                // heading, line and text are hidden together otherwise.
                divider = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album section, with the same show-or-hide rule as the artist section.
                divider = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year section, with the same show-or-hide rule.
                divider = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast section. showTrackInfo fills it with status, listener and bitrate
                // lines when a stream query returned real stream info.
                divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description section. The saved scroll offset is reapplied only when there is a
                // description to show.
                divider = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Scrolling is posted so it runs after layout has measured the new
                            // description text. An immediate scrollTo would be ignored or clamped.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // trackInfoScrollY is read when the posted runnable runs, not
                                    // when it is posted. A value restored from the saved state is
                                    // therefore the one applied.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // Dialog preparation also starts the metadata fetch. The fetch result removes this
            // progress dialog and opens DIALOG_TRACK_INFO.
            final AudioItem item = pendingAudioItem;
            if (item != null)
            {
                // Live streams are queried for stream info by URI. All other items have their file
                // metadata read from an asset or from a remote URI.
                if (item.type.isLiveStream())
                {
                    // A live-stream URL that equals lastBadHtml skips the network query and shows
                    // the item with empty stream info.
                    if (isNewBadHtml(item.uri))
                    {
                        // The item is kept pending so a recreation during the query can restart
                        // it.
                        pendingAudioItem = item;
                        StreamInfoTask.PlayerListener listener = new Radio70141_TrackInfoPlayerListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        // The task is stored before execute, so a cancel from the progress dialog
                        // or from onDestroy can reach it while it runs.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        // StreamInfo.empty() is the identity showTrackInfo checks for. The dialog
                        // then shows only the item's title and description, and the progress
                        // dialog is removed from a posted runnable.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingAudioItem = item;
                    MetadataCallback trackDetailsListener = new Radio70141_TrackInfoMetadataCallback(this, item);
                    // An asset path is prefixed with the playlist folder when one is set, for
                    // example folder "audio" and uri "a.mp3" give "audio/a.mp3".
                    if (item.isAsset())
                    {
                        MetadataTask metadata = new MetadataTask(trackDetailsListener);
                        // The task is recorded before openFd, so the catch block has a single
                        // place to clear when the descriptor cannot be opened.
                        trackInfoTask = metadata;
                        try
                        {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                path = folder + "/" + path;
                            }
                            // getAssets().openFd throws IOException when the path cannot be
                            // opened. Control then goes to the catch block before the task is ever
                            // executed.
                            metadata.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // The task and the pending item are cleared before the error runnable
                            // is posted, so a recreation in between does not restart the failed
                            // fetch.
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            if (handler != null)
                            {
                                // Posting defers the error handling until onPrepareDialog has
                                // returned.
                                handler.post(new Radio70141_TrackInfoErrorRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Items that are neither live streams nor assets have their metadata read
                        // from item.uri by RemoteInfoTask, with the same callback as the asset
                        // path.
                        RemoteInfoTask remoteMetadata = new RemoteInfoTask(trackDetailsListener);
                        trackInfoTask = remoteMetadata;
                        remoteMetadata.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // If no item is pending there is nothing to fetch, so the progress dialog is
                // removed at once and the case is logged.
                if (handler != null)
                {
                    handler.post(new Radio70141_TrackInfoToastRunnable(this));
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is promoted to the action bar when visible and removed entirely when not.
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. Keeping a reference lets the
        // refresh animation start here when it was requested before the menu existed.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed, for example by expandPlaylist in
            // onCreate, is started here now that refreshMenuItem is set.
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled decides whether the superclass also sees the selection. Any case that leaves it
        // false falls through to super.onOptionsItemSelected.
        boolean handled = false;
        int id = item.getItemId();
        switch (id)
        {
        case R.id.goto_current_track:
            // This screen offers no jump to the current track. The item always answers with the
            // no_current_track toast.
            Toast.makeText(Radio70141.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.repeat_mode_off:
            // The repeat items count as handled only when a playlist exists. Otherwise the
            // selection goes on to the superclass.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            // The shuffle cases do not set handled, so the superclass also receives these
            // selections.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.refresh:
            // The list position is saved before the rebuild, so refreshPlaylistAdapter can scroll
            // back to it once PLAYLIST_EXPANDED arrives.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio70141");
            Analytics.logEvent("Radio", "Refresh", null);
            handled = true;
            break;
        case R.id.share:
            // The share text is built from the service's now-playing text and public URI first.
            // Otherwise it comes from this playlist's current item. If both are empty, the app
            // name is used.
            String shareText = "";
            if (audioService != null && audioService.hasTrack())
            {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track)))
                {
                    shareText = getString(R.string.listening_to, trackName);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.hasShareableUri())
                {
                    if (shareText.length() > 0)
                    {
                        shareText += " ";
                    }
                    shareText += item2.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                shareText = describeItem(playlist.getCurrentItem());
            }
            if (shareText.length() == 0)
            {
                shareText = getString(R.string.listening_to, AppResources.getAppName(this, accentIndex));
            }
            // A plain-text ACTION_SEND is started directly, without a chooser, and carries only
            // EXTRA_TEXT.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null)
            {
                // The stop request goes through startService with the service's own stop action.
                // This happens only while a service reference exists.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context menu items carry the track position as their item id and the action as their
        // group id. An id of -1 is not a track entry.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group)
        {
        case RINGTONE_GROUP_ID:
            // Each sound group acts only while its enabled flag is set. Ringtone, notification and
            // alarm start disabled and share starts enabled.
            if (ringtoneEnabled)
            {
                // A write-settings grant is needed before any sound type can be set. Without it
                // the request goes through the system settings screen first.
                if (canWriteSettings())
                {
                    // With write-settings access already granted, the request goes straight to the
                    // storage permission check and the sound assignment.
                    setSoundWithPermission(RINGTONE_GROUP_ID, position);
                }
                else
                {
                    requestWriteSettingsPermission(RINGTONE_GROUP_ID, position);
                }
            }
            break;
        case NOTIFICATION_GROUP_ID:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                {
                    setSoundWithPermission(NOTIFICATION_GROUP_ID, position);
                }
                else
                {
                    requestWriteSettingsPermission(NOTIFICATION_GROUP_ID, position);
                }
            }
            break;
        case ALARM_GROUP_ID:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                {
                    setSoundWithPermission(ALARM_GROUP_ID, position);
                }
                else
                {
                    requestWriteSettingsPermission(ALARM_GROUP_ID, position);
                }
            }
            break;
        case SHARE_GROUP_ID:
            // The share text is built by describeItem for the chosen row, not for the track the
            // service is playing.
            if (shareEnabled)
            {
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        String shareText = describeItem(item2);
                        if (shareText.length() == 0)
                        {
                            shareText = getString(R.string.listening_to, AppResources.getAppName(this, accentIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                {
                    startActivity(intent);
                }
            }
            break;
        case PLAY_GROUP_ID:
        case PLAY_CACHED_GROUP_ID:
            // Both play groups take the same path. Whether the cached copy is used is left to the
            // service.
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio70141");
            break;
        case PAUSE_GROUP_ID:
            if (audioService != null && playlist != null)
            {
                // Pause, stop and reset act on the service only when it is playing this playlist
                // and the chosen row is the current track.
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                // Both the playlist match and the row check must pass. A pause chosen on another
                // row, or while another playlist plays, does nothing.
                if (playing)
                {
                    // Player type and auto-play are set on the service before the intent is sent,
                    // in the same order as every other playback request.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case STOP_GROUP_ID:
            if (audioService != null && playlist != null)
            {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                if (playing)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case RESET_PROGRESS_GROUP_ID:
            if (audioService != null && playlist != null)
            {
                boolean reset = false;
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                if (playing)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The service position is reset only for the current track. For any other row
                    // only the cached progress is cleared. Either way the list is refreshed to
                    // show the change.
                    audioService.reset();
                    if (audioCacheService != null)
                    {
                        // The cached progress for the current track is zeroed as well, so the row
                        // and the service agree after the reset.
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                    }
                    reset = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress2(playlist.getUri(position), 0);
                    reset = true;
                }
                if (reset)
                {
                    // The list is redrawn only when something was reset. Without a cache service,
                    // a row other than the current one is left unchanged.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case TRACK_INFO_GROUP_ID:
            if (playlist != null)
            {
                AudioItem item2 = playlist.getItem(position);
                if (item2 != null)
                {
                    // Live and non-live items are both shown. onPrepareDialog makes the choice
                    // between them when it starts the fetch.
                    item2.type.isLiveStream();
                    // The item must be stored before showDialog, because onPrepareDialog reads
                    // pendingAudioItem to choose and start the fetch.
                    pendingAudioItem = item2;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        case ENQUEUE_GROUP_ID:
            // Unlike the cache group, enqueue has no intent fallback. It does nothing while the
            // cache service is unbound.
            if (playlist != null && audioCacheService != null)
            {
                AudioItem item2 = playlist.getItem(position);
                if (item2 != null)
                {
                    audioCacheService.download(item2.uri);
                }
            }
            break;
        case CACHE_GROUP_ID:
            if (playlist != null)
            {
                AudioItem item2 = playlist.getItem(position);
                // Only downloadable items that are not live streams can be cached. When the cache
                // service is not bound, the request goes through a DOWNLOAD intent instead.
                if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(item2.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item2.uri);
                        // AUTOPLAY false makes this a plain download, unlike the cache-and-play
                        // group, which sends true together with a play intent.
                        intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        case CACHE_AND_PLAY_GROUP_ID:
            if (playlist != null)
            {
                AudioItem item2 = playlist.getItem(position);
                if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
                {
                    // Fresh request codes keep the play and load PendingIntents distinct from
                    // earlier ones, so an older intent's extras are not reused.
                    int rc = IdGenerator.next();
                    // The playlist and the title are captured once, so the intents built below all
                    // refer to the same values.
                    Playlist currentPlaylist = playlist;
                    String pendingTitle = item2.title;
                    Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY", null, this,
                            AudioService.class);
                    // The play intent names the track by its position and the playlist by its id,
                    // which lets the service start it after the download.
                    intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null)
                    {
                        intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    // The manager prefix is sent along, so the service knows which playlist
                    // manager the load intent below belongs to.
                    intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio70141_PlaylistManager.getPackagePrefix());
                    if (pendingTitle != null && !pendingTitle.isEmpty())
                    {
                        intent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", pendingTitle);
                    }
                    // The load intent travels with the play intent, so the service can reload this
                    // playlist from its file before playing.
                    Intent loadIntent = Radio70141_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                    // The load PendingIntent uses its own fresh request code, separate from rc, so
                    // the two PendingIntents for the same service stay distinct.
                    intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT", loadPending);
                    // Flags 0 means neither FLAG_UPDATE_CURRENT nor FLAG_CANCEL_CURRENT. The fresh
                    // request code is what keeps this PendingIntent separate.
                    PendingIntent playIntent = PendingIntent.getService(this, rc, intent, 0);
                    if (playIntent != null)
                    {
                        // The download autoplays through playIntent. The bound service is called
                        // directly, and an intent is started when it is not bound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(item2.uri, false, true, playIntent);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio70141");
                    }
                    else
                    {
                        // A null PendingIntent ends the request with a toast, and no download is
                        // started.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case UNCACHE_GROUP_ID:
            if (playlist != null)
            {
                AudioItem item2 = playlist.getItem(position);
                if (item2 != null)
                {
                    if (audioCacheService != null)
                    {
                        // A bound cache service deletes the file directly. Otherwise a DELETE
                        // intent carrying the URI asks the service to do it.
                        audioCacheService.deleteCachedFile(item2.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item2.uri);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        // Every handled group reports true, including groups whose flag was off or whose
        // preconditions failed.
        return true;
    }
    //endregion MivorioActivity overrides

    //region Class definitions
    /* package */ final class CacheSyncTask extends AsyncTask
    {
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Members

        Radio70141 activity;

        ///////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Overrides/implementations

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // changed becomes true whenever any cache entry is rewritten. onPostExecute redraws
            // the list only in that case.
            boolean changed = false;
            // Nothing is synced without both a playlist and a bound cache service. The task then
            // returns false.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // A tracked file counts as cached only while isCacheAvailable returns true and the
                // file exists. With isCacheAvailable false, every cached entry is marked uncached
                // even if its file is present.
                boolean isCellular = NetworkUtils.isCacheAvailable();
                // isDownloadAllowed gates only the QUEUED case below. Cached-flag checks run
                // whether or not downloads are allowed.
                boolean isOnline = NetworkUtils.isDownloadAllowed();
                // With an audio service the loop also fixes QUEUED, STREAMING and PLAYING states
                // and rewrites the current track. Without one, only the cached flag and DOWNLOADED
                // states are reconciled.
                if (activity.audioService != null)
                {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() matches no real item when another playlist is playing, so
                    // no row counts as current.
                    AudioItem audioItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    CacheItem cacheItem;
                    String track;

                    int max = activity.playlist.size();
                    for (int i = 0; i < max; ++i)
                    {
                        // Cancellation is checked once per item, so a cancel stops the sync at the
                        // next track and leaves the earlier changes in place.
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            track = item.uri;
                            // isCurrentItem compares each row with the service's item. With
                            // another playlist playing it is compared with AudioItem.empty(), so
                            // no row matches.
                            boolean isCurrentItem = item.isSameAs(audioItem);
                            // Untracked URIs are skipped, so only tracks the cache service already
                            // knows are ever rewritten. The current track is the exception,
                            // handled below.
                            if (activity.audioCacheService.isTracked(track))
                            {
                                cacheItem = activity.audioCacheService.getCacheItem(track);
                                if (cacheItem.cached)
                                {
                                    boolean isCached = isCellular && activity.cacheFileExists(cacheItem.fileName);
                                    if (!isCached)
                                    {
                                        // A cached flag whose file check fails is cleared. The
                                        // entry stays tracked, with its state unchanged.
                                        activity.audioCacheService.setCached(track, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // A DOWNLOADED track that is not yet marked cached is either
                                    // promoted to cached or reset to NONE, depending on whether
                                    // the file check passes.
                                    switch (cacheItem.state)
                                    {
                                    case DOWNLOADED:
                                        boolean isCached = isCellular && activity.cacheFileExists(cacheItem.fileName);
                                        if (isCached)
                                        {
                                            activity.audioCacheService.setCached(track, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(track, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                        break;
                                    }
                                }
                                // cacheItem was fetched before any setStatus call above, so this
                                // switch acts on the state read at the start of the pass.
                                switch (cacheItem.state)
                                {
                                // Queued tracks start downloading only while online, and only when
                                // they are downloadable and not live.
                                case QUEUED:
                                    if (isOnline)
                                    {
                                        if (item.isDownloadable() && !item.type.isLiveStream())
                                        {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                    break;
                                case STREAMING:
                                case PLAYING:
                                    // A STREAMING or PLAYING state left on a track that is no
                                    // longer current is downgraded to STOPPED.
                                    if (!isPlayingThisPlaylist || !isCurrentItem)
                                    {
                                        activity.audioCacheService.setStatus(track, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                    break;
                                }
                            }
                            // The current track's state is rewritten from the live service state.
                            // It may override the STOPPED set just above on the same pass.
                            if (isPlayingThisPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    // isStreaming selects STREAMING over PLAYING, so a current
                                    // track playing from the network is marked differently from
                                    // one playing from a file.
                                    CacheItem.CacheState pendingState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setStatus(track, pendingState);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(track, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Same reconciliation as above, minus every step that needs the audio service.
                    CacheItem cacheItem;
                    String track;

                    int max = activity.playlist.size();
                    for (int i = 0; i < max; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            track = item.uri;
                            if (activity.audioCacheService.isTracked(track))
                            {
                                cacheItem = activity.audioCacheService.getCacheItem(track);
                                if (cacheItem.cached)
                                {
                                    boolean isCached = isCellular && activity.cacheFileExists(cacheItem.fileName);
                                    if (!isCached)
                                    {
                                        activity.audioCacheService.setCached(track, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    switch (cacheItem.state)
                                    {
                                    case DOWNLOADED:
                                        boolean isCached = isCellular && activity.cacheFileExists(cacheItem.fileName);
                                        if (isCached)
                                        {
                                            activity.audioCacheService.setCached(track, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(track, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The result is boxed because the raw AsyncTask passes Object values from
            // doInBackground to onPostExecute.
            return new Boolean(changed);
        }

        /**
         * Nothing is undone on cancel. Cache-service calls already made stay in effect and the
         * list is not redrawn.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean refreshList = (Boolean) result;
            // A cancelled task never redraws the list, even if it already recorded changes.
            if (!isCancelled() && refreshList)
            {
                // The list is redrawn through the adapter on the UI thread, once per sync pass
                // that changed anything.
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action is read before the playlist check, but nothing is done with it until that
            // check passes.
            String action = intent.getAction();
            // Broadcasts from the shared audio service are ignored unless it is playing this
            // screen's playlist.
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                case Playing:
                    // refreshPlaybackUi also starts the one-second progress polling while the
                    // service reports that it is playing.
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    // Playing stops the time blink and leaves the time visible. Paused starts the
                    // blink.
                    if (blinkController != null && currentTimeView != null)
                    {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkController != null)
                    {
                        blinkController.start();
                    }
                    break;
                case Stopped:
                    // The seek bar is looked up again here because onStop drops the cached
                    // reference.
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    // The time text goes back to 0:00 together with the seek bar, so both show the
                    // start of the track after a stop.
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkController != null && currentTimeView != null)
                    {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // When playback stops, the title is cleared unless it already shows the
                    // no-track placeholder.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                case Preparing:
                    if (audioService != null)
                    {
                        // The title is taken from the service while preparing, before any
                        // NOW_PLAYING_TEXT_CHANGED broadcast arrives.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkController != null && currentTimeView != null)
                    {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                default:
                    break;
                }
                // Every state broadcast redraws the list, including states that no case handles,
                // so the rows are rebound against the new service state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The same position value feeds the seek bar progress and, through
                    // TimeFormatter, the time text.
                    int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else // No seek bar, just update time
                {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // A missing extra yields null, which the check below treats like empty text.
                String text = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows the placeholder. A text arriving while stopped is
                // blanked so it does not overwrite a cleared title.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title and, through setTrackTitle, statusText, so
                // it survives a recreation. A missing message leaves the title as it was.
                String message = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app295281.Radio70141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service takes the new playlist when it has no playlist or is already on this
                // one. This check runs before this screen's playlist field is replaced.
                boolean ourPlaylistLoaded = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF, while shuffle keeps the current mode from
                // getShuffleMode. That call still reads the old playlist field, because the swap
                // happens after it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is read from the manager's static holder rather than from
                // the broadcast itself.
                Playlist loadedPlaylist = Radio70141_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The playlist is handed to the service, possibly with its current index
                    // moved, before the adapter redraws with it.
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A freshly loaded playlist is saved back again so the file holds the
                    // reapplied shuffle and repeat modes.
                    savePlaylist();
                    // ourPlaylistLoaded was computed against the old playlist field, before the
                    // swap above.
                    if (ourPlaylistLoaded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The playback UI is refreshed with the new playlist. A paused service then
                    // restarts the blinking time display.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app295281.Radio70141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // A failed or stale load falls back to expanding the playlist from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app295281.Radio70141.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Checked before the swap, for the same reason as in the loaded case.
                boolean ourPlaylistExpanded = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio70141_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Unlike the loaded case, an expanded playlist is not saved again here.
                    // Expansion already asked the manager to save through SAVE_AFTER_EXPANDING.
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (ourPlaylistExpanded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops even when no playlist was delivered, so it cannot
                // spin forever.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev130378.app295281.Radio70141.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app295281.Radio70141.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String s = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if (s != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status)
                    {
                    // Saving and loading errors are received but change nothing on screen.
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        // Only an expansion error stops the animation. Load and save errors leave
                        // the UI unchanged.
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        /**
         * The loaded playlist is handed to the service. When the service is playing a matching but
         * different playlist object, its current track is carried over. The index is looked up by
         * item and then by URI, and is applied only if valid.
         */
        private void applyLoadedPlaylist(Playlist loadedPlaylist)
        {
            // Without a service there is nothing to hand over, and the loaded playlist is left
            // untouched.
            if (audioService != null && loadedPlaylist != null)
            {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null)
                {
                    Playlist.prepare();

                    // Both callers set the playlist field to loadedPlaylist first, so this
                    // compares the service's playlist with the new one. Only when they differ is
                    // the current index carried over.
                    if (!playingPlaylist.isEqualTo(playlist))
                    {
                        if (!playingPlaylist.isSamePlaylist(loadedPlaylist))
                        {
                            // A service playlist that neither is nor matches the loaded one is
                            // left alone.
                            return;
                        }
                        // Example: the service's playlist has index 2, but its item there differs
                        // from the service's current item. The lookup goes by item, then by URI;
                        // if "b.mp3" is found by URI at 5, the loaded playlist's index becomes 5.
                        int index = playingPlaylist.getCurrentIndex();
                        if (index == -1 || !AudioItem.areSame(playingPlaylist.getItem(index),
                                audioService.getCurrentItem()))
                        {
                            AudioItem item = audioService.getCurrentItem();
                            index = item != null ? loadedPlaylist.indexOf(item) : -1;
                            if (index == -1 && item != null)
                            {
                                index = loadedPlaylist.indexOfUri(item.uri);
                            }
                        }
                        // An index of -1, meaning not found, or any out-of-range value leaves the
                        // loaded playlist's own current index unchanged.
                        if (loadedPlaylist.isValidIndex(index))
                        {
                            loadedPlaylist.setCurrentIndex(index);
                        }
                    }
                    // The service's playback state is copied even when no index was carried over,
                    // so the new playlist reports the same state.
                    loadedPlaylist.playerState = audioService.getState();
                }
                // The service always receives the loaded playlist here, including when it had no
                // playlist before.
                audioService.setPlaylist(loadedPlaylist);
                audioService.playerType = 3;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Both ringtone outcomes are received, but neither changes anything on this screen.
            if ("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    //endregion Class definitions

    //region Event handlers
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The permission request code is the sound group id, so the code selects the sound type.
        // The pending values are cleared afterwards whatever the result.
        switch (requestCode)
        {
        case RINGTONE_GROUP_ID:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // The track index comes from pendingTrackIndex, which setSoundWithPermission
                // stored before asking.
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case NOTIFICATION_GROUP_ID:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case ALARM_GROUP_ID:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored, for example a click on a row being removed.
        if (position < 0)
        {
            return;
        }

        // Playing a row moves the playlist's current index even when the service is not bound yet.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio70141");
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        switch (view.getId())
        {
        case R.id.play:
            if (audioService != null)
            {
                // The service is given this screen's playlist before the play request, so Play
                // always switches it to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Sends the playlist's current index as it stands, or 0 when there is no playlist.
                intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio70141");
            }
            break;
        case R.id.pause:
            if (audioService != null)
            {
                // Pause and stop are sent even while the service plays another playlist. Only
                // previous and next check isPlayingThisPlaylist.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.prev:
            // Previous and next go through the service only when it is playing this playlist.
            // Otherwise only the local playlist selection moves and the list is redrawn.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    // Moving locally changes only the highlighted row. Nothing starts playing
                    // until Play or a row click.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Radio70141.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
        case R.id.next:
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    // MANUAL tells the playlist that the user asked for the advance, not the end
                    // of a track.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Radio70141.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
        case R.id.indicator_shuffle:
            // Shuffle toggles between SEQUENTIAL and SHUFFLE starting from getShuffleMode, which
            // prefers the playlist's mode, then the service's, then SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
        case R.id.indicator_repeat:
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
            // mode counts as OFF, so a click selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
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
            break;
        default:
            break;
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            // Invalid positions get no menu entries and no header at all.
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    // Only track info, ringtone, notification, alarm and share entries are added.
                    // The play, cache and other groups that onContextItemSelected handles are not
                    // offered by this menu.
                    menu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry is offered only on devices with a phone radio.
                if (ringtoneEnabled && isCellularDevice())
                {
                    menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled)
                {
                    menu.add(NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled)
                {
                    menu.add(ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds a reference to the service, which this screen then keeps as
            // audioService. onDestroy nulls that field.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceBound is set only now, so onStop unbinds just a connection that actually
            // completed.
            serviceBound = true;
            refreshPlaybackUi();
            // A service already paused on this playlist resumes the blinking time display as soon
            // as the screen reconnects.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkController != null)
                {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist loadedPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches replaces this screen's copy so both
                // share one object. An empty or missing one is replaced by this screen's playlist.
                if (loadedPlaylist != null && loadedPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(loadedPlaylist))
                    {
                        playlist = loadedPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is switched to the service's copy too, so the list and the
                        // service share one playlist object.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                }
                else
                {
                    // An empty or missing service playlist is replaced by this screen's, and
                    // auto-play is turned off for it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Pending auto-play runs once the service is available and is then cleared, so it
                // cannot fire twice.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cache service reference comes through the binder's serviceRef, the same way as
            // for the audio service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache service switches to the shared cache file and then merges this screen's
            // file into it. The merge depends on the switch having run first.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio70141_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Losing the cache service also drops the pending loader.
            pendingTask = null;
        }
    };
    //endregion Event handlers

    //region Helper methods
    private void savePlaybackState()
    {
        // Nothing is saved before the layout manager exists, so a pause during early setup keeps
        // the previously saved values.
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, so position 0 is stored instead.
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == -1)
            {
                top = 0;
            }
            // getPreferences uses a file private to this activity, separate from the audio
            // preferences file named by SHARED_PREFS_NAME.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(STATE_LIST_INDEX, top);
                    if (playlist != null)
                    {
                        // The stored state is the playlist's player state and current index.
                        editor.putString(STATE_PLAYING_STATE, playlist.playerState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Enqueues a service call to load a playlist; executes asynchronously
     *
     * @param maxAgeMillis the maximum age of the loaded playlist in milliseconds
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent i = new Intent("com.mivorio.dev130378.app295281.Radio70141.PlaylistManager.action.LOAD", null, this,
                Radio70141_PlaylistManager.class);
        i.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The receiver expands
        // the playlist instead on the latter.
        i.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Enqueues a service call to expand a playlist; executes asynchronously
     */
    private void expandPlaylist()
    {
        // The application context is used for the expand intent, unlike the load and save
        // requests, which use the activity.
        Intent i = new Intent("com.mivorio.dev130378.app295281.Radio70141.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio70141_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio70141/radio_playlist_295281_130378_70141";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The manager is handed an empty playlist carrying this screen's name, modes and owner
        // class, and fills it from the resource arrays. SAVE_AFTER_EXPANDING makes it write the
        // result to PLAYLIST_FILENAME.
        Radio70141_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", R.array.Radio70141_track_files);
        i.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio70141_track_titles);
        i.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio70141_track_descriptions);
        i.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio70141_track_types);
        i.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // The animation starts as the request is sent. It stops on PLAYLIST_EXPANDED, on an
        // ERROR_EXPANDING status, or in onStop.
        startRefreshAnimation();
    }

    /**
     * Enqueues a service call to save a playlist; executes asynchronously
     */
    private void savePlaylist()
    {
        // The manager answers with PLAYLIST_SAVED or an ERROR_SAVING status, and this screen
        // ignores both.
        Intent i = new Intent("com.mivorio.dev130378.app295281.Radio70141.PlaylistManager.action.SAVE", null, this,
                Radio70141_PlaylistManager.class);
        i.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves whatever current playlist it holds, so this screen's playlist is set
        // on it just before the request.
        Radio70141_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void setSoundWithPermission(int type, int position)
    {
        // The type and position are stored first because the permission callbacks can arrive after
        // this method has returned.
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        // Saving a track as a sound needs WRITE_EXTERNAL_STORAGE at runtime. The request code is
        // the sound group id, which onRequestPermissionsResult maps back to a sound type.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Android reports that a rationale is due after an earlier denial. The user then sees
            // an explanation first, and OK makes the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRingtoneType is used as the request code, and it
                                    // still equals type unless another request replaced it while
                                    // the dialog was open.
                                    ActivityCompat.requestPermissions(Radio70141.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRingtoneType);
                                    break;
                                default:
                                    // The Cancel button and any other choice drop the pending
                                    // request, just as dismissing the dialog does.
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else
        {
            // Permission is already granted, so the group id is mapped to its RingtoneManager type
            // and the sound is set at once.
            switch (type)
            {
            case RINGTONE_GROUP_ID:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_GROUP_ID:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_GROUP_ID:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            // After a direct assignment nothing is pending any more.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setAsSound(int position, int type)
    {
        // The storage state is checked on every call, because external storage can be unmounted
        // between the permission grant and this call.
        String state = Environment.getExternalStorageState();
        // Storage must be mounted before any sound can be set. Live streams are refused, and
        // ringtones are refused on devices without telephony.
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            String name = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            // An invalid position gives a null item, which leads to the could-not-get-item toast
            // rather than an exception.
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    String name = getSoundTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isCellularDevice() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // SetRingtoneService receives the item, the playlist folder and the type. Its
                // RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        if (playlist != null)
        {
            // The playlist field gets the mode directly, with no reshuffle call, so any reordering
            // is left to Playlist or the service.
            playlist.shuffleMode = shuffleMode;
        }
        Playlist loadedPlaylist = null;
        if (audioService != null)
        {
            loadedPlaylist = audioService.getPlaylist();
        }
        if (loadedPlaylist != null)
        {
            loadedPlaylist.shuffleMode = shuffleMode;
        }
        // The shuffle mode is applied to this playlist, to the service's playlist and to the
        // shared preferences, so all three agree.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored under PLAYLIST_MODE by the enum name, for example SHUFFLE.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // A null or empty toast text, as the options menu passes, changes the mode silently.
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if (audioService != null)
        {
            // The service receives repeat through its setter. This screen's playlist receives the
            // field directly. The service's own playlist object is not touched here.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored under REPEAT_MODE by the enum name, for example ALL_TRACKS.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    }

    private void setTrackTitle(String text)
    {
        // statusText changes even when no title view exists yet, so onSaveInstanceState and the
        // Stopped handler always see the latest text.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void refreshPlaylistAdapter()
    {
        // Without the list view there is nothing to fill. The auto-play steps below are skipped as
        // well.
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once and then only given the new playlist, which keeps the list's
        // scroll state. The saved row from savePlaybackState is then restored.
        if (recyclerView.getAdapter() == null)
        {
            // The row layout is this screen's own, and the activity is passed three times as the
            // adapter's context and listeners.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio70141));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The saved row defaults to 0, the top of the list, when no pause has stored a
            // position yet.
            int top = prefs.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(top);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Example: autoPlayTrack is 2 and the service is paused on another playlist, so track
            // 2 plays. If it is paused on this playlist instead, nothing plays and autoPlayTrack
            // still goes back to -1.
            if (autoPlayTrack >= 0)
            {
                boolean ourPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist. A paused playback of this playlist is not interrupted, but the request
                // is consumed either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !ourPlaylistLoaded))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay)
            {
                boolean ourPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !ourPlaylistLoaded))
                {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The index is set on the playlist even if the adapter has no item there. Playback
            // starts only when the item exists and the service is bound.
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The item is taken from the adapter, not the playlist, so nothing plays before
        // refreshPlaylistAdapter has installed an adapter.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null)
        {
            // The service is switched to this playlist, with player type 3 and auto-play off,
            // before the play request is sent.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
            // The play intent carries only the track index. The playlist was already given to the
            // service directly.
            startService(intent);
            // Nulling the title view forces refreshPlaybackUi to refresh the title for the new
            // track.
            trackTitleView = null;
            // If the service is not bound yet, the same intent is used to bind. onServiceConnected
            // then refreshes the UI.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private void refreshPlaybackUi()
    {
        if (audioService != null)
        {
            // The UI is touched only while the service plays this playlist. Otherwise the controls
            // keep their current state.
            if (isPlayingThisPlaylist())
            {
                if (audioService.hasTrack()) // track title
                {
                    // The title is filled only when no title view is cached yet. That keeps a
                    // title that later broadcasts have already set.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 from the service shows as 0:00.
                    int position = audioService.getPosition();
                    setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                    if (audioService.isPlaying() && currentTimeView != null)
                    {
                        // While playing, progress polling starts after 1000 ms and reschedules
                        // itself every 1000 ms until playback stops.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    setTimeText("0:00");
                }
                // The play and pause buttons follow the service's playing flag, further narrowed
                // by isPlayingThisPlaylist inside updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void applyThemeColors(int textColor)
    {
        // -1 resolves the text colour from the toolbar theme. The accent colour falls back to the
        // text colour when the theme has no swatch.
        if (textColor == -1)
        {
            int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme attribute of 0 leaves textColor at its previous value. That is the field's
            // initial value on the first call.
            if (toolbarThemeAttr != 0)
            {
                int swatchId = ThemeUtils.getThemeStyle(this, toolbarThemeAttr);
                int textColorPrimary = ThemeUtils.getTextColor(swatchId);
                this.textColor = textColorPrimary;
            }
        }
        else
        {
            this.textColor = textColor;
        }
        accentColor = this.textColor;
        int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0)
        {
            int swatchId = ThemeUtils.getThemeStyle(this, toolbarThemeAttr);
            // The accent is the theme's tint for the chosen text colour. Without a toolbar theme
            // it stays equal to the text colour.
            int accentTextColor = ThemeUtils.getTintColor(swatchId, this.textColor);
            accentColor = accentTextColor;
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
        {
            // SRC_IN paints every opaque pixel of the icon in the colour and keeps its alpha, so
            // the icon shape stays while its colour changes.
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(this.textColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(this.textColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null)
        {
            stopImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only when the service is playing this playlist. Otherwise Play is shown.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            // The button is looked up lazily, since it may only exist after the ViewStub inflation
            // in onCreate.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeText(String timeText)
    {
        // The time view is looked up once and cached. Unlike the title view and the seek bar,
        // onStop does not clear it.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private String getSoundTypeName(int type)
    {
        // The -1 start value is never used, because every branch either sets resId or throws.
        int resId = -1;

        switch (type)
        {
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
            // Only the three RingtoneManager types are accepted. Any other value throws.
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private static String getEventName()
    {
        // "Radio".toLowerCase() gives "radio", so the result is always "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void startRefreshAnimation()
    {
        // Without a menu item the start is deferred. onCreateOptionsMenu starts it once the item
        // exists.
        boolean startWhenReady = false;
        if (refreshMenuItem != null)
        {
            // Expanding the refresh item's action view is the visible animation.
            // stopRefreshAnimation collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else
        {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag cancels any deferred start as well, even when the menu item never
        // existed.
        startProgressWhenReady = false;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves the OK and Cancel buttons and tells them apart by the
        // which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (M) writing system settings needs no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // On API 23 and later the grant is the per-app write-settings toggle that the system
            // settings screen controls.
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Determines whether the device has a telephony radio.
     *
     * @return true unless the device reports no phone type
     */
    private boolean isCellularDevice()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        // A missing TelephonyManager counts as a cellular device.
        return true;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            // The mode comes from the playlist first, then the service, then SEQUENTIAL. Example:
            // with no playlist and no service, SEQUENTIAL is returned.
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private boolean isPlayingThisPlaylist()
    {
        // Playlists are compared with matches, not identity, so an equal copy held by the service
        // counts as this playlist.
        return audioService != null && playlist != null &&
                // Verify the currently-playing playlist is the same as the playlist referenced here
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean cacheFileExists(String fileName)
    {
        // Null or empty names count as missing, as does any name while the cache service is
        // unbound.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * This builds "Title (artist, album, year) uri", leaving out empty parts, inside the
     * listening_to string. For example title "A", year "1999" and no public URI give "A (1999)".
     * With no title the URI alone is used.
     */
    private String describeItem(AudioItem item)
    {
        String descriptionText = "";
        if (item != null)
        {
            String titleText = "";
            if (item.title != null)
            {
                titleText = item.title;
            }
            if (titleText != null && titleText.length() > 0)
            {
                String artist = "";
                if (item.artist != null)
                {
                    artist = item.artist;
                }
                String album = "";
                if (item.album != null)
                {
                    album = item.album;
                }
                String year = "";
                if (item.year != null)
                {
                    year = item.year;
                }
                // Example: title "A", artist "B", no album and year "2001" give "A (B, 2001)".
                // With only the album "C" the result is "A (C)".
                boolean hasArtist = artist != null && !artist.equals("");
                boolean hasAlbum = album != null && !album.equals("");
                boolean hasYear = year != null && !year.equals("");
                if (hasArtist || hasAlbum || hasYear)
                {
                    titleText += " (";
                    if (hasArtist)
                    {
                        titleText += artist;
                        if (hasAlbum)
                        {
                            titleText += ", " + album;
                            if (hasYear)
                            {
                                titleText += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            titleText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        titleText += album;
                        if (hasYear)
                        {
                            titleText += ", " + year;
                        }
                    }
                    else // hasYear
                    {
                        titleText += year;
                    }
                    titleText += ")";
                }
                if (item.hasShareableUri())
                {
                    if (titleText.length() > 0)
                    {
                        titleText += " ";
                    }
                    titleText += item.uri;
                }
                descriptionText = titleText;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                descriptionText = item.uri;
            }
        }
        // Even a null item returns the listening_to string, filled with an empty description.
        descriptionText = getString(R.string.listening_to, descriptionText);
        return descriptionText;
    }

    private void requestWriteSettingsPermission(int type, int position)
    {
        // The type and position are stored before the dialog shows, so onActivityResult can resume
        // the request after the settings screen.
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // ACTION_MANAGE_WRITE_SETTINGS with this package's URI opens the
                            // system toggle for this app. The result comes back to
                            // onActivityResult under REQUEST_WRITE_SETTINGS.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                    Uri.parse("package:com.mivorio.dev130378.app295281"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // One Toast is created and reused, so a new message replaces the showing one instead
            // of queueing behind it.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean isNewBadHtml(String url)
    {
        // Only a non-null URL that differs from the last one that failed is worth querying. Null
        // is never queried.
        return url != null && !url.equals(lastBadHtml);
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // The task and the pending item are cleared at once, before the posted runnable runs. A
        // recreation in between then does not restart the fetch.
        trackInfoTask = null;
        pendingAudioItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The platform line separator is used for the blank lines between title and
                    // description and between the stream detail lines.
                    String nl = System.getProperty("line.separator");

                    String titleText = "";
                    String descriptionText = "";
                    // Comparing with StreamInfo.empty() by identity marks a skipped or failed
                    // query, which shows the plain title only.
                    boolean validStreamInfo = info != null && info != StreamInfo.empty();
                    if (validStreamInfo)
                    {
                        // Example: title "Jazz" with the stream description "Live now" gives
                        // "Jazz", a blank line, then "Live now". An empty stream description
                        // leaves the title alone.
                        if (info.getDescription().length() > 0)
                        {
                            titleText = item.title + nl + nl + info.getDescription();
                        }
                        else
                        {
                            titleText = item.title;
                        }
                        // A status of 0 reads as offline. Any other value reads as online.
                        String status = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        int max_current_listeners = R.string.metadata_current_listeners;
                        int peak_listeners = R.string.metadata_peak_listeners;
                        int max_listeners = R.string.metadata_max_listeners;
                        int bitrate = R.string.metadata_bitrate;

                        // The stream details form the description section, one line each: status,
                        // current listeners against the listener limit, peak, maximum and bitrate.
                        descriptionText = status + nl +
                                getString(max_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                getString(peak_listeners, info.peakListeners) + nl +
                                getString(max_listeners, info.maxListeners) + nl +
                                getString(bitrate, info.bitrate);
                    }
                    else
                    {
                        titleText = item.title;
                    }

                    // The title section gets the title with any stream description. The stream
                    // details go into the shoutcast section, not the description section.
                    trackInfoTitle = titleText;
                    trackInfoShoutcast = descriptionText;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description section always holds the item's own description, whatever
                    // the stream returned.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // fields only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label uses isNewBadHtml at the moment the runnable runs, so it
                    // reflects lastBadHtml as a failed query may have just set it.
                    Analytics.logEvent("Radio", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    // Its track-info helpers call these: showTrackInfo, and the statements that clear the pending
    // task, the info dialog's scroll position and the pending item.
    static void showTrackInfo(Radio70141 radio, AudioItem item, StreamInfo info)
    {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio70141 radio)
    {
        radio.trackInfoTask = null;
    }

    static void resetTrackInfoScroll(Radio70141 radio)
    {
        radio.trackInfoScrollY = 0;
    }

    static void clearPendingItem(Radio70141 radio)
    {
        radio.pendingAudioItem = null;
    }
    //endregion Helper methods

    //region Member data
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receivers stay null while the screen is stopped. onStart creates and registers each one only
     * when its field is null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;
    /**
     * The playlist shown in the list. After onServiceConnected or a load broadcast it may be the
     * very object the service holds.
     */
    private Playlist playlist;
    private PlaylistLoader pendingTask;
    private TextView currentTimeView;
    /**
     * Cached view lookups. A null value means the next use looks the view up again with
     * findViewById.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Cancelled and cleared in onStop, before the cache service it uses is left behind.
     */
    private CacheSyncTask cacheTask;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track placeholder by the receiver.
     */
    private String statusText;
    /**
     * -1 means not yet resolved. onCreate asks AppResources for the value once, and the share
     * paths pass it to getAppName.
     */
    int accentIndex = -1;
    /**
     * Package-private track-info fields. They are filled by showTrackInfo or by other code in the
     * package, read by onPrepareDialog and saved one by one in onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null only from the track-info menu choice until
     * the fetch ends, fails or is cancelled.
     */
    AudioItem pendingAudioItem;
    /**
     * Running info task, kept so that the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes a write from any thread visible to the next isNewBadHtml check on the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resources describe a playlist that the manager loads and expands. It gates the
     * save in onStop, the refresh in onRestart and the refresh menu item.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    /**
     * Set when the refresh animation was requested before refreshMenuItem existed. It is saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is saved across recreation along with
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Inflated track info layout, kept for onPrepareDialog and for reading the scroll offset in
     * onSaveInstanceState.
     */
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel set it
     * back to false.
     */
    boolean showingTrackInfo;
    private Toast toast = null;
    private int textColor = -536870913;
    private int accentColor = -536870913;
    private MenuItem refreshMenuItem;
    /**
     * -1 in both fields means no sound request is pending. Every path that finishes or abandons a
     * request resets both.
     */
    private int pendingTrackIndex = -1;
    private int pendingRingtoneType = -1;
    /**
     * Reference to the bound audio service. It is set in onServiceConnected and nulled in
     * onDestroy.
     */
    private AudioService audioService;
    /**
     * serviceBinding blocks a second bindService while one is pending. serviceBound is set only
     * once the connection completes.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Fixed feature flags for the context menu. Only share is enabled, in the menu and in the
     * options bar.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Next visibility the blink tick applies to the time text.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the no-argument constructor, so posted runnables run on the looper of the
     * thread that built the activity, the main thread.
     */
    private final Handler handler = new Handler();
    private PlayerType preferredStreamMode = PlayerType.STREAM;
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Each tick toggles the time text between visible and invisible, which gives the blinking
     * display used while paused.
     */
    private Blinker blinkController = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Example: with the flag false the text becomes invisible and the flag turns true,
                // so the next tick shows it again.
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * The callback reschedules itself only while playing. It posts on the seek bar when there is
     * one and on the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 is passed to the seek bar as it is, while the time text
                    // shows 0:00.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Each tick schedules at most one more tick, and only while the service is
                        // playing. The chain ends on the first tick after playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Context menu group ids. The sound ids 1 to 3 also serve as permission request codes in
     * setSoundWithPermission and onRequestPermissionsResult.
     */
    protected static final int RINGTONE_GROUP_ID = 1;
    protected static final int NOTIFICATION_GROUP_ID = 2;
    protected static final int ALARM_GROUP_ID = 3;
    protected static final int SHARE_GROUP_ID = 4;
    /**
     * File used by every load, expand and save request, and by the load intent sent with
     * cache-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Radio70141_playlist.json";
    protected static final int TRACK_INFO_GROUP_ID = 6;
    protected static final int CACHE_AND_PLAY_GROUP_ID = 11;
    protected static final int CACHE_GROUP_ID = 12;
    protected static final int ENQUEUE_GROUP_ID = 13;
    protected static final int PLAY_GROUP_ID = 14;
    protected static final int PLAY_CACHED_GROUP_ID = 15;
    protected static final int PAUSE_GROUP_ID = 16;
    protected static final int STOP_GROUP_ID = 17;
    protected static final int RESET_PROGRESS_GROUP_ID = 18;
    protected static final int UNCACHE_GROUP_ID = 19;
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is passed as the maximum age
     * when loading a saved playlist, so a file older than a day counts as stale.
     */
    private static final long IMS_PER_DAY = 24L * 60L * 60L * 1000L;
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * DIALOG_TRACK_INFO shows the result. DIALOG_GETTING_TRACK_INFO is the progress dialog whose
     * preparation starts the fetch.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;
    private int toolbarColor;
    /**
     * Track index from the launch intent. -1 means none, and the value is reset to -1 once the
     * request has been acted on.
     */
    private int autoPlayTrack = -1;
    //endregion Member data
}
