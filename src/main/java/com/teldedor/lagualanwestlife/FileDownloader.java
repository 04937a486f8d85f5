/*
 * An IntentService that handles one download at a time in queue order. Each request streams
 * FROM_URI into TO_PATH plus ".tmp", reporting DOWNLOADING, PROGRESS about every 64 KiB, and then
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts. A download is moved into place only when
 * complete. CANCEL works across the queue: onStartCommand marks the URI at once on the main
 * thread, the running loop sees the mark, and the queued CANCEL clears it later.
 */
package com.teldedor.lagualanwestlife;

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
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into a temporary file beside TO_PATH, then moves it to TO_PATH.
 * Every broadcast carries the extras of the request, so AUDIO_CACHE_FILENAME and the AUTOPLAY
 * extras reach the receivers.
 */
public class FileDownloader extends IntentService {

    /**
     * URIs whose CANCEL arrived, added on the main thread by onStartCommand; a download checks it
     * while it runs, and the CANCEL intent itself clears it when its turn comes.
     */
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as startService is called, so a running download sees
        // the mark without waiting for the queue.
        if (intent != null && "com.teldedor.lagualanwestlife.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.FROM_URI");
            if (fromUri != null)
                cancelledUris.add(fromUri);
        }
        // The CANCEL intent is still queued, and reaches onHandleIntent later to clear the mark.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fromUri = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.FROM_URI");
        if ("com.teldedor.lagualanwestlife.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Clears a mark that no download used, so a later request for the same URI is not
            // cancelled.
            cancelledUris.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.TO_PATH");
        // Missing extras fail without any DOWNLOADING broadcast.
        if (fromUri == null || toPath == null) {
            broadcast("ERROR", intent);
            return;
        }
        File tempFile = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        try {
            broadcast("DOWNLOADING", intent);
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.teldedor.lagualanwestlife.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Sends the request; a 404 reports "HTTP 404 <uri>" and writes no file.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcastError(intent, "HTTP " + code + " " + fromUri);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.teldedor.lagualanwestlife.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, contentType + " refused: " + fromUri);
                return;
            }
            // -1 when the server gives no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = 0;
            // If the folders can't be made, opening the stream below throws an IOException, which
            // ends in ERROR.
            tempFile.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked after each read, before writing, so the chunk already read is
                    // dropped.
                    if (cancelledUris.contains(fromUri))
                        break;
                    out.write(buffer, 0, n);
                    done += n;
                    // With 8192-byte reads, a report is sent about every eighth read.
                    if (done - reported >= 65536) {
                        broadcastProgress(intent, done, total);
                        reported = done;
                    }
                }
            }
            // remove is true only when this URI was marked, and it uses up the mark; the finally
            // block then deletes the partial file.
            if (cancelledUris.remove(fromUri)) {
                broadcast("CANCELLED", intent);
                return;
            }
            // Always sent, so a download under 64 KiB still reports its final count.
            broadcastProgress(intent, done, total);
            File toFile = new File(toPath);
            // Clears the target so the rename lands on a free path.
            toFile.delete();
            if (!tempFile.renameTo(toFile)) {
                broadcastError(intent, "Unable to move " + tempFile + " to " + toPath);
                return;
            }
            broadcast("DOWNLOADED", intent);
        } catch (IOException e) {
            broadcastError(intent, e.toString());
        } finally {
            // Gone already after a move; a cancelled or failed download leaves no part behind
            tempFile.delete();
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcastProgress(Intent request, long done, long total) {
        // Each broadcast copies the request's extras into a new intent, so the request itself is
        // never changed.
        Intent intent = new Intent().putExtras(request);
        intent.putExtra("com.teldedor.lagualanwestlife.extra.PROGRESS_BYTES", done);
        intent.putExtra("com.teldedor.lagualanwestlife.extra.TOTAL_BYTES", total);
        send("PROGRESS", intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = new Intent().putExtras(request);
        intent.putExtra("com.teldedor.lagualanwestlife.extra.ERROR_MESSAGE", message);
        send("ERROR", intent);
    }

    private void broadcast(String what, Intent request) {
        send(what, new Intent().putExtras(request));
    }

    private void send(String what, Intent intent) {
        // Receivers tell outcomes apart by this action suffix.
        intent.setAction("com.teldedor.lagualanwestlife.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
