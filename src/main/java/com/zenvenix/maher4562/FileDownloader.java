/*
 * Runs downloads one at a time on the IntentService worker thread and reports each step as a local
 * broadcast whose action ends in DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Bytes go
 * to a .part file beside the target, which is renamed into place only after the stream ends.
 * Cancelling works through shared state: onStartCommand, on the main thread, adds the link to
 * cancelledUris straight away. The worker removes the link when it meets it before or during a
 * download, or when the CANCEL intent reaches the front of the queue.
 */
package com.zenvenix.maher4562;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a web link into a file of the cache, one download at a time, and tells of each
 * step with a local broadcast.  A CANCEL with the link stops its download at once.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.example.audioplayer.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.audioplayer.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.audioplayer.extra.";

    /** Links whose download is cancelled, added on the main thread and read by the worker. */
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, since a CANCEL queued behind the download would come too late.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null)
                cancelledUris.add(uri);
        }
        // The CANCEL intent is still queued by the super call, so onHandleIntent later clears the
        // mark.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has been handled by now.
            cancelledUris.remove(uri);
            // If the download had already finished, this removes the mark that nothing consumed,
            // so a later request for the same link is not cancelled.
            return;
        }
        File toFile = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        File partialFile = new File(toFile.getPath() + ".part");
        // A cancel that arrived while this request waited in the queue stops it before any file or
        // network work.
        if (cancelledUris.remove(uri)) {
            broadcastManager.sendBroadcast(result("CANCELLED", intent));
            return;
        }
        // An existing target counts as done unless OVERWRITE is set, and it reports DOWNLOADED
        // without connecting.
        if (toFile.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcastManager.sendBroadcast(downloaded(intent));
            return;
        }
        broadcastManager.sendBroadcast(result("DOWNLOADING", intent));
        try {
            URLConnection connection = new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // Any status of 300 or more fails the download, with the code and message in the
                // error text.
                if (http.getResponseCode() >= 300)
                    throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before the parameters is compared, so "text/html; charset=utf-8"
            // is checked as text/html. A missing type or list skips the check.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                throw new IOException("Unacceptable content type " + type);

            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long progress = 0;
            boolean cancelled = false;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partialFile)) {
                for (int count; (count = in.read(buffer)) >= 0; ) {
                    // The cancel set is checked after each read, so a cancel takes effect within
                    // one 64 KiB buffer, and the chunk just read is not written.
                    if (cancelled = cancelledUris.remove(uri))
                        break;
                    out.write(buffer, 0, count);
                    progress += count;
                    // One PROGRESS broadcast goes out per chunk with the running total; for
                    // example, reads of 65536 and 1000 bytes report 65536 and then 66536.
                    Intent progressIntent = result("PROGRESS", intent);
                    progressIntent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
                    progressIntent.putExtra(EXTRA + "TOTAL_BYTES", total);
                    broadcastManager.sendBroadcast(progressIntent);
                }
            }
            if (cancelled) {
                // The try block has already closed both streams, so the partial file can be
                // removed.
                partialFile.delete();
                broadcastManager.sendBroadcast(result("CANCELLED", intent));
                return;
            }
            // How renameTo treats an existing target depends on the platform, so the old file is
            // removed first, which matters when OVERWRITE is set.
            toFile.delete();
            if (!partialFile.renameTo(toFile))
                throw new IOException("Unable to move " + partialFile + " to " + toFile);
            broadcastManager.sendBroadcast(downloaded(intent));
        } catch (IOException e) {
            // Any failure, including a malformed link, discards the partial data and reports ERROR
            // with the exception's message, which may be null.
            partialFile.delete();
            Intent error = result("ERROR", intent);
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            broadcastManager.sendBroadcast(error);
        }
    }

    /**
     * Only DOWNLOADED carries the autoplay extras, so playback can start once the file is in
     * place.
     */
    private Intent downloaded(Intent request) {
        Intent intent = result("DOWNLOADED", request);
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        return intent;
    }

    /**
     * Every broadcast echoes the link, target path and cache file name, so receivers can match it
     * to their request and to the cache map to update.
     */
    private Intent result(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }
}
