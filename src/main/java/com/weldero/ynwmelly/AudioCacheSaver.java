package com.weldero.ynwmelly;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that cache file, and broadcasts
 * SAVED or ERROR under "com.weldero.ynwmelly.AudioCacheSaver.broadcast." with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA_FILENAME = "com.weldero.ynwmelly.extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it goes to the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_download_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification the cache's foreground services show, on AudioCacheService's channel.
     */
    static Notification buildNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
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
