/*
 * Parameterized Robolectric tests that open each listed station screen and check what its track
 * info dialog shows when the info cannot be had: a stream whose status page answers 404, and a
 * remote file whose metadata cannot be read. The constructor runs once per test, so each test
 * starts from a freshly opened screen and its row list. StationTest does the opening, finds the
 * rows and taps a row to bring up the info dialog; the tests then read the dialog's views.
 */
package com.mivorio.dev130378.app295281;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info that cannot be had, on the stations whose track-info helpers were joined to them: each
 * failure goes through the station's own helpers. Rows: 0 the stream, 1 a remote file.
 * (Radio56027's TrackInfoPlayerListener wrote a field its screen does not check; the inline
 * listeners of 56028, 70130, 70131, 70132, 174278, 234218 and 243296 remembered no failing page.)
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoFailureTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        // The first element is the display name used in the test name and in the expected titles;
        // the second is the screen class handed to StationTest.
        return Arrays.asList(new Object[][]{{"Radio40959", Radio40959.class}, {"Radio40960", Radio40960.class},
                {"Radio40961", Radio40961.class}, {"Radio40962", Radio40962.class},
                {"Radio40963", Radio40963.class}, {"Radio40965", Radio40965.class},
                {"Radio56027", Radio56027.class}, {"Radio56028", Radio56028.class},
                {"Radio70129", Radio70129.class}, {"Radio70130", Radio70130.class},
                {"Radio70131", Radio70131.class}, {"Radio70132", Radio70132.class},
                {"Radio174278", Radio174278.class}, {"Radio180578", Radio180578.class},
                {"Radio234218", Radio234218.class}, {"Radio234219", Radio234219.class},
                {"Radio243295", Radio243295.class}, {"Radio243296", Radio243296.class}});
    }

    private final String name;
    private final StationTest station;
    private final Activity screen;
    private final RecyclerView rows;

    public TrackInfoFailureTest(String name, Class<?> station) {
        this.name = name;
        this.station = new StationTest(name, station);
        this.screen = this.station.open();
        this.rows = this.station.rows(screen);
    }

    /** The TrackInfoPlayerListener remembers the stream in the field the screen checks before fetching. */
    @Test
    public void aFailingStatusPageIsNotFetchedAgain() throws Exception {
        final AtomicInteger fetches = new AtomicInteger();
        // Bound to fixed port 8765 on loopback; create throws if the port is already in use, for
        // example by a running StreamServerStub.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            // A length of -1 sends no body, so every request gets a bare 404 and is counted.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            for (int i = 0; i < 2; i++) {
                // Each pass opens the dialog again from the first row; for Radio40959 the title
                // must read "Radio 40959 live" both times.
                View info = station.showTrackInfo(rows.getChildAt(0)).getWindow().getDecorView();
                assertEquals(name.replace("Radio", "Radio ") + " live", StationTest.text(info, R.id.title_text));
            }
            // Two showings but one request: the second must reuse the remembered failure instead
            // of fetching the page again.
            assertEquals(1, fetches.get());
        } finally {
            server.stop(0);
        }
    }

    /** The metadata callback's error shows the file's title and description, as the TrackInfoErrorRunnable does. */
    @Test
    public void anUnreadableFileShowsItsTitleAndDescription() {
        String file = "http://localhost:8765/files/track.wav";
        // The artist is registered for this URL, yet the exception added for the same source makes
        // reading fail, so the artist view is expected to stay hidden.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file),
                new IllegalArgumentException("not audio"));

        View info = station.showTrackInfo(rows.getChildAt(1)).getWindow().getDecorView();
        assertEquals(name.replace("Radio", "Radio ") + " remote track", StationTest.text(info, R.id.title_text));
        // For Radio40959 the expected title is "Radio 40959 remote track", next to this fixed
        // description.
        assertEquals("A file from the station server", StationTest.text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }
}
