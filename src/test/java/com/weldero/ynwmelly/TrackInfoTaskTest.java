/*
 * Runs the three track-info tasks and checks the TrackInfo each one hands to a shared listener.
 * The HTML task gets a stream URL on a local HTTP server that serves a status page at /7.html. A
 * comma-separated body fills the listener and bitrate fields, and the rest of the line is the
 * title. A bad status, a body that is not a status line or a server that is down all give the
 * shared empty TrackInfo. The file and asset tasks read their metadata through Robolectric's
 * MediaMetadataRetriever shadow, fed per path or per asset data source.
 */
package com.weldero.ynwmelly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Set by the listener; each helper nulls it first and then waits for it to be set again, so an
     * earlier result is not taken.
     */
    private TrackInfo loaded;
    private final TrackInfoTask.Listener listener = new TrackInfoTask.Listener( ) {
        @Override
        public void onTrackInfoLoaded(final TrackInfo trackInfo) {
            loaded = trackInfo;
        }
    };

    @Before
    public void setUp( ) {
        AppHost.install( );
    }

    private TrackInfo html(final String streamUri) {
        loaded = null;
        new HtmlInfoTask(listener).execute(streamUri);
        AppHost.await("stream info", ( ) -> loaded != null);
        return loaded;
    }

    private static void serve(final HttpServer server, final String path, final int code,
                              final String body) {
        // Each path gets one context, so replacing a page needs removeContext first, as the
        // failure test does.
        server.createContext(path, exchange -> {
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody( ).write(bytes);
            exchange.close( );
        });
    }

    @Test
    public void htmlInfoTaskReadsTheStreamServersStatusPage( ) throws Exception {
        final HttpServer server = AppHost.httpServer( );
        try {
            // The fields in order are 12 current listeners, status 1, peak 30, max 100, unique 9
            // and bitrate 128; the title after the sixth comma keeps its own comma.
            serve(server, "/7.html", 200,
                    "<html><body>12,1,30,100,9,128,Band, The - Song</body></html>");
            // The stream is at /;stream.mp3, yet the page is served only at /7.html, so the task
            // must fetch /7.html from the stream's server.
            final TrackInfo info = html(AppHost.url(server, "/;stream.mp3"));
            assertEquals(12, info.currentListeners);
            assertEquals(1, info.status);
            assertEquals(30, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(9, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Band, The - Song", info.getStreamTitle( ));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void htmlInfoTaskGivesEmptyInfoOnAnyFailure( ) throws Exception {
        final HttpServer server = AppHost.httpServer( );
        final String stream = AppHost.url(server, "/stream");
        try {
            serve(server, "/7.html", 404, "12,1,30,100,9,128,Song");
            // assertSame shows that failures give the one shared empty instance, not a new blank
            // one.
            assertSame(TrackInfo.empty( ), html(stream));
            server.removeContext("/7.html");
            serve(server, "/7.html", 200, "<html><body>Not a status</body></html>");
            assertSame(TrackInfo.empty( ), html(stream));
        } finally {
            server.stop(0);
        }
        // After stop the server is down, yet the task still reports through the listener.
        assertSame("server down", TrackInfo.empty( ), html(stream));
    }

    @Test
    public void fileInfoTaskReadsEmbeddedTitleAndBitrate( ) {
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3",
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3",
                MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        new FileInfoTask(listener).execute("/music/tagged.mp3");
        AppHost.await("file info", ( ) -> loaded != null);
        assertEquals("Song", loaded.getStreamTitle( ));
        assertEquals(192, loaded.bitrate);

        loaded = null;
        // A path with no metadata gives the empty TrackInfo.
        new FileInfoTask(listener).execute("/music/untagged.mp3");
        AppHost.await("file info", ( ) -> loaded != null);
        assertSame(TrackInfo.empty( ), loaded);
    }

    @Test
    public void assetInfoTaskReadsAnAssetTracksEmbeddedTitle( ) throws Exception {
        final AssetFileDescriptor asset = RuntimeEnvironment.getApplication( ).getAssets( )
                .openFd("Audio500536/playlist_938346_266178_500536/track1.wav");
        // The shadow keys metadata by data source, so the source is built from the same
        // descriptor, offset and length the task receives.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor( ),
                asset.getStartOffset( ), asset.getLength( )),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        new AssetInfoTask(listener).execute(asset);
        AppHost.await("asset info", ( ) -> loaded != null);
        assertEquals("Tone", loaded.getStreamTitle( ));
    }
}
