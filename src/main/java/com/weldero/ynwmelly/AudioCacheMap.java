package com.weldero.ynwmelly;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, by key (a track's uri). The downloaded files lie in
 * getDirectory(); the entries are kept in an app-private file named after the cache file, which
 * AudioCacheLoader reads and AudioCacheSaver and AudioCacheUpdater write.
 */
public class AudioCacheMap
{
    /**
     * Told when a file removed with its entry has been deleted, or could not be.
     */
    public interface MapListener
    {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public MapListener mapListener;
    public TrackCacheHelper.StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener mapListener)
    {
        this.mapListener = mapListener;
    }

    public boolean has(String key)
    {
        return key != null && items.containsKey(key);
    }

    /**
     * True when the key's entry is flagged cached.
     */
    public boolean contains(String key)
    {
        return getItem(key).cached;
    }

    public CacheItem getItem(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key)
    {
        return getItem(key).status;
    }

    /**
     * The setters make the key's entry when it has none.
     */
    public void setStatus(String key, CacheItem.Status status)
    {
        CacheItem item = entry(key);
        if (item.status != status)
        {
            item.status = status;
            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public void setFlag(String key, boolean cached)
    {
        entry(key).cached = cached;
    }

    public void setSize(String key, int size)
    {
        entry(key).size = size;
    }

    public void setTempPath(String key, String path)
    {
        entry(key).tempPath = path;
    }

    public void setPlaybackPosition(String key, int position)
    {
        entry(key).playbackPosition = position;
    }

    private CacheItem entry(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem(fileName(key));
            items.put(key, item);
        }
        return item;
    }

    /**
     * Where FileDownloader writes the key's file while it downloads: its path plus ".tmp".
     */
    public String createTempPath(String key)
    {
        return getFilePath(key) + ".tmp";
    }

    /**
     * The key's file in getDirectory(), "" for an empty key.
     */
    public String getFilePath(String key)
    {
        if (key == null || key.length() == 0) return "";
        return getDirectory() + "/" + fileName(key);
    }

    /**
     * A name made from the key (its MD5 in UUID form), keeping the extension of the uri's last
     * path segment, e.g. ".mp3".
     */
    private static String fileName(String key)
    {
        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        String extension = name.substring(Math.max(name.lastIndexOf('.'), 0));
        if (!extension.matches("\\.[A-Za-z0-9]{1,5}"))
        {
            extension = "";
        }
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + extension;
    }

    /**
     * This package's folder on external storage.
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.weldero.ynwmelly/cache/audio").getAbsolutePath();
    }

    /**
     * Takes in the other map's entries; where both have a key, the other's entry wins.
     */
    public void merge(AudioCacheMap other)
    {
        items.putAll(other.items);
    }

    /**
     * Drops the key's entry and deletes its file, if there is one, telling mapListener.
     */
    public void remove(final String key)
    {
        if (key == null) return;
        items.remove(key);
        final String path = getFilePath(key);
        if (new File(path).exists())
        {
            new FileDeleter(new FileDeleter.DeleteListener()
            {
                @Override
                public void onResult(boolean success)
                {
                    if (mapListener != null)
                    {
                        mapListener.onFileDeleted(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Reads the cache file; FileNotFoundException when there is none.
     */
    public static AudioCacheMap read(Context context, String filename) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
        {
            for (int count = in.readInt(); count > 0; count--)
            {
                String key = in.readUTF();
                CacheItem item = new CacheItem(in.readUTF());
                item.cached = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.size = in.readInt();
                item.tempPath = in.readUTF();
                item.playbackPosition = in.readInt();
                map.items.put(key, item);
            }
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException("Bad status in " + filename, e);
        }
        return map;
    }

    public void write(Context context, String filename) throws IOException
    {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
        {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries)
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.size);
                out.writeUTF(item.tempPath);
                out.writeInt(item.playbackPosition);
            }
        }
    }
}
