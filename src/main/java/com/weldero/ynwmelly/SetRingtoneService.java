package com.weldero.ynwmelly;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (an asset under the
 * playlist folder, a local file or a remote uri) into the matching public folder of external
 * storage, registers the copy with MediaStore as that kind of sound and makes it the default for
 * the type. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.weldero.ynwmelly.SetRingtoneService.";

    public SetRingtoneService( ) {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String action = PREFIX + "RINGTONE_SET";
        try {
            final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
            final Uri sound = copy(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (final Exception e) {
            e.printStackTrace( );
            action = PREFIX + "ERROR";
        }
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private InputStream open(final AudioItem item, final String folder) throws IOException {
        if (item.isRemote( )) {
            return new URL(item.uri).openStream( );
        }
        if (item.isAsset( )) {
            return getAssets( ).open(item.getAssetPath(folder));
        }
        return new FileInputStream(Uri.parse(item.uri).getPath( ));
    }

    /**
     * Copies the track into the public folder of its sound type, entered in MediaStore as that
     * kind of sound, and returns the copy's MediaStore uri. From Android 10 on MediaStore places
     * the file and hands out its stream; before, the file is written at its path.
     */
    private Uri copy(final AudioItem item, final String folder, final int type) throws IOException {
        final InputStream in = open(item, folder);
        try {
            final String name = Uri.parse(item.uri).getLastPathSegment( );
            final ContentValues values = new ContentValues( );
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                    type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            final ContentResolver resolver = getContentResolver( );
            final Uri sound;
            final OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, publicFolder(type));
                sound = insert(resolver, values);
                out = resolver.openOutputStream(sound);
            } else {
                final File dir = Environment.getExternalStoragePublicDirectory(publicFolder(type));
                dir.mkdirs( );
                final File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath( ));
                sound = insert(resolver, values);
                out = new FileOutputStream(file);
            }
            try {
                StreamUtils.copy(in, out);
            } finally {
                out.close( );
            }
            return sound;
        } finally {
            in.close( );
        }
    }

    private static Uri insert(final ContentResolver resolver, final ContentValues values)
            throws IOException {
        final Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (sound == null) {
            throw new IOException("MediaStore refused " + values);
        }
        return sound;
    }

    private static String publicFolder(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Unknown sound type: " + type);
        }
    }
}
