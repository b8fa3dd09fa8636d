/*
 * Handles one action; any other intent is dropped without a broadcast. It prefers the map
 * AudioCacheService holds for the file, so a loaded map and its file stay in step. Otherwise it
 * reads the file itself and starts from an empty map when the file does not exist yet. The
 * autoplay extras are copied unchanged into the SAVED broadcast.
 */
package com.weldero.ynwmelly;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one: SET_DOWNLOADED marks KEY cached
 * at PATH in the cache file AUDIO_CACHE_FILENAME (its registered map, else the file) and saves it.
 * SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR (KEY) is broadcast under
 * "com.weldero.ynwmelly.AudioCacheUpdater.broadcast.".
 */
public class AudioCacheUpdater extends CacheForegroundService
{
    private static final String EXTRA_PREFIX = "com.weldero.ynwmelly.extra.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Other actions return before any broadcast, so their sender hears nothing back.
        if (!"com.weldero.ynwmelly.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        Intent broadcast;
        try
        {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null)
            {
                map = readOrCreate(filename);
            }
            // setFlag creates the key's entry when the map lacks one. The status change that
            // follows also reaches the map's statusListener when one is set.
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Only the file's name is stored, not its folder; e.g. a PATH ending in "/abc.mp3"
            // stores "abc.mp3".
            map.getItem(key).fileName = new File(path).getName();
            // The whole map is rewritten, not just this entry. If the write throws, the in-memory
            // entry keeps its changes and ERROR is broadcast.
            map.write(this, filename);
            broadcast = new Intent("com.weldero.ynwmelly.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra(EXTRA_PREFIX + "PATH", path);
            broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
            broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
        }
        catch (IOException e)
        {
            broadcast = new Intent("com.weldero.ynwmelly.AudioCacheUpdater.broadcast.ERROR");
        }
        // Both outcomes carry KEY, so a receiver can tell which download the reply is about.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * A missing file counts as an empty map; any other read error propagates and ends in ERROR.
     */
    private AudioCacheMap readOrCreate(String filename) throws IOException
    {
        try
        {
            return AudioCacheMap.read(this, filename);
        }
        catch (FileNotFoundException e)
        {
            return new AudioCacheMap(null);
        }
    }
}
