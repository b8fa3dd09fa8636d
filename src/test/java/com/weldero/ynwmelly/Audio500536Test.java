/*
 * Drives the screen as a user would, through its views, options menu, row context menus and
 * dialogs. Each test installs AppHost with AudioService bindable, clears the playlist manager's
 * held playlist and mounts external storage. It then builds Audio500536, often through open().
 * Anything that goes through a started service or a background fetch is waited for with
 * AppHost.await, which keeps running started services and the main looper. Remote playlists and
 * stream status pages come from a local HttpServer that each such test starts and stops.
 */
package com.weldero.ynwmelly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * The screen's jobs, through Audio500536 as the app joins it, with its services run as Android
 * would (AppHost).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio500536Test {
    private ActivityController<Audio500536> controller;
    private Audio500536 activity;

    @Before
    public void setUp( ) {
        // Binding AudioService here makes player() return the same instance the activity is bound
        // to.
        AppHost.install(AudioService.class);
        // Clears the manager's static playlist so one held by an earlier test cannot reach this
        // one; openWith sets one on purpose.
        Audio500536_PlaylistManager.setCurrentPlaylist(null);
        // The ringtone and alarm tests copy a track into external storage, so it must read as
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void listsTheShippedTracks( ) {
        open( );
        assertEquals(3, recycler( ).getAdapter( ).getItemCount( ));
        assertEquals("Track 1", rowTitle(0));
        assertEquals("Track 3", rowTitle(2));
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsFollow( ) {
        open( );
        row(1).performClick( );
        // The tap reaches the player through the service, so playing is awaited rather than
        // checked at once; AppHost makes every source a 1000 ms track.
        AppHost.await("playing", ( ) -> player( ).isPlaying( ));
        assertTrue(text(R.id.track_title).contains("Track 2"));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility( ));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility( ));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.now_playing).getVisibility( ));
    }

    @Test
    public void playPausePreviousNextAndSeek( ) {
        open( );
        click(R.id.play);
        AppHost.await("track 1", ( ) -> player( ).isPlaying( ) && title( ).contains("Track 1"));
        click(R.id.pause);
        AppHost.await("paused", ( ) -> player( ).isPaused( ));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility( ));
        click(R.id.next);
        AppHost.await("track 2", ( ) -> player( ).isPlaying( ) && title( ).contains("Track 2"));
        click(R.id.prev);
        AppHost.await("track 1 again", ( ) -> player( ).isPlaying( ) && title( ).contains("Track 1"));
        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag; 600 ms lies within the 1000 ms track AppHost plays.
        shadowOf(seekBar).getOnSeekBarChangeListener( ).onProgressChanged(seekBar, 600, true);
        AppHost.idle( );
        assertEquals(600, player( ).getCurrentPosition( ));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu( ) {
        open( );
        click(R.id.indicator_shuffle);
        // The mode is kept by name in the shared preferences file read by savedMode.
        assertEquals("SHUFFLE", savedMode("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player( ).getShuffleMode( ));
        // With shuffle on, the indicator carries the same colour filter as the play button; turned
        // off, its filter differs.
        assertEquals(filter(R.id.play), filter(R.id.indicator_shuffle));
        assertTrue(optionsMenu( ).findItem(R.id.shuffle_mode_on).isChecked( ));
        select(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", savedMode("PLAYLIST_MODE"));
        assertNotEquals(filter(R.id.play), filter(R.id.indicator_shuffle));
        assertTrue(optionsMenu( ).findItem(R.id.shuffle_mode_off).isChecked( ));

        click(R.id.indicator_repeat);
        // One tap on the repeat indicator gives ONE_TRACK and swaps its icon to the repeat-one
        // drawable.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player( ).getRepeatMode( ));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) activity
                .findViewById(R.id.indicator_repeat)).getDrawable( )).getCreatedFromResId( ));
        assertTrue(optionsMenu( ).findItem(R.id.repeat_mode_single).isChecked( ));
        select(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", savedMode("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player( ).getRepeatMode( ));
        assertTrue(optionsMenu( ).findItem(R.id.repeat_mode_all).isChecked( ));
    }

    @Test
    public void sharesFromTheMenuAndFromARow( ) {
        open( );
        row(2).performClick( );
        AppHost.await("playing", ( ) -> player( ).isPlaying( ));
        select(R.id.share);
        // The menu's share text comes from the player's now-playing text, while a row's share
        // names that row's track, Track 1, even though track 3 is playing.
        assertEquals("Listening to " + player( ).getNowPlayingText( ), shared( ));
        contextItem(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Track 1", shared( ));
    }

    @Test
    public void showsAnAssetTracksInfo( ) {
        open( );
        contextItem(0, R.string.audio_context_menu_track_info);
        final Dialog info = awaitInfo( );
        assertEquals("Track 1", dialogText(info, R.id.title_text));
        assertEquals("First track", dialogText(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility( ));
    }

    @Test
    public void aStreamShowsItsStatusAndIsRefusedAsARingtone( ) throws Exception {
        final HttpServer server = AppHost.httpServer( );
        try {
            // The dialog below reads 12 listeners, 9 unique and the title Live Song out of this
            // status line.
            serve(server, "12,1,30,100,9,128,Live Song", null);
            // The stream playlist is already held, so the screen shows it at once without loading
            // the shipped one.
            openWith(stream(server));
            contextItem(0, R.string.audio_context_menu_track_info);
            final Dialog info = awaitInfo( );
            final String nl = System.getProperty("line.separator");
            // The title reads the track title, a blank line, then the title the stream is now
            // playing.
            assertEquals("Radio" + nl + nl + "Live Song", dialogText(info, R.id.title_text));
            assertTrue(dialogText(info, R.id.shoutcast_text).startsWith("Stream is online" + nl
                    + "Listeners: 12 (9 unique)"));
            assertEquals("A live stream", dialogText(info, R.id.description_text));
            info.dismiss( );

            allowWriteSettings(true);
            shadowOf(activity.getApplication( )).grantPermissions(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Both permissions are granted first, so the refusal can come only from the track
            // being a live stream.
            contextItem(0, R.string.audio_context_menu_ringtone);
            assertEquals("A live stream cannot be set as ringtone.",
                    ShadowToast.getTextOfLatestToast( ));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aCancelledInfoFetchShowsNothing( ) throws Exception {
        final HttpServer server = AppHost.httpServer( );
        final CountDownLatch answer = new CountDownLatch(1);
        try {
            // The latch holds back the status page until the progress dialog has been cancelled,
            // so the fetch finishes afterwards.
            serve(server, "12,1,30,100,9,128,Live Song", answer);
            openWith(stream(server));
            contextItem(0, R.string.audio_context_menu_track_info);
            final Dialog progress = ShadowDialog.getLatestDialog( );
            assertTrue(progress.isShowing( ));
            progress.cancel( );
            AppHost.idle( );
            // Cancelling the progress dialog must drop the task and the item it was fetching for.
            assertNull(activity.infoTask);
            assertNull(activity.pendingTrackItem);
            answer.countDown( );
            // The sleep gives the server thread time to answer and the background task time to
            // finish; idle then runs whatever it posted, which must show nothing.
            Thread.sleep(200);
            AppHost.idle( );
            assertFalse(activity.showingTrackInfo);
            // The cancelled progress dialog is still the latest one, so no info dialog was opened.
            assertTrue(ShadowDialog.getLatestDialog( ) == progress && !progress.isShowing( ));
        } finally {
            // A second countDown releases the handler thread when the test fails before the first
            // one.
            answer.countDown( );
            server.stop(0);
        }
    }

    @Test
    public void setsARingtoneThroughTheWriteSettingsAndStorageSteps( ) {
        open( );
        // With write-settings denied, the ringtone entry first asks through a dialog whose
        // positive button opens the system settings screen.
        allowWriteSettings(false);
        contextItem(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog( )).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick( );
        AppHost.idle( );
        final ShadowActivity.IntentForResult settings = shadowOf(activity)
                .getNextStartedActivityForResult( );
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction( ));
        allowWriteSettings(true);
        // Returning from settings with write-settings now allowed moves the screen on to the
        // storage permission request.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        final ShadowActivity.PermissionsRequest storage = shadowOf(activity)
                .getLastRequestedPermission( );
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        // The grant is recorded before the result is delivered, so a check of the permission by
        // the screen finds it.
        shadowOf(activity.getApplication( )).grantPermissions(storage.requestedPermissions);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // SetRingtoneService sets the default sound asynchronously; await runs the intent the
        // screen started for it.
        AppHost.await("ringtone set", ( ) -> RingtoneManager.getActualDefaultRingtoneUri(activity,
                RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void setsAnAlarmSoundWhenAllowedAndOffersNoRingtoneWithoutTelephony( ) {
        // A device without telephony gets no ringtone entry; activity() opens the screen first so
        // its TelephonyManager can be changed.
        shadowOf(activity( ).getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        allowWriteSettings(true);
        shadowOf(activity.getApplication( )).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(contextMenu(0, R.string.audio_context_menu_ringtone));
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        AppHost.await("alarm set", ( ) -> RingtoneManager.getActualDefaultRingtoneUri(activity,
                RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void gotoCurrentTrackSaysWhatItCan( ) {
        open( );
        select(R.id.goto_current_track);
        // Nothing has played yet, so there is no current track to go to.
        assertEquals(activity.getString(R.string.no_current_track),
                ShadowToast.getTextOfLatestToast( ));
    }

    @Test
    public void aRotationKeepsTheListAndAnOpenTrackInfo( ) {
        open( );
        contextItem(1, R.string.audio_context_menu_track_info);
        awaitInfo( );
        // recreate acts as a rotation. The services held by AppHost live on, and runServices
        // delivers what the new activity starts.
        controller.recreate( );
        activity = controller.get( );
        AppHost.runServices( );
        assertEquals("Track 2", rowTitle(1));
        // The info dialog open before the rotation is shown again for the same row, Track 2.
        assertEquals("Track 2", dialogText(awaitInfo( ), R.id.title_text));
    }

    @Test
    @Config(shadows = ExpandableArrays.class)
    public void anExpandablePlaylistStartsWithNoneThenExpandsAndSaves( ) throws Exception {
        final HttpServer server = AppHost.httpServer( );
        // An array holds the count because the handler lambda can only capture an effectively
        // final variable.
        final int[] fetches = {0};
        server.createContext("/list.m3u", exchange -> {
            fetches[0]++;
            // A one-entry M3U list whose entry is titled Remote One.
            final byte[] body = "#EXTINF:1,Remote One\none.wav\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody( ).write(body);
            exchange.close( );
        });
        try {
            // Set before the activity is built, so the shadowed getStringArray already returns the
            // list's url when the screen reads its arrays.
            ExpandableArrays.m3u = AppHost.url(server, "/list.m3u");
            controller = Robolectric.buildActivity(Audio500536.class).setup( );
            activity = controller.get( );
            click(R.id.next);
            // While the list is being expanded there is no playlist: next answers No playlist and
            // share falls back to the app name.
            assertEquals("No playlist", ShadowToast.getTextOfLatestToast( ));
            select(R.id.share);
            assertEquals("Listening to Melly Audio", shared( ));

            // Waits until the list is shown and the manager's saved status has reached SAVED.
            AppHost.await("expanded and saved", ( ) -> recycler( ).getAdapter( ) != null
                    && Audio500536_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
            assertEquals("Remote One", rowTitle(0));
            // The list's one entry takes the first track's place; the other shipped tracks follow
            // unchanged.
            assertEquals("Track 2", rowTitle(1));
            select(R.id.refresh);
            // Refresh fetches the list again, so the server counts two fetches before the status
            // returns to SAVED.
            AppHost.await("expanded again", ( ) -> fetches[0] == 2
                    && Audio500536_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
        } finally {
            server.stop(0);
        }
    }

    // The host's part

    private Audio500536 activity( ) {
        open( );
        return activity;
    }

    private void open( ) {
        controller = Robolectric.buildActivity(Audio500536.class).setup( );
        activity = controller.get( );
        AppHost.runServices( );
    }

    /** Starts the screen as after a rotation: the manager already holds the playlist. */
    private void openWith(final Playlist playlist) {
        Audio500536_PlaylistManager.setCurrentPlaylist(playlist);
        open( );
    }

    private static Playlist stream(final HttpServer server) {
        // The parallel arrays give one track: its url, title, description and type, here a live
        // stream. serve answers /7.html on this same server for its status.
        return new Playlist.PlaylistExpander("Audio500536/playlist_938346_266178_500536", "Radio")
                .expand(new String[]{AppHost.url(server, "/;stream.mp3")}, new String[]{"Radio"},
                        new String[]{"A live stream"}, new String[]{"STREAM"})
                .build( );
    }

    /** Serves the stream server's status page, once the latch (if any) lets it. */
    private static void serve(final HttpServer server, final String status,
                              final CountDownLatch latch) {
        server.createContext("/7.html", exchange -> {
            try {
                if (latch != null) {
                    // Blocks the server's handler thread until the test counts the latch down.
                    latch.await( );
                }
            } catch (final InterruptedException e) {
                Thread.currentThread( ).interrupt( );
            }
            final byte[] body = ("<html><body>" + status + "</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody( ).write(body);
            exchange.close( );
        });
    }

    private void allowWriteSettings(final boolean allowed) {
        // Sets the write-settings app-op for this app's uid; MODE_IGNORED stands for a user who
        // has not allowed it.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid( ), activity.getPackageName( ),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    private RecyclerView recycler( ) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(final int position) {
        return recycler( ).getLayoutManager( ).findViewByPosition(position);
    }

    private String rowTitle(final int position) {
        return ((TextView) row(position).findViewById(R.id.title)).getText( ).toString( );
    }

    private void click(final int id) {
        activity.findViewById(id).performClick( );
    }

    private String text(final int id) {
        return ((TextView) activity.findViewById(id)).getText( ).toString( );
    }

    private String title( ) {
        return text(R.id.track_title);
    }

    private Object filter(final int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter( );
    }

    private String savedMode(final String key) {
        return activity.getSharedPreferences("com.weldero.ynwmelly.AudioActivity", 0)
                .getString(key, null);
    }

    private static AudioService player( ) {
        return AppHost.service(AudioService.class);
    }

    /** The options menu as the action bar builds and shows it. */
    private Menu optionsMenu( ) {
        // The menu is built fresh and run through create and then prepare, so its checked items
        // reflect the modes at this moment.
        final Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(final int id) {
        activity.onOptionsItemSelected(optionsMenu( ).findItem(id));
    }

    private String shared( ) {
        // Started activities are consumed in order, so each call reads the next share the screen
        // started.
        final Intent send = shadowOf(activity).getNextStartedActivity( );
        assertEquals(Intent.ACTION_SEND, send.getAction( ));
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The entry of a row's context menu (its long press), null when the menu has none. */
    private MenuItem contextMenu(final int position, final int titleRes) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu calls the row's listener, the TrackHolder, as a long press would.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size( ); i++) {
            // Entries are matched by their shown title, as the user sees them.
            if (activity.getString(titleRes).contentEquals(menu.getItem(i).getTitle( ))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void contextItem(final int position, final int titleRes) {
        final MenuItem item = contextMenu(position, titleRes);
        if (item == null) {
            fail("no context menu entry " + activity.getString(titleRes));
        }
        activity.onContextItemSelected(item);
    }

    private Dialog awaitInfo( ) {
        AppHost.await("track info", ( ) -> ShadowDialog.getLatestDialog( ) != null
                && ShadowDialog.getLatestDialog( ).isShowing( )
                && ShadowDialog.getLatestDialog( ).findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog( );
    }

    private static String dialogText(final Dialog dialog, final int id) {
        return ((TextView) dialog.findViewById(id)).getText( ).toString( );
    }

    /** The shipped arrays with an .m3u first, as an expandable playlist names them. */
    @Implements(Resources.class)
    public static class ExpandableArrays extends ShadowResources {
        static String m3u;
        @RealObject
        private Resources real;

        @Implementation
        protected String[] getStringArray(final int id) {
            // @Direct calls the real getStringArray, so this shadow does not call itself.
            final String[] array = reflector(ResourcesReflector.class, real).getStringArray(id);
            if (id == R.array.Audio500536_track_files) {
                // Puts the list's url in place of the first shipped track file, as an expandable
                // playlist names it.
                array[0] = m3u;
            }
            return array;
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            String[] getStringArray(int id);
        }
    }
}
