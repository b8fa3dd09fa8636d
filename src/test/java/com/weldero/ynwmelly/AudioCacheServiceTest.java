/*
 * Tests drive AudioCacheService through its public methods and through started intents, against a
 * local HttpServer that serves the same 100000-byte body on three paths. setUp records the
 * service's seven broadcast actions into one list that fills as they arrive. received, statuses
 * and await all read that list, and download clears it so later checks see only what follows. The
 * shared latch release holds the slow path after its first 1000 bytes until a test or tearDown
 * counts it down. requests counts the responses served, so a test can tell a cache hit from a
 * fetch.
 */
package com.weldero.ynwmelly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The download cache's jobs through AudioCacheService, its services run as Android would, against
 * a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for every extra key sent or read, as in X + "FROM_URI" or X + "STATUS".
     */
    private static final String X = "com.weldero.ynwmelly.extra.";
    /**
     * Actions are built as ACTION + "action." + name and broadcasts as ACTION + "broadcast." +
     * name.
     */
    private static final String ACTION = "com.weldero.ynwmelly.AudioCache.";
    /**
     * Body served on every path; its length is sent as the response length, and the download test
     * compares the saved file with it byte for byte.
     */
    private static final byte[] AUDIO = new byte[100000];

    private List<Intent> broadcasts;
    /**
     * Count of one, so a single countDown lets every waiting slow response go on; tearDown counts
     * it down too, so no handler is left waiting its full 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Incremented once per request the handler serves; aCachedTrackIsNotFetchedAgainUnlessForced
     * expects 1 after the first download and 2 after the forced one.
     */
    private final AtomicInteger requests = new AtomicInteger( );
    /**
     * A name unique to this test instance, so a cache file saved by an earlier test is never
     * loaded here.
     */
    private final String file = "cache" + System.nanoTime( ) + ".dat";
    private Application app;
    private AudioCacheService cache;
    private HttpServer server;

    @Before
    public void setUp( ) throws IOException {
        AppHost.install(AudioCacheService.class);
        app = RuntimeEnvironment.getApplication( );
        cache = AppHost.service(AudioCacheService.class);
        server = AppHost.httpServer( );
        // /track.mp3 answers at once, /slow.mp3 stalls mid-body, and /page.html sends the same
        // bytes labelled text/html, which the service must refuse.
        server.createContext("/track.mp3", exchange -> respond(exchange, "audio/mpeg", false));
        server.createContext("/slow.mp3", exchange -> respond(exchange, "audio/mpeg", true));
        server.createContext("/page.html", exchange -> respond(exchange, "text/html; charset=utf-8", false));
        final List<String> names = new ArrayList<>( );
        for (final String name : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "LOADED", "SAVED"}) {
            names.add(ACTION + "broadcast." + name);
        }
        // The list is filled as broadcasts arrive; the tests only read it or clear it.
        broadcasts = AppHost.record(names.toArray(new String[0]));
    }

    @After
    public void tearDown( ) {
        // Counted down before the server stops, so a slow handler still waiting finishes writing
        // its body.
        release.countDown( );
        server.stop(0);
    }

    /** Sends AUDIO; a slow response stops after its first part until release. */
    private void respond(final HttpExchange exchange, final String type, final boolean slow)
            throws IOException {
        // Counted before any header is sent, so a request counts even if its response later fails.
        requests.incrementAndGet( );
        exchange.getResponseHeaders( ).set("Content-Type", type);
        // A fixed length of 100000 bytes tells the client how much body to expect.
        exchange.sendResponseHeaders(200, AUDIO.length);
        try (OutputStream out = exchange.getResponseBody( )) {
            // The first 1000 bytes are flushed before any stall, so the client has data and
            // reports DOWNLOADING while the slow path waits.
            out.write(AUDIO, 0, 1000);
            out.flush( );
            if (slow) {
                // Waits at most 10 seconds; if the latch is not released by then, the rest of the
                // body is written anyway.
                release.await(10, TimeUnit.SECONDS);
            }
            // Writes the remaining 99000 bytes, completing the 100000 announced.
            out.write(AUDIO, 1000, AUDIO.length - 1000);
        } catch (final InterruptedException e) {
            // Restores the interrupt flag; try-with-resources still closes the body, which is then
            // shorter than announced.
            Thread.currentThread( ).interrupt( );
        }
    }

    /**
     * Returns the first recorded broadcast with that name, or null if none has arrived since the
     * list was last cleared.
     */
    private Intent received(final String name) {
        for (final Intent intent : broadcasts) {
            if (intent.getAction( ).equals(ACTION + "broadcast." + name)) {
                return intent;
            }
        }
        return null;
    }

    private void await(final String name) {
        AppHost.await(name, ( ) -> received(name) != null);
    }

    /**
     * Lists the STATUS extra of each STATUS_CHANGE broadcast in arrival order, for example QUEUED,
     * DOWNLOADING, DOWNLOADED.
     */
    private List<String> statuses( ) {
        final List<String> statuses = new ArrayList<>( );
        for (final Intent intent : broadcasts) {
            if (intent.getAction( ).endsWith("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(X + "STATUS"));
            }
        }
        return statuses;
    }

    /**
     * Sends the action with this test's cache file name as FILENAME; fromUri may be null, as for
     * LOAD_CACHE. Services are then run so the intent is handled before returning.
     */
    private void start(final String action, final String fromUri) {
        app.startService(new Intent(ACTION + "action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", fromUri).putExtra(X + "FILENAME", file));
        AppHost.runServices( );
    }

    /**
     * Enqueues a fetch of the path, waits for DOWNLOADED, then clears the recorded broadcasts so
     * the caller's checks see only what comes after.
     */
    private String download(final String path) {
        final String url = AppHost.url(server, path);
        assertTrue(cache.enqueueDownload(url));
        await("DOWNLOADED");
        broadcasts.clear( );
        return url;
    }

    @Test
    public void downloadIntentFetchesTheFileAndSendsTheAutoplayIntent( ) throws IOException {
        final String url = AppHost.url(server, "/track.mp3");
        final PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        // Starts the download by intent rather than through enqueueDownload, asking for autoplay
        // with the test.PLAY PendingIntent.
        app.startService(new Intent(ACTION + "action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", url).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", play));
        await("DOWNLOADED");

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses( ));
        assertTrue(cache.isCached(url));
        assertTrue(cache.getPath(url).endsWith(".mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getPath(url)).toPath( )));
        // The autoplay PendingIntent must be the first broadcast the shadow application recorded.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents( ).get(0).getAction( ));
        // The service must leave the foreground once the job ends.
        assertTrue(shadowOf(cache).isForegroundStopped( ));
    }

    @Test
    public void deleteKeepsTheEntryAndRemoveFromCacheDropsIt( ) {
        final String url = download("/track.mp3");
        final File track = new File(cache.getPath(url));
        // DELETE removes the file but keeps the entry with status READY; removeFromCache below
        // drops the entry as well.
        start("DELETE", url);
        await("DELETED");
        assertFalse(track.exists( ));
        assertFalse(cache.isCached(url));
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);

        download("/track.mp3");
        // The second download of the same URL lands at the same path as the first.
        assertEquals(track.getPath( ), cache.getCacheFilePath(cache.getItem(url).fileName));
        cache.removeFromCache(url);
        await("DELETED");
        assertFalse(track.exists( ));
        assertFalse(cache.hasItem(url));
    }

    @Test
    public void aCachedTrackIsNotFetchedAgainUnlessForced( ) {
        final String url = download("/track.mp3");
        // A non-forced request for a cached URL returns true but only broadcasts ALREADY_IN_CACHE;
        // the request count stays at 1.
        assertTrue(cache.download(url, false, false, null));
        AppHost.runServices( );
        assertEquals(url, received("ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
        assertEquals(1, requests.get( ));
        assertTrue(shadowOf(cache).isForegroundStopped( ));
        // An empty URL is rejected with false and must not bring the service into the foreground.
        assertFalse(cache.download("", false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped( ));

        // Forcing refetches a cached track, so a second request reaches the server.
        assertTrue(cache.download(url, true, false, null));
        await("DOWNLOADED");
        assertEquals(2, requests.get( ));
    }

    @Test
    public void anHtmlPageIsRefused( ) {
        final String url = AppHost.url(server, "/page.html");
        cache.enqueueDownload(url);
        await("ERROR");
        // The error message names the refused content type, and neither a cached file nor a cached
        // flag is left behind.
        assertTrue(received("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
        assertFalse(new File(cache.getPath(url)).exists( ));
        assertFalse(cache.isCached(url));
        assertTrue(shadowOf(cache).isForegroundStopped( ));
    }

    @Test
    public void cancelStopsARunningDownload( ) {
        final String url = AppHost.url(server, "/slow.mp3");
        cache.enqueueDownload(url);
        // The slow response stalls after 1000 bytes, so the download is still running when the
        // cancel is sent.
        AppHost.await("downloading", ( ) -> statuses( ).contains("DOWNLOADING"));
        cache.cancelDownload(url);
        // Handles the cancel intent before the stalled response is released, so the download is
        // cancelled mid-transfer rather than finishing.
        AppHost.runServices( );
        release.countDown( );
        AppHost.await("cancelled", ( ) -> statuses( ).contains("CANCELLED"));
        assertFalse(new File(cache.getPath(url)).exists( ));
        // Neither the final file nor the partial temp file may remain after a cancel.
        assertFalse(new File(cache.getItem(url).tempPath).exists( ));
        assertNull(received("DOWNLOADED"));
    }

    @Test
    public void aSavedCacheFileLoadsBack( ) throws InterruptedException {
        final String key = "http://127.0.0.1/saved.mp3";
        cache.openCache(file);
        AppHost.runServices( );
        cache.setItemFlag(key, true);
        cache.setItemSize(key, 99);
        cache.setPlaybackPosition(key, 1234);
        // SAVE_CACHE is handed straight to onStartCommand, and the AudioCacheSaver intent it
        // starts is run on this thread, so the first write finishes before the status change
        // below.
        cache.onStartCommand(new Intent(ACTION + "action.SAVE_CACHE"), 0, 0);
        AppHost.service(AudioCacheSaver.class).onHandleIntent(shadowOf(app).getNextStartedService( ));
        // A change after the saver wrote, before its SAVED arrives, is left for the next save.
        Thread.sleep(2);
        cache.setItemStatus(key, CacheItem.Status.PAUSED);
        await("SAVED");
        broadcasts.clear( );
        // A save that writes only if something changed must still write, because the PAUSED status
        // came after the first write; the PAUSED check after LOAD_CACHE proves it did.
        app.startService(new Intent(ACTION + "action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(X + "ONLY_IF_CHANGED", true));
        await("SAVED");
        // Drops the entry from memory so that only LOAD_CACHE can bring it back from the file.
        cache.removeFromCache(key);
        assertFalse(cache.hasItem(key));

        start("LOAD_CACHE", null);
        await("LOADED");
        final CacheItem item = cache.getItem(key);
        assertTrue(item.cached);
        assertEquals(99, item.size);
        assertEquals(CacheItem.Status.PAUSED, item.status);
        assertEquals(1234, item.playbackPosition);
    }

    @Test
    public void loadAndMergeTakesInASecondFileThenDeletesIt( ) {
        final String key = "http://127.0.0.1/merged.mp3";
        final String other = "other" + file;
        // Flags the key in a second cache file; opening this test's file afterwards saves that one
        // and leaves the key out of the current cache.
        cache.openCache(other);
        AppHost.runServices( );
        cache.setItemFlag(key, true);
        cache.openCache(file);
        await("SAVED");
        assertFalse(cache.isCached(key));

        // Merging reads the other file's entries into the current cache and then deletes that
        // file.
        cache.loadAndMerge(other);
        await("LOADED");
        assertTrue(cache.isCached(key));
        AppHost.await("deleted", ( ) -> !app.getFileStreamPath(other).exists( ));
        // With the file already gone, a second merge must start no service.
        cache.loadAndMerge(other);
        assertNull(shadowOf(app).getNextStartedService( ));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile( ) throws IOException {
        final String url = AppHost.url(server, "/slow.mp3");
        final String other = "other" + file;
        // The download starts while the other cache file is open, and this test's file is opened
        // while the slow response is still stalled.
        cache.openCache(other);
        cache.enqueueDownload(url);
        AppHost.await("downloading", ( ) -> statuses( ).contains("DOWNLOADING"));
        cache.openCache(file);
        await("SAVED");
        release.countDown( );
        await("DOWNLOADED");

        // On completion the URL is recorded in the file that was open when the download started,
        // not in the current cache, though the audio file itself is written.
        assertTrue(AudioCacheMap.read(app, other).contains(url));
        assertFalse(cache.hasItem(url));
        assertTrue(new File(cache.getPath(url)).exists( ));
        assertTrue(shadowOf(cache).isForegroundStopped( ));
    }
}
