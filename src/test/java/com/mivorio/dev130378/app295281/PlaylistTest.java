/*
 * Checks Playlist's moves, shuffle order and file round trip, each test building a fresh
 * three-track playlist from threeTracks so no state carries over between tests. The move test
 * walks one playlist through the default, ALL_TRACKS and ONE_TRACK repeat modes in turn, so each
 * step starts from the index the step before left. The loader test saves through one
 * PlaylistLoader and reads back through a second one with the app's Context, then checks that an
 * unknown file name fails.
 */
package com.mivorio.dev130378.app295281;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The four arrays are parallel, one entry per track: uris, titles, empty descriptions and
     * types, so track 0 is "a", titled "A", of type stream.
     */
    private static Playlist threeTracks() {
        return new Playlist.PlaylistBuilder("Radio70128", "Radio 70128")
                .addTracks(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"},
                        new String[] {"", "", ""}, new String[] {"stream", "remote", "asset"})
                .build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = threeTracks();
        // Starting at the last index, 2, in the default repeat mode, a manual next runs off the
        // end instead of wrapping.
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, playlist.getCurrentIndex());   // past the end: no current track
        assertNull(playlist.getCurrentItem());

        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());    // the first track stays

        // With ALL_TRACKS both ends wrap: previous from 0 goes to 2, and next from 2 goes back to
        // 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        // Both advance reasons are tried from index 0, and the second call starts from wherever
        // the first left the index.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());    // an ended track repeats
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());    // the user still moves on
        // Three tracks use indexes 0 to 2, so 3 is out of range.
        assertFalse(playlist.isValidIndex(3));
    }

    @Test
    public void shufflePlaysEachTrackOnceBeforeTheEnd() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<>();
        // The first next picks the first shuffled track, and the loop ends when next gives -1, the
        // same end marker as sequential play.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        while (playlist.getCurrentIndex() != -1) {
            // add returns false for an index already seen, so a track played twice fails here.
            assertTrue(played.add(playlist.getCurrentIndex()));
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(3, played.size());
    }

    @Test
    public void loaderRoundTripsThePlaylistFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = threeTracks();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Read before the save, so the loader's timestamp after loading must be at or after it.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "Radio70128_playlist.json");

        // A loader made without a playlist is filled by load, and getPlaylist hands back what it
        // read.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Radio70128_playlist.json");
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loader.timestamp >= before);
        assertTrue(loaded.isSamePlaylist(playlist));
        assertEquals("Radio 70128", loaded.title);
        // The builder was given no folder, so none comes back.
        assertNull(loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        for (int i = 0; i < 3; i++)
            assertTrue(loaded.getItem(i).isSameAs(playlist.getItem(i)));

        // load must throw FileNotFoundException for a name never saved; any other exception fails
        // the test, and reaching the AssertionError means nothing was thrown.
        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            throw new AssertionError("a missing file must throw");
        }
        catch (FileNotFoundException expected) {
        }
    }
}
