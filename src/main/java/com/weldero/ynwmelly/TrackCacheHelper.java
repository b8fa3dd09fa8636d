package com.weldero.ynwmelly;

import android.app.PendingIntent;

/**
 * What the screen asks of the download cache: downloads of tracks by uri, the cache files the
 * entries are kept in, and the entries themselves.
 */
public interface TrackCacheHelper
{
    /**
     * Told each time an entry's status changes.
     */
    interface StatusListener
    {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    boolean download(String fromUri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent);

    boolean enqueueDownload(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);

    void openCache(String filename);

    void loadAndMerge(String filename);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getPath(String fromUri);

    void setItemFlag(String fromUri, boolean flag);

    void setItemSize(String fromUri, int size);

    void setItemStatus(String fromUri, CacheItem.Status status);
}
