/*
 * Holds a track list with a current index and steps through it, in list order or in a drawn
 * shuffle order. The repeat mode decides whether a step past either end wraps or stops.
 * PlaylistExpander builds a Playlist from resource string arrays and fetches any .m3u URL entry to
 * put its tracks in its place. Its progress state can be cancelled from another thread and stops
 * both loops. PlaylistStore writes and reads one playlist as JSON in an app-private file. Its
 * state moves PENDING, RUNNING, then DONE or FAILED, except that CANCELLED, once set, is kept.
 */
package com.weldero.ynwmelly;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks, the current track and the modes that choose the next one. Its id is the path
 * of the expander that built it, and its folder is that path: asset tracks lie under it.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum UpdateMode {
        AUTOMATIC
    }

    /**
     * Why the player moves on: the user skipped, or the track came to its end.
     */
    public enum SkipReason {
        MANUAL,
        COMPLETED
    }

    /**
     * isSameAs compares playlists by this alone.
     */
    public String id;
    public String name;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    public int mode;
    public int flags;
    public String options;
    public String settings;

    private final List<AudioItem> items = new ArrayList<>( );
    /**
     * -1 means no current track. setCurrentIndex takes any value unchecked, and getCurrentItem
     * then gives null for out-of-range indexes.
     */
    private int currentIndex = -1;
    /**
     * The play order that shuffle() drew: order[k] is the list position played k-th.
     */
    private int[] order;

    public int size( ) {
        return items.size( );
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size( );
    }

    public int getCurrentIndex( ) {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(final int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem( ) {
        return getItem(currentIndex);
    }

    public String getTrackUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Returns the first item isSameTrack matches, or -1.
     */
    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size( ); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null uri finds the first item whose uri is
     * null.
     */
    public int indexOf(final String uri) {
        for (int i = 0; i < items.size( ); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track to play next and returns its index, or -1 (the current index kept) when
     * the repeat mode allows none. Under ONE_TRACK a track that ended plays again.
     */
    public int next(final SkipReason reason) {
        // Under ONE_TRACK a MANUAL skip still moves on, and at the list end it returns -1 because
        // wrapping needs ALL_TRACKS.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != SkipReason.MANUAL
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        return step(1);
    }

    /**
     * Moves to the track played before the current one, as next does the other way.
     */
    public int previous( ) {
        return step(-1);
    }

    private int step(final int by) {
        // Both callers pass by as 1 or -1, so target below lands in -1..count.
        final int count = items.size( );
        if (count == 0) {
            return -1;
        }
        final boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // The order is drawn on first use and drawn again when the item count has changed since
        // the last draw.
        if (shuffled && (order == null || order.length != count)) {
            shuffle( );
        }
        int position = -1;
        // Finds where the current index sits in the play order. In sequential mode the position is
        // the index itself.
        for (int k = 0; k < count && position == -1; k++) {
            if ((shuffled ? order[k] : k) == currentIndex) {
                position = k;
            }
        }
        // With no current track (e.g. -1) the first track in play order is chosen, for previous as
        // for next.
        int target = position == -1 ? 0 : position + by;
        if (target < 0 || target >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // Example with 3 tracks: next from position 2 gives 3, then (3+3)%3 = 0; previous from
            // 0 gives -1, then (-1+3)%3 = 2. Without ALL_TRACKS the -1 return leaves currentIndex
            // unchanged.
            target = (target + count) % count;
        }
        currentIndex = shuffled ? order[target] : target;
        return currentIndex;
    }

    /**
     * Draws a new play order. The items keep their list positions.
     */
    public void shuffle( ) {
        final List<Integer> positions = new ArrayList<>( );
        for (int i = 0; i < items.size( ); i++) {
            positions.add(i);
        }
        // Collections.shuffle with its default source of randomness, so each call gives a new
        // order.
        Collections.shuffle(positions);
        order = new int[positions.size( )];
        for (int k = 0; k < order.length; k++) {
            order[k] = positions.get(k);
        }
    }

    public boolean hasSameOrder(final Playlist other) {
        // Arrays.equals is true when both orders are null, i.e. neither playlist has been
        // shuffled.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Two playlists with null ids count as the same.
     */
    public boolean isSameAs(final Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * The same playlist holding the same tracks in the same positions.
     */
    public boolean isEqualTo(final Object object) {
        if (!(object instanceof Playlist) || !isSameAs((Playlist) object)) {
            return false;
        }
        final Playlist other = (Playlist) object;
        if (other.items.size( ) != items.size( )) {
            return false;
        }
        for (int i = 0; i < items.size( ); i++) {
            // Compares position by position, so the same tracks in another order are not equal.
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Brings the player state of the running AudioService's playlist up to that service's state.
     */
    public static void updateState( ) {
        // AudioService.running is null when no service runs, and then nothing changes.
        final AudioService service = AudioService.running;
        if (service != null && service.getPlaylist( ) != null) {
            service.getPlaylist( ).playerState = service.getState( );
        }
    }

    /**
     * True when an entry of the res arrays names an .m3u playlist by http(s) URL.
     */
    public static boolean isExpandable(final Context context, final int typesRes, final int filesRes) {
        final Resources resources = context.getResources( );
        final String[] types = resources.getStringArray(typesRes);
        final String[] files = resources.getStringArray(filesRes);
        // Only the shorter array's length bounds the loop; the types' values are not read.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (isPlaylistUrl(files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistUrl(final String file) {
        final String path = file.split("\\?")[0].toLowerCase(Locale.US);
        return (path.startsWith("http://") || path.startsWith("https://")) && path.endsWith(".m3u");
    }

    /**
     * Builds a playlist from the res arrays, one entry for one track, or expands them: an .m3u
     * entry is fetched and its tracks take its place.
     */
    public static class PlaylistExpander {
        private enum Progress {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public String path;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public int mode;
        public int flags;
        public String options;
        public String settings;

        private final String name;
        private final List<AudioItem> items = new ArrayList<>( );
        /**
         * Volatile so a cancel() from another thread is seen by the loops in expand and fetch.
         */
        private volatile Progress progress = Progress.PENDING;

        /**
         * The caller sets the path, which names the playlist.
         */
        public PlaylistExpander(final Context context) {
            // The path and name start null, and name, being final, stays null.
            this(null, null);
        }

        /**
         * The id is the path, so the playlist built keeps the folder and id of its source.
         */
        public PlaylistExpander(final String id, final String name) {
            path = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(final Context context, final int filesRes,
                                              final int titlesRes, final int descriptionsRes,
                                              final int typesRes) {
            final Resources resources = context.getResources( );
            final String[] files = resources.getStringArray(filesRes);
            final String[] titles = resources.getStringArray(titlesRes);
            final String[] descriptions = resources.getStringArray(descriptionsRes);
            final String[] types = resources.getStringArray(typesRes);
            // The files array sets the count, so the other arrays must be at least as long.
            // TrackType.valueOf throws IllegalArgumentException for a type name not in the enum.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        TrackType.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Adds the entries, fetching each .m3u entry's tracks in its place (an #EXTINF line names
         * the next track). It stops at a cancel; a fetch that fails fails the expansion.
         */
        public PlaylistExpander expand(final String[] files, final String[] titles,
                                       final String[] descriptions, final String[] types) {
            // The check and set are under one lock, so only the first call expands. Later calls,
            // or calls after a cancel, return at once.
            synchronized (this) {
                if (progress != Progress.PENDING) {
                    return this;
                }
                progress = Progress.RUNNING;
            }
            Progress result = Progress.DONE;
            // Stops at a cancel or at the first failed fetch, and items added before that stay.
            for (int i = 0; i < files.length && !isCancelled( ) && result == Progress.DONE; i++) {
                final TrackType type = TrackType.valueOf(types[i]);
                if (!isPlaylistUrl(files[i])) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    // fetch adds to items as it reads, so a fetch that fails midway leaves the
                    // tracks it already read.
                    fetch(files[i], titles[i], descriptions[i], type);
                } catch (final IOException e) {
                    e.printStackTrace( );
                    result = Progress.FAILED;
                }
            }
            // finish keeps CANCELLED, so a cancel during the loop is not overwritten by DONE or
            // FAILED.
            finish(result);
            return this;
        }

        private void fetch(final String url, final String title, final String description,
                           final TrackType type) throws IOException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection( );
            try {
                // Any status but 200 throws, failing the whole expansion.
                if (connection.getResponseCode( ) != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + connection.getResponseCode( ));
                }
                final BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream( ), "UTF-8"));
                String trackTitle = title;
                String line;
                while ((line = reader.readLine( )) != null && !isCancelled( )) {
                    line = line.trim( );
                    if (line.startsWith("#EXTINF")) {
                        // "#EXTINF:123,Artist - Song" gives "Artist - Song". A line with no comma
                        // gives indexOf -1, so the whole line, from index 0, becomes the title.
                        trackTitle = line.substring(line.indexOf(',') + 1).trim( );
                    } else if (line.length( ) > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(new URL(new URL(url), line).toString( ),
                                trackTitle, description, type));
                        // Reset so an #EXTINF title applies only to the one track after it.
                        trackTitle = title;
                    }
                }
            } finally {
                connection.disconnect( );
            }
        }

        private synchronized void finish(final Progress result) {
            if (progress != Progress.CANCELLED) {
                progress = result;
            }
        }

        /**
         * The playlist, or null when the expansion failed.
         */
        public Playlist build( ) {
            // A cancelled or never-run expander still builds, from whatever items it holds.
            if (progress == Progress.FAILED) {
                return null;
            }
            final Playlist playlist = new Playlist( );
            playlist.id = path;
            playlist.name = name;
            playlist.folder = path;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.mode = mode;
            playlist.flags = flags;
            playlist.options = options;
            playlist.settings = settings;
            // The list is copied, but the AudioItem objects are shared with the expander.
            playlist.items.addAll(items);
            return playlist;
        }

        public boolean isPending( ) {
            return progress == Progress.PENDING;
        }

        public boolean isRunning( ) {
            return progress == Progress.RUNNING;
        }

        public boolean isCancelled( ) {
            return progress == Progress.CANCELLED;
        }

        /**
         * Synchronized with finish and begin, so a running step cannot overwrite the cancel with
         * its result.
         */
        public synchronized void cancel( ) {
            progress = Progress.CANCELLED;
        }
    }

    /**
     * Keeps a playlist in an app-private file as JSON, with the time it was written.
     */
    public static class PlaylistStore {
        public enum StoreState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile StoreState state = StoreState.PENDING;
        /**
         * Milliseconds of the last successful write, or the value read by open.
         */
        public long timestamp;

        private Playlist playlist;

        public PlaylistStore( ) {
        }

        public PlaylistStore(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. Content that is not a stored playlist leaves the store
         * failed.
         */
        public void open(final Context context, final String fileName) throws IOException {
            begin( );
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream( );
            try {
                final InputStream in = context.openFileInput(fileName);
                try {
                    StreamUtils.copy(in, bytes);
                } finally {
                    in.close( );
                }
            } catch (final IOException e) {
                // A read failure marks the store FAILED and is rethrown. Bad content below only
                // marks it FAILED.
                finish(StoreState.FAILED);
                throw e;
            }
            try {
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A missing timestamp or required key throws JSONException, and playlist keeps its
                // earlier value.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                finish(StoreState.DONE);
            } catch (final JSONException | IllegalArgumentException e) {
                finish(StoreState.FAILED);
            }
        }

        public Playlist read(final Context context) {
            return playlist;
        }

        public void write(final Context context, final String fileName) throws IOException {
            begin( );
            try {
                final long now = System.currentTimeMillis( );
                // toJson builds a fresh object, and the timestamp is added beside the playlist's
                // keys.
                final byte[] text = toJson(playlist).put("timestamp", now).toString( )
                        .getBytes("UTF-8");
                // MODE_PRIVATE replaces any file of that name.
                final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(text);
                } finally {
                    out.close( );
                }
                // Set only after the bytes are written and closed, so a failed write keeps the old
                // timestamp.
                timestamp = now;
                finish(StoreState.DONE);
            } catch (final JSONException | IOException e) {
                finish(StoreState.FAILED);
                // A JSONException is wrapped so callers handle only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * A store cancelled before it starts stays cancelled.
         */
        private synchronized void begin( ) {
            if (state != StoreState.CANCELLED) {
                state = StoreState.RUNNING;
            }
        }

        private synchronized void finish(final StoreState result) {
            if (state != StoreState.CANCELLED) {
                state = result;
            }
        }

        public boolean isRunning( ) {
            return state == StoreState.RUNNING;
        }

        public boolean isPending( ) {
            return state == StoreState.PENDING;
        }

        public boolean isCancelled( ) {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed( ) {
            return state == StoreState.FAILED;
        }

        private static JSONObject toJson(final Playlist playlist) throws JSONException {
            final JSONArray tracks = new JSONArray( );
            for (final AudioItem item : playlist.items) {
                tracks.put(new JSONObject( ).put("uri", item.uri).put("title", item.title)
                        .put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("description", item.description)
                        .put("trackType", item.trackType.name( )));
            }
            // The current index is saved but not the shuffle order or playerState, so a loaded
            // playlist draws a new order on its first shuffled step. org.json's put with a null
            // value stores no key, and optString(..., null) reads it back as null.
            return new JSONObject( ).put("id", playlist.id).put("name", playlist.name)
                    .put("folder", playlist.folder)
                    .put("shuffleMode", playlist.shuffleMode.name( ))
                    .put("repeatMode", playlist.repeatMode.name( ))
                    .put("currentIndex", playlist.currentIndex).put("mode", playlist.mode)
                    .put("flags", playlist.flags).put("options", playlist.options)
                    .put("settings", playlist.settings).put("items", tracks);
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException {
            final Playlist playlist = new Playlist( );
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // These getInt keys are required; one missing fails the open.
            playlist.currentIndex = json.getInt("currentIndex");
            playlist.mode = json.getInt("mode");
            playlist.flags = json.getInt("flags");
            playlist.options = json.optString("options", null);
            playlist.settings = json.optString("settings", null);
            final JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length( ); i++) {
                final JSONObject track = tracks.getJSONObject(i);
                final AudioItem item = new AudioItem(track.optString("uri", null),
                        track.optString("title", null), track.optString("description", null),
                        TrackType.valueOf(track.getString("trackType")));
                // Artist, album and year are set after construction because the constructor takes
                // only uri, title, description and type.
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }
            return playlist;
        }
    }
}
