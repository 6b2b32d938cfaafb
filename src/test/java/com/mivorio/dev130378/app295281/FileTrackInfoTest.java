/*
 * Runs one test per station screen: it opens the screen, registers an artist tag for the server
 * file's address with the metadata retriever shadow, then opens the track info dialog of row 1 and
 * of row 2 and reads their text views by id. The expected titles are derived from the station's
 * class name.
 */
package com.mivorio.dev130378.app295281;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.Arrays;
import java.util.List;

/**
 * Track info of a station's files, through the station's own metadata callback (its
 * TrackInfoMetadataCallback): the item's title with the file's tags, for the file on the server
 * and the file in the assets. The screens' own inline callbacks showed no dialog (Radio70134), no tags (Radio100682, Radio180578,
 * Radio234219), left the progress open for a file without tags (Radio141612), or asked the
 * server's file for a stream status page (Radio56027). Rows: 0 the stream, 1 the server's file, 2
 * the asset.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FileTrackInfoTest {
    /**
     * Each run is named after its station.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[]{"Radio70133", Radio70133.class}, new Object[]{"Radio70134", Radio70134.class},
                new Object[]{"Radio70140", Radio70140.class}, new Object[]{"Radio100682", Radio100682.class},
                new Object[]{"Radio141612", Radio141612.class}, new Object[]{"Radio141613", Radio141613.class},
                new Object[]{"Radio56027", Radio56027.class},
                new Object[]{"Radio180578", Radio180578.class}, new Object[]{"Radio234219", Radio234219.class});
    }

    private final StationTest station;
    private final String title;

    public FileTrackInfoTest(String name, Class<?> station) {
        this.station = new StationTest(name, station);
        // Derives the expected title prefix, so "Radio70133" gives "Radio 70133".
        this.title = "Radio " + name.substring("Radio".length());
    }

    @Test
    public void showsTheTitleAndTheFilesTags() {
        Activity screen = station.open();
        RecyclerView rows = station.rows(screen);
        // Registered before any dialog opens, so the lookup of row 1 finds the tag.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/files/track.wav",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");

        View remote = station.showTrackInfo(rows.getChildAt(1)).getWindow().getDecorView();
        assertEquals(title + " remote track", StationTest.text(remote, R.id.title_text));
        assertEquals("Artist", StationTest.text(remote, R.id.artist_text));

        View asset = station.showTrackInfo(rows.getChildAt(2)).getWindow().getDecorView();
        assertEquals(title + " sample", StationTest.text(asset, R.id.title_text));
        assertEquals("A file shipped with the app", StationTest.text(asset, R.id.description_text));
        // The asset has no artist tag, so its artist view is hidden.
        assertEquals(View.GONE, asset.findViewById(R.id.artist_text).getVisibility());
    }
}
