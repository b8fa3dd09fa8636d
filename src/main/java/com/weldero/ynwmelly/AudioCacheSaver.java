/*
 * Can only save a map that AudioCacheService already holds for the file name, for example one
 * registered by AudioCacheLoader. Without such a map, ERROR is broadcast and the file on disk is
 * not touched.
 */
package com.weldero.ynwmelly;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that cache file, and broadcasts
 * SAVED or ERROR under "com.weldero.ynwmelly.AudioCacheSaver.broadcast." with FILENAME.
 */
public class AudioCacheSaver extends CacheForegroundService
{
    private static final String EXTRA_FILENAME = "com.weldero.ynwmelly.extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // ERROR is the starting value, so both a missing map and a failed write end in ERROR; only
        // a completed write sets SAVED.
        String result = "ERROR";
        if (map != null)
        {
            try
            {
                map.write(this, filename);
                result = "SAVED";
            }
            catch (IOException e)
            {
                // reported as ERROR
            }
        }
        Intent broadcast = new Intent("com.weldero.ynwmelly.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
