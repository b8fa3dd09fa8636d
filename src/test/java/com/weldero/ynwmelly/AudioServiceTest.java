/*
 * Tests run AudioService on the playlist built from the app's Audio500536 resource arrays and
 * follow its state through the recorded STATE_CHANGED broadcasts. Each test sets the service's
 * playlist first, or clears it, then sends play and pause actions through send, which runs the
 * services before returning. states turns the recorded broadcasts into the ordered list of state
 * names the assertions compare.
 */
package com.weldero.ynwmelly;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService run as Android runs it, playing the shipped playlist's asset tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.weldero.ynwmelly.extra.";
    /**
     * Both the id given to the built playlist and the PLAYLIST_ID sent in the load test, which
     * checks that the loaded playlist carries the same id.
     */
    private static final String PATH = "Audio500536/playlist_938346_266178_500536";

    private List<Intent> broadcasts;
    private Application app;
    private AudioService service;

    @Before
    public void setUp( ) {
        AppHost.install( );
        app = RuntimeEnvironment.getApplication( );
        broadcasts = AppHost.record("com.weldero.ynwmelly.broadcast.STATE_CHANGED");
        service = AppHost.service(AudioService.class);
    }

    /**
     * No filtering is needed, since only STATE_CHANGED is recorded.
     */
    private List<String> states( ) {
        final List<String> states = new ArrayList<>( );
        for (final Intent intent : broadcasts) {
            states.add(intent.getStringExtra(EXTRA + "STATE"));
        }
        return states;
    }

    /**
     * Builds the playlist from four parallel resource arrays (files, titles, descriptions and
     * types, one entry per track) under the id PATH and the name Shipped.
     */
    private static Playlist shipped( ) {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PATH, "Shipped");
        return expander.fromResources(RuntimeEnvironment.getApplication( ),
                R.array.Audio500536_track_files, R.array.Audio500536_track_titles,
                R.array.Audio500536_track_descriptions, R.array.Audio500536_track_types).build( );
    }

    /**
     * Sends the action with TRACK_INDEX and runs the services; the pause test passes -1.
     */
    private void send(final String action, final int trackIndex) {
        app.startService(new Intent(action, null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", trackIndex));
        AppHost.runServices( );
    }

    @Test
    public void playsATrackPausesAndResumes( ) {
        service.setPlaylist(shipped( ));
        send(service.getPlayAction( ), 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states( ));
        // Index 1 is the second track, so the text is Track 2; its duration is 1000 ms.
        assertEquals("Track 2", service.getNowPlayingText( ));
        assertEquals(1000, service.getDuration( ));

        send(service.getPauseAction( ), -1);
        // Playing the paused track again adds only Paused then Playing, with no second Preparing.
        send(service.getPlayAction( ), 1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states( ));
    }

    @Test
    public void aLastTrackThatEndsGoesOnAsTheRepeatModeSays( ) {
        final Playlist playlist = shipped( );
        service.setPlaylist(playlist);
        final List<String> after = new ArrayList<>( );
        // The expected list assumes values() gives OFF, ONE_TRACK, ALL_TRACKS in that order.
        for (final Playlist.RepeatMode mode : Playlist.RepeatMode.values( )) {
            service.setRepeatMode(mode);
            // Index 2 is the last track; idling the main looper for its 1000 ms duration lets it
            // end, after which OFF stops at 2, ONE_TRACK replays 2 and ALL_TRACKS wraps to 0.
            send(service.getPlayAction( ), 2);
            shadowOf(Looper.getMainLooper( )).idleFor(Duration.ofMillis(1000));
            after.add(mode + ":" + service.getState( ) + "@" + playlist.getCurrentIndex( ));
        }
        assertEquals(Arrays.asList("OFF:Stopped@2", "ONE_TRACK:Playing@2", "ALL_TRACKS:Playing@0"),
                after);
    }

    /** A PLAY for a playlist the service lacks has the manager load it, then plays its track. */
    @Test
    public void playOfAnotherPlaylistLoadsItThenPlays( ) throws Exception {
        // Writes the shipped playlist to a JSON file and wraps a manager intent that loads that
        // file, which the PLAY below carries for the service to start.
        new Playlist.PlaylistStore(shipped( )).write(app, "Audio500536_playlist.json");
        final PendingIntent load = PendingIntent.getService(app, 1,
                Audio500536_PlaylistManager.createLoadIntent(app, "Audio500536_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE);
        // Clears the playlist so that the PLAYLIST_ID in the PLAY names one the service does not
        // have.
        service.setPlaylist(null);
        app.startService(new Intent(service.getPlayAction( ), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYLIST_ID", PATH)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", load));
        AppHost.await("the loaded playlist playing", ( ) -> service.isPlaying( ));
        assertEquals(PATH, service.getPlaylist( ).id);
        // Track index 2 of the loaded playlist is the third track.
        assertEquals("Track 3", service.getNowPlayingText( ));
    }
}
