/*
 * Checks Playlist and its nested expander and store directly, without the services. threeTracks
 * builds a three-track playlist of plain files through the expander, and the first two tests drive
 * next and previous on it under each repeat and shuffle mode. The third test serves an .m3u list
 * from a local HTTP server and checks how expand splices in its entries, stops when cancelled and
 * fails on a missing list. The last test writes a playlist through the store, reads it back and
 * checks what open does on bad and missing files.
 */
package com.weldero.ynwmelly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The rules the player and the managers rest on: skipping, expanding .m3u entries, the store. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist threeTracks(final Playlist.RepeatMode repeat, final Playlist.ShuffleMode shuffle) {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("folder", "Three");
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        // The four arrays are index-aligned, one entry per track (file, title, description, type),
        // and every type here is FILE, so nothing is fetched.
        return expander.expand(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"FILE", "FILE", "FILE"}).build( );
    }

    /** "next/previous" results from the last and the first track, under each repeat mode. */
    @Test
    public void nextAndPreviousFollowTheRepeatMode( ) {
        final List<String> seen = new ArrayList<>( );
        for (final Playlist.RepeatMode mode : Playlist.RepeatMode.values( )) {
            final Playlist playlist = threeTracks(mode, Playlist.ShuffleMode.SEQUENTIAL);
            // The index is reset to the last track before each next, since next moves the current
            // index.
            playlist.setCurrentIndex(2);
            final int ended = playlist.next(Playlist.SkipReason.COMPLETED);
            playlist.setCurrentIndex(2);
            // COMPLETED and MANUAL differ only under ONE_TRACK: a track that ends replays (2), but
            // a manual skip still ends the list (-1).
            final int skipped = playlist.next(Playlist.SkipReason.MANUAL);
            // From the first track previous gives -1, except under ALL_TRACKS, which wraps to 2
            // and moves the index there.
            playlist.setCurrentIndex(0);
            seen.add(mode + " " + ended + " " + skipped + " " + playlist.previous( )
                    + " at " + playlist.getCurrentIndex( ));
        }
        // Reading one row: "ALL_TRACKS 0 0 2 at 2" means next from 2 gave 0 both ways, previous
        // from 0 gave 2, and the index ended at 2.
        assertEquals(Arrays.asList("OFF -1 -1 -1 at 0", "ONE_TRACK 2 -1 -1 at 0",
                "ALL_TRACKS 0 0 2 at 2"), seen);
    }

    /** Under SHUFFLE next plays every track once in the drawn order; previous walks it back. */
    @Test
    public void shuffleDrawsAnOrderThatNextAndPreviousFollow( ) {
        final Playlist playlist = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        // Only this playlist is shuffled; the copy keeps its built order, and the assertion
        // expects the two orders to differ.
        playlist.shuffle( );
        final Playlist copy = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        assertTrue(!playlist.hasSameOrder(copy) && playlist.hasSameOrder(playlist));
        final List<Integer> order = new ArrayList<>( );
        // next is called until it gives -1, which with repeat OFF comes after the last track in
        // the drawn order.
        for (int index = playlist.next(Playlist.SkipReason.MANUAL); index != -1;
             index = playlist.next(Playlist.SkipReason.MANUAL)) {
            order.add(index);
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(order));
        // After the walk the current track is the last one drawn, order.get(2), so previous steps
        // back to order.get(1), then to order.get(0), then gives -1 at the start.
        assertEquals(order.get(1).intValue( ), playlist.previous( ));
        assertEquals(order.get(0).intValue( ), playlist.previous( ));
        assertEquals(-1, playlist.previous( ));
    }

    /** An .m3u entry is fetched and its tracks take its place, titled by #EXTINF lines. */
    @Test
    public void expandFetchesM3uEntriesAndFailsOrStopsAsTheFetchGoes( ) throws Exception {
        final HttpServer server = AppHost.httpServer( );
        final Playlist.PlaylistExpander[] cancelled = new Playlist.PlaylistExpander[1];
        try {
            // The handler cancels whatever expander is in cancelled[0] before answering. The first
            // expand runs with the slot still null, and the second is cancelled during its fetch.
            server.createContext("/list.m3u", exchange -> {
                if (cancelled[0] != null) {
                    cancelled[0].cancel( );
                }
                // The list has one absolute entry titled by #EXTINF and one bare relative entry;
                // the blank line between them yields no track.
                final byte[] body = "#EXTM3U\n#EXTINF:61,Remote one\nhttp://127.0.0.1/one.mp3\n\ntwo.mp3\n"
                        .getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody( )) {
                    out.write(body);
                }
            });
            final String list = AppHost.url(server, "/list.m3u");
            final String[] files = {"local.wav", list, "last.wav"};
            final String[] titles = {"Local", "Radio", "Last"};
            final String[] descriptions = {"", "From the list", ""};
            final String[] types = {"FILE", "STREAM", "FILE"};

            final Playlist playlist = new Playlist.PlaylistExpander("id", "name")
                    .expand(files, titles, descriptions, types).build( );
            // Three entries become four tracks, because the list at index 1 is replaced by its two
            // entries.
            assertEquals(4, playlist.size( ));
            assertEquals("http://127.0.0.1/one.mp3", playlist.getTrackUri(1));
            assertEquals("Remote one", playlist.getItem(1).title);
            // The relative "two.mp3" resolves against the list's URL, and having no #EXTINF line
            // it keeps the title and type given to the list entry.
            assertEquals(AppHost.url(server, "/two.mp3"), playlist.getTrackUri(2));
            assertEquals("Radio", playlist.getItem(2).title);
            assertEquals(TrackType.STREAM, playlist.getItem(2).trackType);
            assertEquals("last.wav", playlist.getTrackUri(3));

            cancelled[0] = new Playlist.PlaylistExpander("id", "name");
            final Playlist partial = cancelled[0].expand(files, titles, descriptions, types).build( );
            assertTrue(cancelled[0].isCancelled( ));
            // The cancel during the fetch leaves only the track before the list, so the size is 1.
            assertEquals(1, partial.size( ));

            files[1] = AppHost.url(server, "/missing.m3u");
            // A list that cannot be fetched makes build return null instead of a playlist without
            // that entry.
            assertNull(new Playlist.PlaylistExpander("id", "name")
                    .expand(files, titles, descriptions, types).build( ));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void storeKeepsThePlaylistWithItsTimeAndFailsOnOtherContent( ) throws Exception {
        final Application app = RuntimeEnvironment.getApplication( );
        // Repeat mode, shuffle mode, index, an artist and options are all set so the read-back can
        // show that each one survives the store.
        final Playlist playlist = threeTracks(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        playlist.setCurrentIndex(1);
        playlist.getItem(0).artist = "Artist";
        playlist.options = "options";
        // before is taken just ahead of the write, so the stored timestamp must fall between it
        // and the time after reading.
        final long before = System.currentTimeMillis( );
        new Playlist.PlaylistStore(playlist).write(app, "list.json");

        final Playlist.PlaylistStore store = new Playlist.PlaylistStore( );
        // open comes before read; the timestamp checked below is the one written with the file.
        store.open(app, "list.json");
        final Playlist read = store.read(app);
        assertTrue(read.isEqualTo(playlist));
        assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis( ));
        assertEquals(Arrays.asList("Three", "folder", "ALL_TRACKS", "SHUFFLE", "1", "Artist", "options"),
                Arrays.asList(read.name, read.folder, read.repeatMode.name( ), read.shuffleMode.name( ),
                        "" + read.getCurrentIndex( ), read.getItem(0).artist, read.options));

        // Overwriting the file with text that is not a playlist makes open flag the store as
        // failed instead of throwing.
        try (OutputStream out = app.openFileOutput("list.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        final Playlist.PlaylistStore unreadable = new Playlist.PlaylistStore( );
        unreadable.open(app, "list.json");
        assertTrue(unreadable.hasFailed( ));
        try {
            // A missing file, by contrast, makes open throw FileNotFoundException.
            new Playlist.PlaylistStore( ).open(app, "missing.json");
            fail("opened a missing file");
        } catch (final FileNotFoundException expected) {
            // as the managers' NOT_FOUND needs
        }
    }
}
