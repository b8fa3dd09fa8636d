/*
 * Runs download requests one by one on an IntentService worker thread, while cancels are taken on
 * the main thread and recorded in cancelTimes, which the worker checks before it connects and
 * after each chunk it reads. A request first passes the cancel check and the existing-file check,
 * then broadcasts DOWNLOADING. It connects and checks the status and MIME type, then copies the
 * body into the temp file with a PROGRESS broadcast per chunk. Last it renames the temp file and
 * broadcasts DOWNLOADED. Any IOException deletes the temp file and ends in ERROR, and every path
 * disconnects the connection.
 */
package com.weldero.ynwmelly;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file at a time over HTTP: into a temp file beside TO_PATH, then moved to TO_PATH.
 * Each step is broadcast under "com.weldero.ynwmelly.FileDownloader.broadcast." with the
 * request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService
{
    /**
     * Every extra key, in requests and in broadcasts alike, is this prefix plus a short name such
     * as "FROM_URI".
     */
    private static final String EXTRA_PREFIX = "com.weldero.ynwmelly.extra.";
    private static final String BROADCAST_PREFIX = "com.weldero.ynwmelly.FileDownloader.broadcast.";
    public static final String ACTION_CANCEL = "com.weldero.ynwmelly.FileDownloader.action.CANCEL";

    /**
     * The TIMESTAMP of the last CANCEL for each uri. A request made at or before it is cancelled, a
     * later one is not.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * CANCEL is caught here, on the main thread, because the worker thread is busy with the
     * download it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (fromUri != null)
            {
                // A CANCEL without TIMESTAMP records the current time, so it cancels every request
                // for that uri made up to now. A later CANCEL for the same uri replaces the
                // earlier time.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The CANCEL intent is still handed to the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp)
    {
        Long cancelTime = cancelTimes.get(fromUri);
        // The test is >=, so a request stamped exactly at the cancel time is cancelled. Example:
        // cancel at 1500 stops requests stamped 1000 or 1500 but not 2000.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Null intents and CANCEL intents reach the queue too (see onStartCommand) and are dropped
        // here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        // A request without TIMESTAMP counts as made at 0, so any recorded cancel for its uri
        // cancels it.
        long timestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
        File target = new File(toPath);
        // The temp file sits beside the target, e.g. "/music/a.mp3" downloads into
        // "/music/a.mp3.tmp".
        File temp = new File(toPath + ".tmp");
        // Checked before any network work, so a cancel that came while the request waited in the
        // queue costs no connection.
        if (isCancelled(fromUri, timestamp))
        {
            broadcast(intent, "CANCELLED");
            return;
        }
        // Without OVERWRITE a file already at TO_PATH counts as downloaded.
        if (!intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false) && target.exists())
        {
            broadcastDownloaded(intent);
            return;
        }
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 2xx passes: 206 / 100 is 2, while 304 / 100 is 3 and fails.
            if (code / 100 != 2)
            {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String type = connection.getContentType();
            // Parameters are cut and the type lowercased, e.g. "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", so UNACCEPTABLE_MIME_TYPES entries must be lowercase and without
            // parameters to match.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType))
            {
                broadcastError(intent, "Unacceptable content type " + mimeType + ": " + fromUri);
                return;
            }
            // -1 when the server sends no length, and PROGRESS then carries TOTAL_BYTES -1.
            long totalBytes = connection.getContentLengthLong();
            target.getParentFile().mkdirs();
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
            {
                byte[] buffer = new byte[65536];
                long progressBytes = 0;
                int count;
                // The cancel check runs only after a read returns data, so the chunk read when the
                // cancel is seen is not written. At end of stream the && stops before the check,
                // leaving cancelled false.
                while ((count = in.read(buffer)) != -1 && !(cancelled = isCancelled(fromUri, timestamp)))
                {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // One PROGRESS broadcast per chunk of at most 64 KiB, with the running byte
                    // total.
                    Intent progress = result(intent, "PROGRESS");
                    progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
                    progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            // The try-with-resources has closed both streams by now, so the temp file is closed
            // before it is deleted or renamed.
            if (cancelled)
            {
                temp.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // The rename comes only after a full copy, so TO_PATH never holds a partial file. A
            // failed rename is thrown to the catch below, which deletes the temp file.
            if (!temp.renameTo(target))
            {
                throw new IOException("Unable to move " + temp + " to " + toPath);
            }
            broadcastDownloaded(intent);
        }
        catch (IOException e)
        {
            // Reached from connecting, reading, writing or the rename. ERROR_MESSAGE then holds
            // the exception's toString.
            temp.delete();
            broadcastError(intent, e.toString());
        }
        finally
        {
            if (connection != null)
            {
                // Runs on every path, the early returns for HTTP status and MIME type included.
                connection.disconnect();
            }
        }
    }

    private Intent result(Intent request, String name)
    {
        // The action is BROADCAST_PREFIX plus the step, e.g.
        // "...FileDownloader.broadcast.PROGRESS".
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        for (String extra : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"})
        {
            // The three identifying extras are copied even when absent, and then they are present
            // with null values.
            intent.putExtra(EXTRA_PREFIX + extra, request.getStringExtra(EXTRA_PREFIX + extra));
        }
        return intent;
    }

    private void broadcast(Intent request, String name)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, name));
    }

    /**
     * DOWNLOADED carries all of the request's extras, AUTOPLAY and AUTOPLAY_INTENT among them.
     */
    private void broadcastDownloaded(Intent request)
    {
        Intent intent = result(request, "DOWNLOADED");
        // Added after result(), so any request extra overwrites the copied one of the same key.
        intent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message)
    {
        Intent intent = result(request, "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
