/*
 * IntentService runs one request at a time on its worker thread. It opens the connection, adding
 * an Accept header when ACCEPT_HEADER is given, and requires HTTP 200. It refuses any media type
 * listed in UNACCEPTABLE_MIME_TYPES, then streams the body into TO_PATH through a buffer sized by
 * AudioCacheService.getBufferSize(). After an IOException the partial file is removed, and the
 * connection is disconnected on every path, early returns included.
 */
package com.norverex.djrelademicinta;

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

/**
 * Downloads FROM_URI to TO_PATH off the main thread and reports through local broadcasts:
 * DOWNLOADING when it starts, PROGRESS as bytes arrive, DOWNLOADED at the end, and ERROR with a
 * message on an HTTP error, a refused content type or an I/O error. Every report carries the
 * request's extras.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A report of the request with the given action, carrying the request's extras. */
    private static Intent report(Intent request, String action) {
        // Copying all request extras lets a receiver match each report to its request, for
        // instance by FROM_URI or TO_PATH.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent report) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }

    private void sendError(Intent request, String errorMessage) {
        send(report(request, "com.norverex.djrelademicinta.FileDownloader.broadcast.ERROR")
                .putExtra("com.norverex.djrelademicinta.extra.ERROR_MESSAGE", errorMessage));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String from = intent.getStringExtra("com.norverex.djrelademicinta.extra.FROM_URI");
        String to = intent.getStringExtra("com.norverex.djrelademicinta.extra.TO_PATH");
        // This is sent before connecting, so a receiver sees DOWNLOADING even for a request that
        // then ends in ERROR.
        send(report(intent, "com.norverex.djrelademicinta.FileDownloader.broadcast.DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra("com.norverex.djrelademicinta.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code other than 200, including 206, ends the request with ERROR, and nothing is
            // written to TO_PATH.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + ": " + from);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused =
                    intent.getStringArrayListExtra("com.norverex.djrelademicinta.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are stripped first, so "audio/mpeg; charset=x" is compared as
            // "audio/mpeg". The match uses equals and is therefore case-sensitive.
            if ((type != null) && (refused != null) && refused.contains(type.split(";")[0].trim())) {
                sendError(intent, "Refused " + type + ": " + from);
                return;
            }
            // This is -1 when the server sends no length, and TOTAL_BYTES then carries -1.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[AudioCacheService.getBufferSize()];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // One PROGRESS is sent per chunk read, so with an 8192-byte buffer a 1 MB body
                    // sends at least 128 of them.
                    send(report(intent, "com.norverex.djrelademicinta.FileDownloader.broadcast.PROGRESS")
                            .putExtra("com.norverex.djrelademicinta.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.norverex.djrelademicinta.extra.TOTAL_BYTES", totalBytes));
                }
            }
            send(report(intent, "com.norverex.djrelademicinta.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException e) {
            // Removes what was written before the failure, so a download cut off midway leaves no
            // truncated file at TO_PATH.
            new File(to).delete();
            sendError(intent, e.toString());
        } finally {
            // Runs after the early returns for a bad code or a refused type too.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
