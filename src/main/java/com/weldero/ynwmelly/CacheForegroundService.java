package com.weldero.ynwmelly;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * An IntentService of the cache that AudioCacheService starts with startForegroundService, so
 * it goes to the foreground at once, on AudioCacheService's channel.
 */
public abstract class CacheForegroundService extends IntentService
{
    public CacheForegroundService(String name)
    {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }
}
