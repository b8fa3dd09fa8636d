package com.weldero.ynwmelly;

/**
 * The app's cache settings. The app has no settings screen: downloads are allowed, cached files
 * are checked on disk, and tracks left queued are queued again.
 */
public final class CacheSettings
{
    private CacheSettings()
    {
    }

    public static boolean isDownloadAllowed()
    {
        return true;
    }

    public static boolean isFileCheckEnabled()
    {
        return true;
    }

    public static boolean isQueueCleanupEnabled()
    {
        return true;
    }
}
