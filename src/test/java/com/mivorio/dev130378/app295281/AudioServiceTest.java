/*
 * Drives AudioService with start intents sent straight to onStartCommand, against Robolectric's
 * media player shadow, and records the service's local broadcasts in order. A two-track playlist
 * pairs a stream with an asset file; every source prepares at once except BAD, which stays
 * preparing until a test fires its error listener. Tests cover play, pause, next and stop, the
 * notification's target screen, a failed prepare, and a play whose playlist the service must first
 * ask a manager to load, including a stop that arrives while that play waits.
 */
package com.mivorio.dev130378.app295281;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of the service's extra and broadcast names.
     */
    private static final String P = "com.mivorio.dev130378.app295281.";
    private static final String STREAM = "http://localhost:8765/stream/70128";
    private static final String FILE = "sample.wav";   // in the assets
    /**
     * The one source the media info provider gives a preparation delay of -1.
     */
    private static final String BAD = "http://localhost:8765/stream/bad";

    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<MediaPlayer> players = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source prepares at once and lasts 10 s, except a stream that never prepares
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, source.equals(DataSource.toDataSource(BAD)) ? -1 : 0));
        // Players are kept in creation order, so players.get(0) is the first one the service made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only create() runs; the tests call onStartCommand themselves.
        service = Robolectric.buildService(AudioService.class).create().get();
        // The id is the station's class name, which the play test expects back as the
        // notification's target component.
        playlist = new Playlist.PlaylistBuilder(P + "Radio70128", "Radio 70128")
                .addTracks(new String[] {STREAM, FILE}, new String[] {"Live", "Track"},
                        new String[] {"", ""}, new String[] {"stream", "asset"})
                .build();
    }

    /**
     * Commands that need no track pass index -1.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        intent.putExtra(P + "extra.PLAYER_TYPE", 3);
        service.onStartCommand(intent, 0, 1);
        // Runs the main-looper work the command posted, such as prepare callbacks and broadcasts,
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the given string extra of every broadcast with this name, in arrival order, with
     * null where the extra is absent.
     */
    private List<String> received(String name, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast." + name))
                values.add(intent.getStringExtra(P + "extra." + extra));
        }
        return values;
    }

    @Test
    public void playReachesPlayingAndTellsTheScreens() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.isStreaming());
        assertEquals("Live", service.getNowPlayingText());
        // Exactly two state changes, in this order, from one play.
        assertEquals("[Preparing, Playing]", received("STATE_CHANGED", "STATE").toString());
        assertTrue(received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").contains("Live"));
        // The notification opens the playing station's screen
        Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(P + "Radio70128", screen.getComponent().getClassName());
        // The notification's intent also carries the fromNotification flag.
        assertTrue(screen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseNextAndStopDoWhatTheySay() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertFalse(players.get(0).isPlaying());

        send(service.getNextAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(FILE, service.getCurrentItem().uri);
        assertEquals(1, playlist.getCurrentIndex());
        // Two TRACK_CHANGED broadcasts have arrived across play, pause and next.
        assertEquals(2, received("TRACK_CHANGED", "STATE").size());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        // After stop the position reads -1 and the foreground notification is gone.
        assertEquals(-1, service.getPosition());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void playOfAnotherTrackTheScreenMadeCurrentSwitchesToIt() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);

        // The screens make the tapped track current before they send play
        playlist.setCurrentIndex(1);
        // The index matches the current index the screen set just above.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(FILE, service.getCurrentItem().uri);
    }

    @Test
    public void streamThatFailsToPrepareBroadcastsError() {
        service.setPlaylist(new Playlist.PlaylistBuilder("x", "x")
                .addTracks(new String[] {BAD}, new String[] {"Bad"},
                        new String[] {""}, new String[] {"stream"}).build());
        send(service.getPlayAction(), 0);
        // BAD never finishes preparing, so the service waits in Preparing.
        assertTrue(service.isPreparing());

        // An I/O error fired on the first player, the one preparing BAD.
        shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // Delivers the error broadcast before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received("ERROR", "ERROR_MESSAGE").size());
        assertNotNull(received("ERROR", "ERROR_MESSAGE").get(0));
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfAListTheServiceLacksWaitsForItsManagerToLoadIt() {
        Context context = RuntimeEnvironment.getApplication();
        // No setPlaylist here: the intent names the list by PLAYLIST_ID and carries a
        // PendingIntent to have it loaded.
        Intent intent = new Intent(service.getPlayAction(), null, service, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", 1);
        intent.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getBroadcast(context, 0,
                new Intent("load"), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        // The service does not play yet; it fires the pending intent, recorded as a broadcast with
        // action "load".
        assertTrue(service.isStopped());
        assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        // The static callback hands over the loaded list, and the waiting play starts track 1.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isPlaying());
        assertEquals(FILE, service.getCurrentItem().uri);
    }

    @Test
    public void stopWhileAPlayWaitsForItsListDropsThatPlay() {
        Intent intent = new Intent(service.getPlayAction(), null, service, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", 1);
        intent.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getBroadcast(service, 0,
                new Intent("load"), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        // Stop arrives before the list is loaded.
        send(service.getStopAction(), -1);

        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();

        // The late load starts nothing: the service stays stopped with no current item.
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
    }
}
