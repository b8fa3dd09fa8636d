/*
 * Runs the same four scenarios against both playlist manager services. Each parameter row gives a
 * manager's class and its own accessors for the in-memory playlist and the stored status. setUp
 * records the five broadcasts the manager under test can send, named under its own prefix. run
 * clears that record, starts one intent and turns the first reply into a "NAME/STATUS" string for
 * the assertions. Within a test the calls build on each other, so later loads read the file that
 * an earlier expand saved.
 */
package com.weldero.ynwmelly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Each playlist manager's LOAD, EXPAND (with save) and CANCEL, run as Android runs the service. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras are keyed under this one fixed prefix, not the per-manager one, so both managers read
     * the same extra names, and STATUS replies are read with it too.
     */
    private static final String EXTRA = "com.weldero.ynwmelly.PlaylistManager.extra.";
    /**
     * Both LOAD and the saving EXPAND name this file, and tests that write content themselves use
     * the same name so the manager reads what they wrote.
     */
    private static final String FILE = "Audio500536_playlist.json";
    /**
     * Folder of the shipped playlist; expand gives it as the path, and the tests later get it back
     * as the playlist's folder and id.
     */
    private static final String PATH = "Audio500536/playlist_938346_266178_500536";

    /**
     * The pattern {0} puts each row's first entry into the test names, so a failure shows which
     * manager it hit.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers( ) {
        // Each row holds name, service class, setter, getter and status reader, in the
        // constructor's order; the two managers name their accessors differently, hence the casted
        // method references.
        return Arrays.asList(
                new Object[]{"Audio500536", Audio500536_PlaylistManager.class,
                        (Consumer<Playlist>) Audio500536_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio500536_PlaylistManager::getCurrentPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audio500536_PlaylistManager::readStatus},
                new Object[]{"Audio500533", Audio500533_PlaylistManager.class,
                        (Consumer<Playlist>) Audio500533_PlaylistManager::setLoadedPlaylist,
                        (Supplier<Playlist>) Audio500533_PlaylistManager::getLoadedPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audio500533_PlaylistManager::readStatus});
    }

    private final String prefix;
    private final Class<? extends Service> manager;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final Function<ContextWrapper, PlaylistStatus> readStatus;
    /**
     * Filled by AppHost.record in setUp; after run or a test clears it, its first entry is the
     * next reply to arrive.
     */
    private List<Intent> received;
    private Application app;

    public PlaylistManagerTest(final String name, final Class<? extends Service> manager,
                               final Consumer<Playlist> setPlaylist, final Supplier<Playlist> getPlaylist,
                               final Function<ContextWrapper, PlaylistStatus> readStatus) {
        // Actions and broadcasts are named under this per-manager prefix: for example, name
        // "Audio500533" gives "com.weldero.ynwmelly.Audio500533.PlaylistManager.action.LOAD".
        prefix = "com.weldero.ynwmelly." + name + ".PlaylistManager.";
        this.manager = manager;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
        this.readStatus = readStatus;
    }

    @Before
    public void setUp( ) {
        AppHost.install( );
        app = RuntimeEnvironment.getApplication( );
        final List<String> names = new ArrayList<>( );
        // Only these five broadcasts are recorded, so a reply with any other action never reaches
        // received and run keeps waiting.
        for (final String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            names.add(prefix + "broadcast." + name);
        }
        received = AppHost.record(names.toArray(new String[0]));
    }

    private Intent action(final String name) {
        // The class makes this an explicit intent, so the same action string goes only to this
        // row's service.
        return new Intent(prefix + "action." + name, null, app, manager);
    }

    /** Runs the intent and waits for the manager's next broadcast: "NAME/STATUS". */
    private String run(final Intent intent) {
        // Cleared first so that a late reply to an earlier intent cannot be taken as this intent's
        // answer.
        received.clear( );
        app.startService(intent);
        AppHost.await("a broadcast", ( ) -> !received.isEmpty( ));
        final Intent reply = received.remove(0);
        // Strips the prefix plus "broadcast." from the action: ".../broadcast.PLAYLIST_NOT_LOADED"
        // with status NOT_FOUND gives "PLAYLIST_NOT_LOADED/NOT_FOUND", and a reply with no STATUS
        // extra ends in "/null".
        return reply.getAction( ).substring(prefix.length( ) + "broadcast.".length( ))
                + "/" + reply.getStringExtra(EXTRA + "STATUS");
    }

    /**
     * The load test passes 60000 to accept a just-saved file and 10 after a 20 ms sleep to get
     * STALE. It passes 0 where the file's age should not stop the load.
     */
    private Intent load(final long maxAge) {
        return action("LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand( ) {
        final Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(app);
        source.path = PATH;
        // The manager is handed a playlist before EXPAND, so it has one to expand; this source
        // carries only the shipped path.
        setPlaylist.accept(source.build( ));
        // The four resource arrays give each track's file, title, description and type.
        // SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED reply follow PLAYLIST_EXPANDED.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio500536_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio500536_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio500536_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio500536_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandsTheShippedArraysAndSavesThem( ) {
        // A play that waits for this playlist gets the expanded one.
        final AudioService player = AppHost.service(AudioService.class);
        // The play asks for track 1 of PATH before that playlist exists, so the player can start
        // only once the expand below hands the playlist over.
        app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, PATH).putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        assertEquals("PLAYLIST_EXPANDED/null", run(expand( )));
        final Playlist expanded = getPlaylist.get( );
        assertEquals(3, expanded.size( ));
        assertEquals(PATH, expanded.folder);
        // Index 1 is the second track, track2.wav, which is the same track the waiting play asked
        // for.
        assertEquals("track2.wav", expanded.getTrackUri(1));
        // The save is a second reply after the expanded one, so it is awaited on received, which
        // run has already emptied.
        AppHost.await("the save", ( ) -> !received.isEmpty( ));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", received.get(0).getAction( ));
        assertEquals(PlaylistStatus.SAVED, readStatus.apply(app));
        AppHost.await("the waiting play", ( ) -> player.getCurrentItem( ) != null);
        assertEquals("track2.wav", player.getCurrentItem( ).uri);
    }

    @Test
    public void loadsFreshAndTellsStaleAndMissingApart( ) throws Exception {
        // With no file at all the load reports NOT_FOUND, which is told apart below from a file
        // that fails to parse.
        assertEquals("PLAYLIST_NOT_LOADED/NOT_FOUND", run(load(0)));
        try (FileOutputStream writer = app.openFileOutput(FILE, 0)) {
            // A lone "{" is not complete JSON, so the load fails as ERROR_LOADING, and the manager
            // keeps that as its status.
            writer.write("{".getBytes("UTF-8"));
        }
        assertEquals("PLAYLIST_NOT_LOADED/ERROR_LOADING", run(load(0)));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus.apply(app));

        run(expand( ));
        AppHost.await("the save", ( ) -> !received.isEmpty( ));
        // The in-memory playlist is cleared so that the id and size checked next come from the
        // load, not from the expand.
        setPlaylist.accept(null);
        assertEquals("PLAYLIST_LOADED/null", run(load(60000)));
        assertEquals(PlaylistStatus.FRESH, readStatus.apply(app));
        assertEquals(PATH, getPlaylist.get( ).id);
        assertEquals(3, getPlaylist.get( ).size( ));

        // The sleep pushes the file's age past 10 ms, so load(10) reports STALE while load(0)
        // still loads the same file.
        Thread.sleep(20);
        assertEquals("PLAYLIST_NOT_LOADED/STALE", run(load(10)));
        assertEquals("PLAYLIST_LOADED/null", run(load(0)));
    }

    /** An EXPAND that meets a cancel before its expander exists ends once, as cancelled. */
    @Test
    public void aCancelledExpandEndsOnceAsCancelled( ) {
        // CANCEL is sent before EXPAND, so the expand meets the cancel before its expander exists.
        app.startService(action("CANCEL"));
        assertEquals("ERROR/CANCELLED_EXPANDING", run(expand( )));
        // A LOAD with no extras shows the manager still answers after the cancel, and its reply's
        // status is ERROR_LOADING.
        app.startService(action("LOAD"));
        AppHost.await("the next reply", ( ) -> !received.isEmpty( ));
        assertEquals("ERROR_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    /** A CANCEL reaches a load still reading its file: the load ends as cancelled. */
    @Test
    public void cancelStopsARunningLoad( ) throws Exception {
        // mkfifo turns FILE into a named pipe: opening it for reading blocks until a writer opens
        // it, which keeps the load in LOADING while the CANCEL is sent.
        final File file = new File(app.getFilesDir( ), FILE);
        file.getParentFile( ).mkdirs( );
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath( )).start( ).waitFor( ));
        received.clear( );
        app.startService(load(0));
        AppHost.await("the load", ( ) -> readStatus.apply(app) == PlaylistStatus.LOADING);
        app.startService(action("CANCEL"));
        AppHost.runServices( );
        // Opening the pipe for writing lets the blocked read go on, and the load then ends as
        // cancelled instead of loading "{}".
        try (FileOutputStream writer = new FileOutputStream(file)) {
            writer.write("{}".getBytes("UTF-8"));
        }
        AppHost.await("a broadcast", ( ) -> !received.isEmpty( ));
        assertEquals(prefix + "broadcast.ERROR", received.get(0).getAction( ));
        // The broadcast is the general ERROR, and only the stored status tells that it was a
        // cancelled load.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus.apply(app));
    }
}
