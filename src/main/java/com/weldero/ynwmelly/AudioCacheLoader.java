/*
 * Runs each intent on the IntentService worker thread, one at a time. It reads a cache file into a
 * map and hands the map to AudioCacheService unless the service was destroyed meanwhile. It then
 * tells local listeners the outcome.
 */
package com.weldero.ynwmelly;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map with AudioCacheService.registerMap. The
 * result (LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED when the service is stopped mid-way) is
 * broadcast under "com.weldero.ynwmelly.AudioCacheLoader.broadcast." with FILENAME and
 * MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA_FILENAME = "com.weldero.ynwmelly.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.weldero.ynwmelly.extra.MERGE_AND_DELETE";

    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try
        {
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            // A read that finishes after onDestroy is dropped instead of registered, so a stopped
            // loader leaves the registered maps as they were.
            if (cancelled)
            {
                result = "CANCELLED";
            }
            else
            {
                AudioCacheService.registerMap(filename, map);
                result = "LOADED";
            }
        }
        catch (FileNotFoundException e)
        {
            // Caught before IOException, its parent type, so that a missing file is reported apart
            // from other read errors.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            // This includes a bad status name, which AudioCacheMap.read rethrows as an
            // IOException.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.weldero.ynwmelly.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The merge flag is only passed through, as false when the request lacked it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
