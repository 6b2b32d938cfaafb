/*
 * Holds a station's tracks and a cursor, the current index, which next and previous move through a
 * sequential or a cached shuffled order under the repeat mode. PlaylistBuilder assembles a
 * playlist from parallel string arrays or from a loaded playlist's fields, and can be cancelled
 * from another thread. PlaylistLoader turns a playlist into a JSON file in private storage and
 * back. Screens compare playlists by id through isSamePlaylist, or by instance through isEqualTo.
 * The current index is -1 whenever no track is current, and every setter and step keeps it either
 * -1 or a valid index.
 */
package com.mivorio.dev130378.app295281;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks, with the current track and the order in which tracks follow each
 * other.
 */
public class Playlist extends PlaylistMetadata {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * Why the playlist moves to the next track: the user asked, or the current track ended.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** The class name of the screen that owns the playlist. */
    public String id;
    public String title;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The asset folder of the asset tracks; null or "" is the asset root. */
    public String folder;
    /**
     * Starts as Stopped; the loader neither saves nor restores it, so a loaded playlist is always
     * Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public PlaylistSource source;
    public List<AudioItem> tracks = new ArrayList<>();

    /**
     * -1 means no current track; the track list is public and can change under it, so readers
     * check the index with isValidIndex.
     */
    private int currentIndex = -1;
    /** The shuffled order of the track indexes, made when first needed. */
    private int[] shuffleOrder;
    /**
     * One generator shared by all playlists, used only to build shuffle orders.
     */
    private static final Random random = new Random();

    /**
     * Package-visible: outside this package, playlists come only through the builder or the
     * loader.
     */
    Playlist() {
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public AudioItem getItem(int index) {
        return tracks.get(index);
    }

    /**
     * @return The cache key of the track at the index: its uri.
     */
    public String getUri(int index) {
        return tracks.get(index).uri;
    }

    /**
     * @return The current track, or null if there is none.
     */
    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? tracks.get(currentIndex) : null;
    }

    /**
     * @return The current track's index, or -1 if there is none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the current track instead of failing: with three tracks,
        // setCurrentIndex(5) leaves -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even when currentIndex is -1 too.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // Returns the first match by isSameAs, so among duplicates the lowest index wins.
            if (tracks.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first track that
            // has none.
            if (TextUtils.equals(tracks.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    /**
     * @return true if the other playlist is the same station's list (same id); false for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two lists with null ids count as the same playlist.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * @return true if the other object is this very playlist instance.
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Called before the screens compare their list with the service's one. Nothing needs to be
     * prepared: the lists compare by id and by instance.
     */
    public static void prepare() {
    }

    /**
     * Moves to the next track by the shuffle and repeat modes. A track that ends on its own is
     * repeated in ONE_TRACK mode; after the last track there is no current track unless all tracks
     * repeat.
     */
    public void next(AdvanceReason reason) {
        // Only an automatic advance in ONE_TRACK mode with a current track keeps the same track; a
        // manual next always moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return;
        currentIndex = step(1);
    }

    /**
     * Moves to the previous track by the shuffle and repeat modes; the first track stays current
     * unless all tracks repeat.
     */
    public void previous() {
        currentIndex = step(-1);
    }

    /**
     * Finds where the current index sits in the order and moves delta places along it, returning
     * the new track index or -1.
     */
    private int step(int delta) {
        int size = tracks.size();
        if (size == 0)
            return -1;
        int[] order = getOrder();
        int position = -1;
        // The order is a permutation of 0..size-1, so at most one entry matches and the loop needs
        // no early exit.
        for (int i = 0; i < size; i++) {
            if (order[i] == currentIndex)
                position = i;
        }
        // With no current track, or one no longer in the order, both directions start at the first
        // track of the order.
        if (position == -1)
            return order[0];
        position += delta;
        // Past the end: with three sequential tracks and index 2 current, next gives 0 under
        // ALL_TRACKS and -1 otherwise.
        if (position >= size)
            return repeatMode == RepeatMode.ALL_TRACKS ? order[0] : -1;
        // Before the start: previous from the first position wraps to the last under ALL_TRACKS,
        // and otherwise stays on the first.
        if (position < 0)
            position = repeatMode == RepeatMode.ALL_TRACKS ? size - 1 : 0;
        return order[position];
    }

    private int[] getOrder() {
        int size = tracks.size();
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The shuffled order is kept across calls and made again only when the track count
            // changes, so switching shuffle off and on keeps the same order.
            if (shuffleOrder == null || shuffleOrder.length != size) {
                shuffleOrder = new int[size];
                for (int i = 0; i < size; i++) {
                    // Inside-out Fisher–Yates: each index i goes into a random slot j ≤ i, and the
                    // old occupant of that slot moves to slot i. With two tracks, j = 0 at i = 1
                    // gives [1, 0], and j = 1 gives [0, 1].
                    int j = random.nextInt(i + 1);
                    shuffleOrder[i] = shuffleOrder[j];
                    shuffleOrder[j] = i;
                }
            }
            return shuffleOrder;
        }
        // The sequential order is built fresh on every call.
        int[] order = new int[size];
        for (int i = 0; i < size; i++)
            order[i] = i;
        return order;
    }

    /**
     * @return true if the station's tracks include files on the station server, so its list is
     * loaded, expanded and saved through its playlist manager; false if it is built straight from
     * the string arrays.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // Only the type words decide. The loop stops at the shorter array, so with five types and
        // three files only the first three types are checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromWord(types[i]) == AudioItem.Type.REMOTE)
                return true;
        }
        return false;
    }

    /**
     * Builds a playlist: the screens from their four string arrays, the playlist managers from a
     * loaded playlist's id and title plus the arrays' contents.
     */
    public static class PlaylistBuilder extends PlaylistMetadata {

        private enum BuildState { PENDING, RUNNING, FINISHED, CANCELLED }

        public PlaylistSource source;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        /** The storage path of the playlist, e.g. "RadioN/radio_playlist_295281_130378_N". */
        public String name;
        /** Becomes the playlist id. */
        public String ownerClassName;
        public String title;
        public String folder;
        /** The tracks so far; addTracks appends to them. */
        public List<AudioItem> tracks = new ArrayList<>();
        /** Added for the managers: carried from a loaded playlist into the expanded one (Radio174278). */
        public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

        private volatile BuildState state = BuildState.PENDING;

        public PlaylistBuilder(Context context) {
            // The creating screen's class name becomes the playlist id, so playlists built by one
            // screen compare as the same through isSamePlaylist.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String title) {
            this.ownerClassName = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /**
         * Appends one track for each file, with the title, description and type word at the same
         * index.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Moves only from PENDING, so a builder cancelled earlier stays CANCELLED.
            if (state == BuildState.PENDING)
                state = BuildState.RUNNING;
            // A copy, so the list of the playlist the tracks were carried from is left unchanged
            tracks = new ArrayList<>(tracks);
            // titles, descriptions and types must be at least as long as files, or the indexing
            // throws. A cancel from another thread stops the loop and keeps the tracks added so
            // far.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromWord(types[i])));
            return this;
        }

        /**
         * @return The playlist, or null if building was cancelled.
         */
        public Playlist build() {
            // A cancelled builder gives null, whatever tracks it holds.
            if (isCancelled())
                return null;
            Playlist playlist = new Playlist();
            copyMetadataTo(playlist);
            playlist.id = ownerClassName;
            playlist.title = title;
            playlist.folder = folder;
            playlist.playerState = playerState;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // A copy, so later addTracks calls on this builder do not change the built playlist.
            playlist.tracks = new ArrayList<>(tracks);
            // A cancel that arrives while building still returns the playlist but leaves the state
            // CANCELLED.
            if (!isCancelled())
                state = BuildState.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private storage.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The time the file was saved (ms since the epoch). */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist file.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if it cannot be read or is not a playlist
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // Cancellation is checked after each 8 KB read. A cancelled load stops reading and
                // returns below, without an exception and without changing the playlist.
                while ((n = in.read(buffer)) != -1 && !isCancelled())
                    bytes.write(buffer, 0, n);
                text = bytes.toString("UTF-8");
            }
            catch (IOException e) {
                // A missing or unreadable file marks the loader FAILED, unless it was cancelled,
                // and the IOException goes to the caller.
                setState(LoaderState.FAILED);
                throw e;
            }
            if (isCancelled())
                return;
            try {
                JSONObject json = new JSONObject(text);
                Playlist result = new Playlist();
                result.id = json.getString("id");
                // isNull is true both for a missing key and for JSON null. save leaves out a null
                // title or folder, since putting null removes the key, so both load back as null.
                result.title = json.isNull("title") ? null : json.getString("title");
                result.folder = json.isNull("folder") ? null : json.getString("folder");
                // An unknown mode name makes valueOf throw IllegalArgumentException, which is
                // reported below as not a playlist file.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // getString throws JSONException for a missing key, so a track lacking any of
                    // the four fields fails the whole load.
                    result.tracks.add(new AudioItem(item.getString("uri"), item.getString("title"),
                            item.getString("description"), AudioItem.Type.fromWord(item.getString("type"))));
                }
                // The file's save time, as written by save.
                timestamp = json.getLong("timestamp");
                playlist = result;
                setState(LoaderState.FINISHED);
            }
            catch (JSONException | IllegalArgumentException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        /**
         * @return The loaded playlist (or the one given to save).
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist to the file, replacing it, and records the save time.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // The same time goes into the file and into the field, so after a save and a later
                // load both hold the same value.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    JSONObject item = new JSONObject();
                    item.put("uri", track.uri);
                    item.put("title", track.title);
                    item.put("description", track.description);
                    item.put("type", track.type.word);
                    items.put(item);
                }
                json.put("tracks", items);
                // MODE_PRIVATE replaces any file of that name; the JSON is written as UTF-8 bytes,
                // matching how load decodes it.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                setState(LoaderState.FINISHED);
            }
            catch (JSONException e) {
                setState(LoaderState.FAILED);
                // JSON errors are wrapped, so callers handle one exception type.
                throw new IOException(e);
            }
            catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        private void setState(LoaderState newState) {
            // setState never overwrites CANCELLED, so a cancel from another thread is not replaced
            // by FINISHED or FAILED.
            if (state != LoaderState.CANCELLED)
                state = newState;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
