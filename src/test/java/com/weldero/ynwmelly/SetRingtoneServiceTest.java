/*
 * Starts the ringtone service on an asset track and checks what it broadcasts and what it leaves
 * behind. setUp registers a local receiver for RINGTONE_SET and ERROR that keeps the last action.
 * setAsRingtone sends the item, folder and ringtone type, then waits for that broadcast. On
 * success the default ringtone URI must open a byte-for-byte copy of the asset, and its media
 * entry must be flagged as a ringtone under the ringtones directory; a missing asset must end in
 * ERROR.
 */
package com.weldero.ynwmelly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The extras and both broadcast actions share this prefix.
     */
    private static final String PREFIX = "com.weldero.ynwmelly.SetRingtoneService.";
    // The shipped playlist's folder and one of its tracks.
    private static final String FOLDER = "Audio500536/playlist_938346_266178_500536";
    private static final String ASSET = "track1.wav";

    private Application app;
    /**
     * Null until the receiver runs, and setAsRingtone waits for it to be set, so each test sends
     * one request.
     */
    private String broadcast;

    @Before
    public void setUp( ) {
        AppHost.install( );
        app = RuntimeEnvironment.getApplication( );
        // As the activity's SetRingtoneReceiver listens.
        final IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // The filter includes CATEGORY_DEFAULT, because an intent only matches if every category
        // it carries is in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver( ) {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcast = intent.getAction( );
            }
        }, filter);
    }

    private void setAsRingtone(final String asset) {
        final Intent intent = new Intent(app, SetRingtoneService.class);
        // The AudioItem carries only the track's file name, and the service is given the asset
        // folder separately as AUDIO_FOLDER.
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(asset, "Tone", "", TrackType.FILE));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        app.startService(intent);
        AppHost.await("the service's broadcast", ( ) -> broadcast != null);
    }

    @Test
    public void setsAnAssetTrackAsTheRingtone( ) throws Exception {
        setAsRingtone(ASSET);
        assertEquals(PREFIX + "RINGTONE_SET", broadcast);

        // The ringtone URI the service set is read back through the content resolver and compared
        // byte for byte with the asset.
        final Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app,
                RingtoneManager.TYPE_RINGTONE);
        try (InputStream asset = app.getAssets( ).open(FOLDER + "/" + ASSET);
             InputStream copy = app.getContentResolver( ).openInputStream(ringtone)) {
            assertArrayEquals(asset.readAllBytes( ), copy.readAllBytes( ));
        }
        try (Cursor entry = app.getContentResolver( ).query(ringtone, new String[]{
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.MediaColumns.RELATIVE_PATH},
                null, null, null)) {
            assertTrue(entry.moveToFirst( ));
            // In the projection's order, column 0 is IS_RINGTONE and column 1 is the relative
            // path.
            assertEquals(1, entry.getInt(0));
            assertTrue(entry.getString(1).startsWith(Environment.DIRECTORY_RINGTONES));
        }
    }

    @Test
    public void failsOnAMissingAsset( ) {
        setAsRingtone("missing.mp3");
        assertEquals(PREFIX + "ERROR", broadcast);
    }
}
