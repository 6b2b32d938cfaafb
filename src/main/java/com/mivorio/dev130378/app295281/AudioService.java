/*
 * A started and bound service that owns one MediaPlayer at a time for the playlist's current
 * track. onStartCommand turns action intents into play, pause, stop, next and previous.
 * playCurrent releases any old player and prepares a new one asynchronously, and onPrepared,
 * onCompletion and onError then move the state between Stopped, Preparing, Playing and Paused.
 * Each state, track and text change, and the position once a second while playing, goes out as a
 * local broadcast. The static instance and mainHandler let playlist managers on other threads hand
 * over a playlist that a waiting play request needs.
 */
package com.mivorio.dev130378.app295281;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

/**
 * Plays the tracks of a station's playlist with a MediaPlayer. The screens bind to it to read its
 * state and start it with the play, pause, stop, next and previous actions; it tells them what
 * happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Receivers get these as name() strings in EXTRA_STATE, so renaming a constant changes what
     * they see.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev130378.app295281.";

    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL = "audio";
    private static final int NOTIFICATION_ID = 1;
    private static final int POSITION_INTERVAL_MS = 1000;

    /** The service while it exists, for the playlist managers' hooks. */
    private static AudioService instance;
    /**
     * Bound to the main looper, so the position ticks and the playlist hand-over run on the same
     * thread as the service callbacks.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The screens set it (always 3) before each command; it is sent with STATE_CHANGED. */
    public int playerType;

    /**
     * Set by setPlaylist or offerPlaylist; play, next and previous do nothing while it is null.
     */
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /** The track in the player, or null. */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean autoPlay;

    /** A play request waiting for its playlist to be loaded by the playlist manager. */
    private String pendingPlaylistId;
    /**
     * -1 means "the current track", as play reads it.
     */
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager broadcastManager;

    /**
     * Reposts itself only while Playing. setState removes it on every change and posts it again on
     * entering Playing, so at most one chain runs: play then pause after 2.5 s gives ticks at 1 s
     * and 2 s, then one from pause.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                mainHandler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    /**
     * Called by a playlist manager (on its worker thread) with the playlist it loaded.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    /**
     * Called by a playlist manager (on its worker thread) with the playlist it expanded.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    /**
     * A play request that waits for this playlist takes it and plays its track.
     */
    private static void offerPlaylist(final Playlist playlist) {
        // Posting to the main thread keeps the check and the play from racing onStartCommand and
        // the player callbacks, which Android runs there. A list with another id or no tracks is
        // ignored and the request keeps waiting; a list that arrives after the service is
        // destroyed is dropped.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && playlist.size() > 0
                        && TextUtils.equals(playlist.id, service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = playlist;
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so offerPlaylist can reach the service; onDestroy clears it only if it still
        // points to this instance.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Removing the updater stops position broadcasts from a destroyed service.
        mainHandler.removeCallbacks(positionUpdater);
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A missing extra keeps the previous playerType.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return START_NOT_STICKY;
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String action = intent.getAction();

        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Example: with list A in use, a PLAY for list B defers to B's load intent; a PLAY
            // with no id, or with A's id, plays the index in A. If the ids differ and no load
            // intent is given, nothing happens.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The screen that asked is gone: its playlist manager loads the list and hands it
                // over through onPlaylistLoaded.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    // The id and index are kept together so offerPlaylist plays that index once
                    // the list arrives.
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    String title = intent.getStringExtra(EXTRA_TITLE);
                    if (title != null)
                        setNowPlayingText(title);
                    try {
                        loadIntent.send();
                    }
                    catch (PendingIntent.CanceledException e) {
                        // Clearing the id stops a list that loads later from starting playback.
                        pendingPlaylistId = null;
                        broadcastError(e.toString());
                    }
                }
            }
            else {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // The playlist picks the new current index; playCurrent then plays it, or stops
                // when there is none.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                playCurrent();
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at the index (or the current one for -1); a paused track resumes, and a
     * track already playing or preparing goes on.
     */
    private void play(int index) {
        if (playlist == null)
            return;
        // Example: paused on track 2, play(2) and play(-1) resume; while playing or preparing they
        // change nothing; when stopped, play(-1) starts the current index, or 0 if that is
        // invalid. Any other index, such as play(3), releases the player and prepares track 3.
        if (index == -1 || (playlist.isValidIndex(index) && AudioItem.areSame(playlist.getItem(index), currentItem))) {
            if (state == PlaybackState.Paused && player != null) {
                player.start();
                setState(PlaybackState.Playing);
                return;
            }
            if (state != PlaybackState.Stopped)
                return;
            if (index == -1)
                index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    /**
     * Prepares the playlist's current track in a new player; it starts once prepared. With no
     * current track, playback stops.
     */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        // Releasing before the null check means a missing track never leaves the old player
        // running.
        releasePlayer();
        if (item == null) {
            stop();
            return;
        }
        // Set before preparing, so TRACK_CHANGED receivers and hasTrack already see the new track
        // while Preparing.
        currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(item.title);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Folder "station1" and uri "intro.mp3" open "station1/intro.mp3"; with no folder
                // the uri alone is used. openFd throws for an asset stored compressed, which ends
                // in fail.
                String folder = playlist.folder;
                String path = TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // setDataSource has taken what it needs from the descriptor by the time it
                // returns, so it is closed here.
                descriptor.close();
            }
            else {
                player.setDataSource(item.uri);
            }
            // Preparing leaves the foreground as it was: setState neither starts nor stops it for
            // this state.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        }
        catch (Exception e) {
            // Any failure, such as a bad asset path or URL, releases the player and reports an
            // error without ending the service.
            fail(e.toString());
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
            broadcastPosition();
        }
    }

    /**
     * Clearing pendingPlaylistId drops a waiting play request. stopSelf ends the started service,
     * but a screen still bound keeps it alive.
     */
    private void stop() {
        pendingPlaylistId = null;
        releasePlayer();
        currentItem = null;
        setNowPlayingText("");
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Unlike stop, this keeps currentItem and the now-playing text and does not call stopSelf;
     * hasTrack still turns false because the state is Stopped.
     */
    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(message);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from an older, released player are ignored, so only the current player drives
        // the state.
        if (mp != player)
            return;
        player.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;
        // The AUTOMATIC reason lets the playlist tell the end of a track from a skip; with no next
        // track, playCurrent stops the service.
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player)
            fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);

        // Every change cancels the pending tick, so ticks never stack when Playing is entered
        // twice in a row.
        mainHandler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing) {
            // The foreground notification is shown only while Playing; Paused and Stopped remove
            // it (the true argument), and Preparing leaves it as it was.
            startForeground(NOTIFICATION_ID, buildNotification());
            mainHandler.postDelayed(positionUpdater, POSITION_INTERVAL_MS);
        }
        else if (state != PlaybackState.Preparing) {
            stopForeground(true);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The notification shown while playing; it opens the playing station's screen.
     */
    private Notification buildNotification() {
        // Reached only from setState(Playing), which follows playCurrent, so playlist is not null
        // here. Creating a channel that already exists does not add a second one.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The screen's class name is the playlist id. AutoPlayTrack -1: the track already plays.
        Intent screen = new Intent().setClassName(this, playlist.id);
        screen.putExtra("AutoPlayTrack", -1);
        screen.putExtra("fromNotification", true);
        // With request code 0 and FLAG_UPDATE_CURRENT, each new notification updates the extras of
        // the same pending intent instead of making a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(playlist.title != null ? playlist.title : getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Gives the service a screen's playlist; with auto-play on, its current track plays at once.
     */
    public void setPlaylist(Playlist playlist) {
        // Replaces the list without touching the player: the playing track goes on unless autoPlay
        // is set, and then play(-1) resumes, keeps or starts the current track by its usual rules.
        this.playlist = playlist;
        if (autoPlay && playlist != null)
            play(-1);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** Preparing or playing. */
    public boolean isActive() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    /** A live stream is in the player. */
    public boolean isStreaming() {
        // hasTrack comes first, so currentItem is never null when its type is read.
        return hasTrack() && currentItem.type.isLiveStream();
    }

    /** A track is in the player (preparing, playing or paused). */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return The playing or paused track's position in ms, or -1 if there is none.
     */
    public int getPosition() {
        // Preparing and Stopped give -1, so receivers never get a position from a player that is
        // not ready.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused))
            return player.getCurrentPosition();
        return -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The mode lives on the playlist: it is ignored with no playlist and lost when another
        // playlist is set.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    /**
     * Puts the track in the player back to its start.
     */
    public void reset() {
        // Does nothing while Preparing or Stopped; after the seek the new position is broadcast at
        // once rather than at the next tick.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(0);
            broadcastPosition();
        }
    }

    /**
     * The action getters give screens the command strings to put in intents sent to
     * onStartCommand.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
