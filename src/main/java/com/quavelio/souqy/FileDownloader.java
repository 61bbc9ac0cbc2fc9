/*
 * Each download runs on the IntentService worker thread, one intent after another in arrival
 * order, while onStartCommand runs on the main thread as each intent is delivered. The two meet in
 * the static cancelled set: the main thread records a cancel at once, and the worker checks the
 * set between chunks. A cancel therefore reaches a running download instead of waiting its turn in
 * the queue. Callers learn every outcome only from the broadcasts.
 */
package com.quavelio.souqy;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH by HTTP GET, one intent at a time, and broadcasts DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE), each with FROM_URI, TO_PATH and
 * AUTOPLAY. An HTTP error or an answer whose content type is one of UNACCEPTABLE_MIME_TYPES is
 * refused. ACTION_CANCEL stops the download of its FROM_URI between two chunks.
 */
public class FileDownloader extends IntentService
{
    public static final String ACTION_CANCEL = "com.quavelio.souqy.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.quavelio.souqy.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.quavelio.souqy.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.quavelio.souqy.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.quavelio.souqy.FileDownloader.broadcast.ERROR";
    public static final String EXTRA_ACCEPT_HEADER = "com.quavelio.souqy.extra.ACCEPT_HEADER";
    /**
     * Lowercased MIME types without parameters; the answer's Content-Type is cut at ';' before the
     * lookup.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.quavelio.souqy.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Uris whose cancel has arrived. A cancel is added here as soon as it is started, while a
     * download may be running on the worker, and removed when the worker reaches the cancel
     * intent itself, that is after every download queued before it.
     */
    private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs before the intent is queued, so a download of this uri that is already running, or
        // was queued earlier, sees the mark at its next chunk.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String uriString = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // Reached only after every earlier intent, so the mark stays until those downloads
            // end; a download of this uri queued after the cancel runs normally.
            cancelled.remove(uriString);
            return;
        }
        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

        broadcast(BROADCAST_DOWNLOADING, uriString, path, autoplay, null);
        File file = new File(path);
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(uriString).openConnection();
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any non-2xx code, such as 404, ends in the ERROR broadcast with this message.
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uriString);
            String type = connection.getContentType();
            if (type != null && unacceptable != null)
            {
                // For example "Text/HTML; charset=UTF-8" becomes "text/html".
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uriString);
            }
            boolean wasCancelled = false;
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                {
                    // Checked after each read but before the write, so at most one chunk of up to
                    // 8192 bytes is read after the cancel, and none of it is written.
                    if (cancelled.contains(uriString))
                    {
                        wasCancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                }
            }
            if (wasCancelled)
            {
                // Runs after try-with-resources has closed both streams, then removes the partial
                // file.
                file.delete();
                broadcast(BROADCAST_CANCELLED, uriString, path, autoplay, null);
            } else
            {
                broadcast(BROADCAST_DOWNLOADED, uriString, path, autoplay, null);
            }
        } catch (IOException | RuntimeException e)
        {
            // Also runs when nothing was written yet, so a file already at path before the request
            // is removed as well.
            file.delete();
            // Exceptions without a message fall back to toString(), which names the exception
            // class.
            broadcast(BROADCAST_ERROR, uriString, path, autoplay, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Each broadcast echoes the request's uri, path and autoplay flag so a receiver can match it
     * to its request; only ERROR adds a message.
     */
    private void broadcast(String action, String uriString, String path, boolean autoplay, String errorMessage)
    {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, uriString);
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        if (errorMessage != null)
            broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(broadcast);
    }
}
