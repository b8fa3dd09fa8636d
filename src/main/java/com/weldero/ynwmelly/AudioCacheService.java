/*
 * Keeps a map of downloaded audio entries for one open cache file, starts downloads, loads and
 * saves of that map through separate started services, and reacts to the local broadcasts named
 * after those services. Callers go through the TrackCacheHelper methods, and the four inner
 * receivers registered in onCreate update cacheMap, pendingDownloads and activeDownloads before
 * re-broadcasting AudioCache.broadcast.* events. currentFilename, loadingFilename,
 * pendingSaveFilename and queuedFilename stop loads and saves from running twice and decide which
 * results count. lastChangeTime compared with lastSavedTime decides whether a save is needed. The
 * service holds a foreground notification while activeDownloads is above zero, and saves changed
 * state when that count drops back to zero or the service is destroyed.
 */
package com.weldero.ynwmelly;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder over this instance, and started clients send
 * AudioCache.action.* intents to onStartCommand. Both routes end in the same TrackCacheHelper
 * methods and share one map in use.
 */
public class AudioCacheService extends Service
        implements TrackCacheHelper
{
    /**
     * Handles results from AudioCacheUpdater. FileDownloaderReceiver starts that service when a
     * download finishes for a cache file that is no longer the open one.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // SAVED carries the downloaded key and local path. The autoplay extras are present
            // because FileDownloaderReceiver copied every extra of the download broadcast into the
            // updater intent.
            if ("com.weldero.ynwmelly.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.weldero.ynwmelly.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.weldero.ynwmelly.extra.PATH");
                    if (intent.getBooleanExtra("com.weldero.ynwmelly.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.weldero.ynwmelly.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                // A cancelled PendingIntent is skipped silently, and the
                                // bookkeeping below still runs.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e)
                            {
                                // ignore
                            }
                        }
                    }
                    // Only a key found in pendingDownloads lowers activeDownloads. Any other key
                    // just gets the DOWNLOADED broadcast and leaves the counter alone.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            // An empty set is replaced by null, which isPending reads as "nothing
                            // pending" and addPending recreates on the next key.
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // When the last counted download ends, unsaved changes are written and the
                        // notification is removed. Clamping at 0 keeps an extra end event from
                        // driving the counter negative, so the next download() brings it back to
                        // exactly 1.
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.weldero.ynwmelly.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Cancelled updates do the same pending and counter cleanup as SAVED, but they
                // send no DOWNLOADED broadcast and fire no autoplay intent.
                String key = intent.getStringExtra("com.weldero.ynwmelly.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.weldero.ynwmelly.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // Same cleanup as the cancelled branch. No error broadcast reaches listeners from
                // here.
                String key = intent.getStringExtra("com.weldero.ynwmelly.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for two kinds of load, told apart by MERGE_AND_DELETE:
     * plain loads started by loadCache and merge loads started by loadAndMerge.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.weldero.ynwmelly.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.weldero.ynwmelly.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    if (intent.getBooleanExtra("com.weldero.ynwmelly.extra.MERGE_AND_DELETE", false))
                    {
                        // A merge source must differ from the open file. If it were the same, the
                        // steps below would delete the open file's data and mark it not found.
                        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename))
                        {
                            return;
                        }
                        // Looks the loaded file up in the static registry. When no map is
                        // registered under it, the branch returns without merging, deleting or
                        // broadcasting.
                        AudioCacheMap source = getMap(filename);
                        if (source != null)
                        {
                            // merge
                            source.mapListener = mapListener;
                            source.statusListener = internalStatusListener;
                            // The loaded map is merged with the one in use and takes its place as
                            // cacheMap. It is registered under currentFilename, so the next save
                            // writes it to the open file.
                            if (source != cacheMap && cacheMap != null)
                            {
                                source.merge(cacheMap);
                            }
                            cacheMap = source;
                            registerMap(currentFilename, cacheMap);
                            // delete
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists())
                            {
                                new FileDeleter(new FileDeleter.DeleteListener()
                                {
                                    @Override
                                    public void onResult(boolean success)
                                    {
                                    }
                                }).execute(path);
                            }
                            // Marking the file not found makes loadAndMerge skip it from now on.
                            // Dropping its registry entry leaves the merged map registered only
                            // under currentFilename.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null)
                            {
                                cacheMaps.remove(filename);
                            }
                            // Stamping the change time makes hasUnsavedChanges true, so the merged
                            // map is saved on the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    }
                    // A plain LOADED counts only for the open file. setCurrent(filename, true)
                    // adopts the map registered under it and merges the previous map in. If none
                    // is registered, setCurrent calls loadCache again, but loadingFilename still
                    // equals filename at that point, so no second load starts.
                    if (filename.equals(currentFilename))
                    {
                        setCurrent(filename, true);
                        if (filename.equals(queuedFilename))
                        {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, so a later loadCache for the same file can start a fresh
                        // load.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.weldero.ynwmelly.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.weldero.ynwmelly.extra.FILENAME");
                // Only the load in flight is reported. Results for other files are dropped.
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.weldero.ynwmelly.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.weldero.ynwmelly.extra.FILENAME");
                // A missing merge source is remembered in preferences so loadAndMerge stops
                // retrying it. A missing plain load is reported as a generic error.
                if (intent.getBooleanExtra("com.weldero.ynwmelly.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.weldero.ynwmelly.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.weldero.ynwmelly.extra.FILENAME");
                // Merge-load errors are not reported and leave loadingFilename untouched, because
                // merge loads never set it.
                if (!intent.getBooleanExtra("com.weldero.ynwmelly.extra.MERGE_AND_DELETE", false) && (filename != null && filename.equals(loadingFilename)))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only the save recorded in pendingSaveFilename is acted on,
     * and each outcome ends by starting any queued load.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.weldero.ynwmelly.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.weldero.ynwmelly.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename))
                {
                    // Uses the save's start time rather than now. Example: a save starts at 1000,
                    // a change lands at 1500 and SAVED arrives at 2000. lastSavedTime becomes
                    // 1000, and since 1500 > 1000 the change still counts as unsaved.
                    lastSavedTime = saveStartTime;
                    broadcastSaved(filename);
                    // Cleared before the queued load starts, so startSaver accepts the same file
                    // again.
                    pendingSaveFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.weldero.ynwmelly.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.weldero.ynwmelly.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename))
                {
                    // A cancelled or failed save leaves lastSavedTime unchanged. The changes stay
                    // unsaved, and the next saveIfChanged writes them.
                    broadcastCancelled(filename);
                    pendingSaveFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.weldero.ynwmelly.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.weldero.ynwmelly.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename))
                {
                    broadcastError();
                    pendingSaveFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader progress and results. AUDIO_CACHE_FILENAME is the cache file that was
     * open when download() or cancelDownload() sent the request, and isCurrent tells whether that
     * file is still the open one.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.weldero.ynwmelly.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFilename);
            if ("com.weldero.ynwmelly.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.weldero.ynwmelly.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // An event is handled when it is for the open file or for a key the map in use
                    // already has. Anything else is ignored.
                    if (isCurrent || cacheMap.has(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.weldero.ynwmelly.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // ArraySet holds each key once, so a key that download() already added is
                        // not doubled here.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // Starts a new if chain instead of continuing with else-if. Each action string matches
            // only one branch, so DOWNLOADING still skips everything below.
            if ("com.weldero.ynwmelly.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.weldero.ynwmelly.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cacheMap.has(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.weldero.ynwmelly.extra.TO_PATH");
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.weldero.ynwmelly.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.weldero.ynwmelly.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e)
                                {
                                    // ignore
                                }
                            }
                        }
                        // Worked out before the key is removed, because isPending would be false
                        // afterwards.
                        boolean finished = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (finished)
                        {
                            // Every download() call past the duplicate check raises
                            // activeDownloads and starts the foreground notification. Each
                            // finished, cancelled, failed, already cached or refused download
                            // lowers it, and the service leaves the foreground only when it
                            // reaches zero.
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for a cache file that is no longer open is written to that file
                    // through AudioCacheUpdater instead. With a null filename, isCurrent is false
                    // and the checks below skip it.
                    if (!isCurrent)
                    {
                        String toPath = intent.getStringExtra("com.weldero.ynwmelly.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty())
                        {
                            Intent updater = new Intent("com.weldero.ynwmelly.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                updater.putExtras(intent.getExtras());
                            }
                            // Set after putExtras, so these values replace any same-named extras
                            // copied from the download broadcast.
                            updater.putExtra("com.weldero.ynwmelly.extra.AUDIO_CACHE_FILENAME", filename);
                            updater.putExtra("com.weldero.ynwmelly.extra.KEY", fromUri);
                            updater.putExtra("com.weldero.ynwmelly.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService on API 26 and later and
                            // startService below that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }
            else if ("com.weldero.ynwmelly.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.weldero.ynwmelly.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cacheMap.has(fromUri))
                    {
                        // Missing counts default to 0. With both at 0, setProgress(0, 0, false)
                        // shows no progress bar.
                        long progressBytes = intent.getLongExtra("com.weldero.ynwmelly.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.weldero.ynwmelly.extra.TOTAL_BYTES", 0);
                        String name = "";
                        String path = intent.getStringExtra("com.weldero.ynwmelly.extra.TO_PATH");
                        if (path != null)
                        {
                            // The shown name is the part after the last '/' or, if there is none,
                            // after the last '\'. Example: /data/cache/song.mp3 gives song.mp3,
                            // and a path with neither separator is shown whole.
                            int index = path.lastIndexOf('/');
                            if (index < 0)
                            {
                                index = path.lastIndexOf('\\');
                            }
                            if (index >= 0)
                            {
                                name = path.substring(index+1);
                            }
                            else
                            {
                                name = path;
                            }
                        }
                        // Reuses the shared builder and the same id as startForeground, so the
                        // foreground notification is updated in place rather than a second one
                        // being posted.
                        Notification notification = buildNotification()
                                .setContentText(name)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.weldero.ynwmelly.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.weldero.ynwmelly.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cacheMap.has(fromUri))
                    {
                        // The status is set for every matching event. The counter is lowered only
                        // for the open file or a pending key, as in the DOWNLOADED branch.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (isCurrent || isPending(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.weldero.ynwmelly.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.weldero.ynwmelly.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cacheMap.has(fromUri))
                    {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        // A non-empty message goes out as ERROR_MESSAGE. Otherwise the generic
                        // error with an empty FILE extra is sent.
                        String errorMessage = intent.getStringExtra("com.weldero.ynwmelly.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            broadcastErrorMessage(errorMessage);
                        }
                        else
                        {
                            broadcastError();
                        }
                        if (isCurrent || isPending(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Static registry of maps by cache filename, shared by every instance of the service. It is
     * created lazily and is never cleared.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Each receiver is non-null only while it is registered. onCreate creates and registers each
     * one, and onDestroy unregisters it and sets it to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Wall-clock time of the last change to the map in use. Status changes, merges, completed
     * loads, playback positions and removals all set it.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that completed, compared with lastChangeTime by
     * hasUnsavedChanges.
     */
    private long lastSavedTime;
    /**
     * Set when startSaver launches a save, and copied into lastSavedTime only when that save
     * reports SAVED.
     */
    private long saveStartTime;
    /**
     * Name of the cache file the map in use belongs to. It stays empty until setCurrent names one.
     */
    private String currentFilename = "";
    /**
     * A load to start once the pending save ends. It is cleared when that load starts or when the
     * same file finishes loading.
     */
    private String queuedFilename = "";
    /**
     * File of the save in flight, or empty. While it is set, startSaver refuses a second save of
     * the same file and saver results for other files are ignored.
     */
    private String pendingSaveFilename;
    /**
     * File of the plain load in flight, or empty. loadCache will not start the same file twice,
     * and loader results for other files are ignored.
     */
    private String loadingFilename;
    /**
     * Keys whose download is in progress. It is null rather than empty when none are pending, and
     * isPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download requests holding the foreground notification. It is clamped at 0 whenever
     * it is lowered.
     */
    private int activeDownloads;

    /**
     * Stores map under filename in the registry, creating the registry on first use. A null map
     * removes the entry, and a null or empty filename does nothing.
     */
    public static void registerMap(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() == 0) return;
        if (cacheMaps == null)
        {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (null != map)
        {
            cacheMaps.put(filename, map);
        }
        else
        {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getMap(String filename)
    {
        if (filename == null || filename.length() == 0) return null;
        if (cacheMaps != null)
        {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Saves the map in use to currentFilename only if something changed since the last completed
     * save. startSaver still skips the save when currentFilename is empty or that file is already
     * being saved.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Records the missing file in the private AudioCacheService preferences under "notfound_" plus
     * its name, the same key loadAndMerge reads. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() == 0) return;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        String key = "notfound_" + filename;
        editor.putBoolean(key, true);
        editor.apply();
    }

    /**
     * Given to each map this service uses, so a file deletion done by the map is reported as
     * DELETED, or as ERROR with the path on failure.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Map in use. setCurrent and the merge path replace it, onCreate replaces it when it is null
     * or the shared EMPTY map, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached to the map in use. Each status change stamps lastChangeTime, is broadcast as
     * STATUS_CHANGE, and is then passed to statusListener if one is set.
     */
    private TrackCacheHelper.StatusListener internalStatusListener = new TrackCacheHelper.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (statusListener != null)
            {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    private TrackCacheHelper.StatusListener statusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Registers map under filename before starting AudioCacheSaver with that name. It then records
     * the pending file and start time used by the saver receiver.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() <= 0 || null == map || filename.equals(pendingSaveFilename)) return; // don't save the same file more than once
        Intent saver = new Intent(this, AudioCacheSaver.class);
        registerMap(filename, map);
        saver.putExtra("com.weldero.ynwmelly.extra.FILENAME", filename);
        pendingSaveFilename = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saver);
    }

    /**
     * Switches the map in use to the one for filename. If none is registered, a fresh map is
     * registered and a load started, and the previous map is not merged. Otherwise the registered
     * map takes over both listeners and, with saveCurrent, is merged with the previous map before
     * becoming cacheMap.
     */
    private void setCurrent(String filename, boolean saveCurrent)
    {
        AudioCacheMap map = getMap(filename);
        if (null == map)
        {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = internalStatusListener;
            registerMap(filename, cacheMap);
            loadCache(filename);
        }
        else
        {
            map.mapListener = mapListener;
            map.statusListener = internalStatusListener;
            if (saveCurrent && cacheMap != null && map != cacheMap)
            {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Example: a change at 1500 after a save that started at 1000 gives true, while no change
     * since then gives false.
     */
    private boolean hasUnsavedChanges()
    {
        // lastSavedTime is the start of the last completed save, so changes stamped while it was
        // in flight still count as unsaved.
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * Each bind returns a new ServiceBinder over this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    LocalBroadcastManager localBroadcastManager;

    /**
     * Sets up the broadcast manager, the notification channel, a usable map with the status
     * listener, and the four receivers. Each receiver is registered only if not already present.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The "audio_cache" id must match the one in
        // buildNotification. The channel is low importance, hidden on the lock screen, with no
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            int importance = NotificationManager.IMPORTANCE_LOW;
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = internalStatusListener;
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.weldero.ynwmelly.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.weldero.ynwmelly.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.weldero.ynwmelly.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.weldero.ynwmelly.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.weldero.ynwmelly.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.weldero.ynwmelly.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.weldero.ynwmelly.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.weldero.ynwmelly.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts pendingSaveFilename as empty, so no save counts as in flight.
                pendingSaveFilename = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.weldero.ynwmelly.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.weldero.ynwmelly.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.weldero.ynwmelly.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.weldero.ynwmelly.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts loadingFilename as empty, so the first loadCache of any file goes ahead.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.weldero.ynwmelly.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.weldero.ynwmelly.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.weldero.ynwmelly.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final save, so this instance does not handle that
     * save's result. The map then drops both listeners, so it keeps no link back to this service
     * while it stays in the static registry.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches AudioCache.action.* intents, and a missing FILENAME falls back to
     * currentFilename. START_NOT_STICKY means the system does not restart the service to redeliver
     * these intents after killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.weldero.ynwmelly.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.weldero.ynwmelly.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED the save runs only if hasUnsavedChanges. Without it every
            // request saves, still subject to startSaver's checks.
            if (!intent.getBooleanExtra("com.weldero.ynwmelly.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
            {
                saveCache(filename);
            }
        }
        else if (action.equals("com.weldero.ynwmelly.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.weldero.ynwmelly.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }
            loadCache(filename);
        }
        else if (action.equals("com.weldero.ynwmelly.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.weldero.ynwmelly.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.weldero.ynwmelly.extra.FROM_URI");
            boolean overwriteExisting = intent.getBooleanExtra("com.weldero.ynwmelly.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.weldero.ynwmelly.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.weldero.ynwmelly.extra.AUTOPLAY_INTENT");
            download(fromUri, overwriteExisting, autoplay, autoplayIntent);
        }
        else if (action.equals("com.weldero.ynwmelly.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.weldero.ynwmelly.extra.FROM_URI");
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * With a file open, the current map is registered and saved under its name, then
     * setCurrent(filename, false) switches without merging. With no file open,
     * setCurrent(filename, true) merges the entries gathered so far into the opened map. With no
     * map, it switches without merging. Reopening the open file does nothing.
     */
    @Override
    public void openCache(String filename)
    {
        if (filename.length() <= 0) return;
        if (cacheMap != null)
        {
            if (filename.equals(currentFilename))
            {
                return; // don't re-open the same file
            }
            if (currentFilename != null && currentFilename.length() > 0)
            {
                registerMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            else
            {
                setCurrent(filename, true);
                return;
            }
        }
        setCurrent(filename, false);
    }

    /**
     * Generic error with an empty FILE extra. Both broadcastErrorMessage overloads use the same
     * ERROR action and add ERROR_MESSAGE, and one of them also adds FILE, so a single receiver
     * gets every error.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.weldero.ynwmelly.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldero.ynwmelly.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastErrorMessage(String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.weldero.ynwmelly.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldero.ynwmelly.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.weldero.ynwmelly.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldero.ynwmelly.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.weldero.ynwmelly.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.weldero.ynwmelly.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldero.ynwmelly.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, which CacheItem.Status.valueOf turns back into the
     * constant.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.Status status)
    {
        Intent intent = new Intent();
        intent.setAction("com.weldero.ynwmelly.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldero.ynwmelly.extra.STATUS", status.name());
        intent.putExtra("com.weldero.ynwmelly.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.weldero.ynwmelly.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldero.ynwmelly.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.weldero.ynwmelly.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldero.ynwmelly.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for results from both FileDownloader and AudioCacheUpdater, with the source URI and the
     * local file path.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.weldero.ynwmelly.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldero.ynwmelly.extra.FROM_URI", fromUri);
        intent.putExtra("com.weldero.ynwmelly.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.weldero.ynwmelly.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldero.ynwmelly.extra.FROM_URI", fromUri);
        intent.putExtra("com.weldero.ynwmelly.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.weldero.ynwmelly.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldero.ynwmelly.extra.FROM_URI", fromUri);
        intent.putExtra("com.weldero.ynwmelly.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe membership test that returns false while nothing is pending.
     */
    final boolean isPending(String key)
    {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    private void addPending(String key)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returns true when the key is already pending, already cached on disk, or handed to
     * FileDownloader. Returns false when there is no map, fromUri is empty, or downloads are not
     * allowed. The counter and foreground notification are raised before these checks, and each
     * non-pending exit lowers the counter again.
     */
    @Override
    public boolean download(String fromUri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(fromUri))
        {
            return true;
        }
        Notification notification = buildNotification().setContentText("").build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            // Unless overwriting, a contained entry whose file exists is marked READY and reported
            // as ALREADY_IN_CACHE with its path. If its file is gone, it is downloaded again.
            if (!overwriteExisting && cacheMap.contains(fromUri))
            {
                String path = cacheMap.getFilePath(fromUri);
                if ((new File(path)).exists())
                {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.weldero.ynwmelly.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.weldero.ynwmelly.extra.FROM_URI", fromUri);
                    intent.putExtra("com.weldero.ynwmelly.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    // Example: with one other download running, the counter goes from 1 to 2 and
                    // back to 1, so the notification stays up.
                    if (--activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }
            if (CacheSettings.isDownloadAllowed())
            {
                // The entry is QUEUED and given a temp path before the request is sent.
                // cancelDownload acts only on QUEUED or DOWNLOADING entries, so it can cancel this
                // one right away.
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();
                String tempPath = cacheMap.createTempPath(fromUri);
                cacheMap.setTempPath(fromUri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.weldero.ynwmelly.extra.FROM_URI", fromUri);
                intent.putExtra("com.weldero.ynwmelly.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.weldero.ynwmelly.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.weldero.ynwmelly.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver reads AUDIO_CACHE_FILENAME from the download broadcasts
                // and compares it with currentFilename to decide where the result belongs.
                intent.putExtra("com.weldero.ynwmelly.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.weldero.ynwmelly.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                {
                    intent.putExtra("com.weldero.ynwmelly.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.weldero.ynwmelly.extra.OVERWRITE", overwriteExisting);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.weldero.ynwmelly.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // From here on, a repeat download() for this key returns true at once without
                // raising the counter.
                addPending(fromUri);
                return true;
            }
        }
        if (--activeDownloads <= 0)
        {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public boolean enqueueDownload(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Only sends a CANCEL request to FileDownloader for a QUEUED or DOWNLOADING entry. The status
     * and counter change when a CANCELLED broadcast reaches FileDownloaderReceiver, and entries in
     * any other status are left alone.
     */
    @Override
    public void cancelDownload(String fromUri)
    {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return;
        CacheItem.Status status = cacheMap.getStatus(fromUri);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
        {
            Intent intent = new Intent("com.weldero.ynwmelly.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.weldero.ynwmelly.extra.FROM_URI", fromUri);
            intent.putExtra("com.weldero.ynwmelly.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.weldero.ynwmelly.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /**
     * Returns false when there is no map, the key is empty, downloads are not allowed, or the map
     * does not contain the key. true only means the request was accepted: an empty path counts as
     * done, and a missing file just resets the entry.
     */
    @Override
    public boolean deleteCache(final String fromUri)
    {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0 || !CacheSettings.isDownloadAllowed() || !cacheMap.contains(fromUri)) return false;
        final String path = cacheMap.getFilePath(fromUri);
        if (path == null || path.length() <= 0)
        {
            return true;
        }
        File file = new File(path);
        if (!file.exists())
        {
            cacheMap.setFlag(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
            return true;
        }
        // On success the entry becomes unflagged and READY and DELETED is broadcast. On failure an
        // ERROR with the path is sent and the entry is left as it was.
        new FileDeleter(new FileDeleter.DeleteListener()
        {
            @Override
            public void onResult(boolean success)
            {
                if (success)
                {
                    cacheMap.setFlag(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastDeleted(fromUri, path);
                }
                else
                {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                }
            }
        }).execute(path);
        return true;
    }

    /**
     * Starts AudioCacheLoader unless the same file is already loading. loadingFilename is set here
     * and cleared by the loader receiver when that file reports LOADED, CANCELLED, FILE_NOT_FOUND
     * or ERROR.
     */
    final void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.weldero.ynwmelly.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loader);
            if (filename.equals(queuedFilename))
            {
                queuedFilename = "";
            }
        }
    }

    /**
     * Starts a merge load of another cache file, unless it is the open file or was earlier marked
     * not found. The loader receiver then merges it into the map in use and deletes the file. No
     * loadingFilename is set, so merges neither block nor are blocked by plain loads.
     */
    @Override
    public void loadAndMerge(String filename)
    {
        if (filename.length() <= 0) return;
        boolean notFound = false;
        if (filename.length() > 0)
        {
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null)
            {
                notFound = preferences.getBoolean("notfound_"+filename, false);
            }
        }
        if (notFound || filename.equals(currentFilename)) return;
        Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra("com.weldero.ynwmelly.extra.FILENAME", filename);
        loader.putExtra("com.weldero.ynwmelly.extra.MERGE_AND_DELETE", true);
        startService(loader);
    }

    private void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * The item accessors delegate to the map in use and give empty results when there is no map,
     * as after onDestroy: CacheItem.empty(), false or "".
     */
    @Override
    public CacheItem getItem(String fromUri)
    {
        if (cacheMap != null)
        {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromUri)
    {
        if (cacheMap != null)
        {
            return cacheMap.has(fromUri);
        }
        return false;
    }

    @Override
    public boolean isCached(String fromUri)
    {
        if (cacheMap != null)
        {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    @Override
    public String getPath(String fromUri)
    {
        if (cacheMap != null)
        {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    /**
     * These setters do nothing without a map. Unlike setPlaybackPosition and removeFromCache, they
     * do not stamp lastChangeTime themselves.
     */
    @Override
    public void setItemFlag(String fromUri, boolean flag)
    {
        if (cacheMap != null)
        {
            cacheMap.setFlag(fromUri, flag);
        }
    }

    @Override
    public void setItemSize(String fromUri, int size)
    {
        if (cacheMap != null)
        {
            cacheMap.setSize(fromUri, size);
        }
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.Status status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * A file's path in the cache folder, "" while there is no map.
     */
    public String getCacheFilePath(String fileName)
    {
        if (cacheMap != null)
        {
            // Example: directory /x/cache and name a.mp3 give /x/cache/a.mp3. The name is appended
            // as given.
            return cacheMap.getDirectory() + "/" + fileName;
        }
        return "";
    }

    /**
     * Keeps the position in the entry, saved with the map.
     */
    public void setPlaybackPosition(String fromUri, int position)
    {
        if (cacheMap != null)
        {
            cacheMap.setPlaybackPosition(fromUri, position);
            // Stamping the change time makes the next saveIfChanged write the new position.
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Drops the entry and deletes its file; the map's MapListener reports the deletion.
     */
    public void removeFromCache(String fromUri)
    {
        if (cacheMap != null)
        {
            cacheMap.remove(fromUri);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Built once and reused, so text and progress set by one caller carry over to the next
     * notification until changed. download() resets the text to "" but leaves the progress as it
     * was.
     */
    private NotificationCompat.Builder buildNotification()
    {
        if (notificationBuilder == null)
        {
            // Ongoing and alert-once keep the repeated progress updates silent and stop the user
            // from swiping the notification away.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
}
