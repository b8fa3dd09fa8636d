package com.weldero.ynwmelly;

/**
 * One entry of the download cache: a track's file in the cache folder and what is known of it.
 */
public class CacheItem
{
    /**
     * The entry's download state, and the player's state for the track while it plays.
     */
    public enum Status
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        NONE,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem("");

    /**
     * True when the file is in the cache folder.
     */
    public boolean cached;
    public Status status = Status.NONE;
    /**
     * The file's name in the cache folder.
     */
    public String fileName;
    public int size;
    /**
     * Where a download in progress writes, before the file is moved to its place.
     */
    public String tempPath = "";
    public int playbackPosition;

    public CacheItem(String fileName)
    {
        this.fileName = fileName;
    }

    /**
     * The one entry returned for unknown keys. It is never changed.
     */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
