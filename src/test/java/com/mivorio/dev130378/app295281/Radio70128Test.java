/*
 * Drives the Radio70128 screen through a StationTest helper, which opens it from the home screen
 * with an AudioService bound. The helper's play, showTrackInfo and deliverServiceIntents calls
 * pump started services and the main looper after each tap. Each test gets its own StationTest,
 * screen and laid-out rows, made in field order when the test instance is built. A control tap
 * reaches AudioService only once deliverServiceIntents runs, so every click is followed by it
 * before the service state is checked. The status-page test runs its own HTTP server on the port
 * the station's URLs point to.
 */
package com.mivorio.dev130378.app295281;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Radio70128's controls, menu and track info beyond what StationTest runs for every station.
 * Rows: 0 the stream, 1 a remote file, 2 an asset file.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio70128Test {
    /**
     * Row 0's stream URL: play registers it with the player, and the share text must end with it.
     */
    private static final String STREAM = "http://localhost:8765/stream/70128";

    /**
     * Field order matters: open needs the StationTest, and rows needs the opened screen.
     */
    private final StationTest station = new StationTest("Radio70128", Radio70128.class);
    private final Radio70128 screen = (Radio70128) station.open();
    private final RecyclerView rows = station.rows(screen);

    @Test
    public void shareSendsWhatPlaysAndPauseAndStopChangeTheState() {
        // Something must be playing before share, since the shared text names the playing track.
        station.play(rows.getChildAt(0), STREAM);

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The expected text is listening_to formatted with the track title, then a space, then the
        // stream URL.
        assertEquals(screen.getString(R.string.listening_to, "Radio 70128 live") + " " + STREAM,
                share.getStringExtra(Intent.EXTRA_TEXT));

        // After a pause the play button is visible again.
        screen.findViewById(R.id.pause).performClick();
        station.deliverServiceIntents();
        assertTrue(station.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.stop).performClick();
        station.deliverServiceIntents();
        assertTrue(station.audioService.isStopped());
        // Once stopped, the track title falls back to the no_track string.
        assertEquals(screen.getString(R.string.no_track), StationTest.text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void nextAndPrevMoveThePlayingTrack() {
        // Starting on row 1, next lands on row 2's asset and prev comes back to row 1's remote
        // file.
        station.play(rows.getChildAt(1), "http://localhost:8765/files/track.wav");

        screen.findViewById(R.id.next).performClick();
        station.deliverServiceIntents();
        assertEquals("sample.wav", station.audioService.getCurrentItem().uri);

        screen.findViewById(R.id.prev).performClick();
        station.deliverServiceIntents();
        assertEquals("http://localhost:8765/files/track.wav", station.audioService.getCurrentItem().uri);
    }

    @Test
    public void shuffleAndRepeatItemsSetThePlaylistsModesAndUpGoesHome() {
        // The menu changes this same playlist object, so its mode fields are read directly after
        // the clicks.
        Playlist playlist = station.audioService.getPlaylist();

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);

        // Up starts HomeActivity and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFailingStatusPageStillShowsTheTitleAndIsNotFetchedAgain() throws Exception {
        // Incremented on the server's handler thread and read on the test thread, hence atomic.
        final AtomicInteger fetches = new AtomicInteger();
        // Binds the loopback address on port 8765, the host and port of STREAM, and counts every
        // request for /7.html.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            // A 200 reply whose body carries no station status, so the request succeeds but holds
            // nothing to show.
            byte[] page = "<html><body>Not a Shoutcast server</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            // Track info is shown twice, and both times only the title is filled while the
            // shoutcast section stays gone.
            for (int i = 0; i < 2; i++) {
                View info = station.showTrackInfo(rows.getChildAt(0)).getWindow().getDecorView();
                assertEquals("Radio 70128 live", StationTest.text(info, R.id.title_text));
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            }
            // Two dialogs but one fetch: the failed result is kept and not requested again.
            assertEquals(1, fetches.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fileTrackInfoShowsTheItemAndItsTagsAndNoItemClosesTheProgressWithAMessage() {
        // Tags are added for the remote file only, so the asset has no artist and its artist line
        // stays gone.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/files/track.wav",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/files/track.wav",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        View remote = station.showTrackInfo(rows.getChildAt(1)).getWindow().getDecorView();
        assertEquals("Radio 70128 remote track", StationTest.text(remote, R.id.title_text));
        assertEquals("A file from the station server", StationTest.text(remote, R.id.description_text));
        assertEquals("Artist", StationTest.text(remote, R.id.artist_text));
        assertEquals("1999", StationTest.text(remote, R.id.year_text));
        // No album tag was added, so the album line is hidden.
        assertEquals(View.GONE, remote.findViewById(R.id.album_text).getVisibility());

        View asset = station.showTrackInfo(rows.getChildAt(2)).getWindow().getDecorView();
        assertEquals("Radio 70128 sample", StationTest.text(asset, R.id.title_text));
        assertEquals("A file shipped with the app", StationTest.text(asset, R.id.description_text));
        assertEquals(View.GONE, asset.findViewById(R.id.artist_text).getVisibility());

        // (Robolectric's removeDialog forgets the dialog without dismissing it.)
        screen.pendingItem = null;
        // With pendingItem null, dialog 3 has nothing to load: it opens, then closes once the
        // looper idles and leaves the unable_to_get_track_info toast.
        screen.showDialog(3);
        assertNotNull(shadowOf(screen).getDialogById(3));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
