/*
 * Runs downloads from start intents on a single-thread executor, one after another in arrival
 * order. onStartCommand records each Download in downloads by source URI, ignores a URI already
 * queued or running, and routes CANCEL to the matching Download. A Download broadcasts DOWNLOADING
 * and PROGRESS once it runs, then ends with DOWNLOADED, CANCELLED or ERROR. Every broadcast
 * carries the same extras taken from its start intent. The finish that empties the map asks the
 * service to stop.
 */
package com.caldedex.bugisoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one download at a time, and tells how each goes by
 * local broadcasts. FileDownloader.action.CANCEL stops the download of FROM_URI, queued or running.
 */
public class FileDownloader extends Service {

    private static final String PREFIX = "com.caldedex.bugisoffline.FileDownloader.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.caldedex.bugisoffline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.caldedex.bugisoffline.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.caldedex.bugisoffline.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.caldedex.bugisoffline.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.caldedex.bugisoffline.extra.AUDIO_CACHE_FILENAME";

    /** Progress goes out at most this often, and once more at the end. */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Having one thread makes a queued download wait for the running one. shutdownNow in onDestroy
     * drops the queued ones, which then send no final broadcast.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Queued and running downloads by source URI. */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by each start on the main thread and read by finish on the worker, hence volatile.
     * stopSelf(int) stops the service only when this is the latest start id.
     */
    private volatile int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel for a URI that is unknown or already finished does nothing.
            Download download = fromUri != null ? downloads.get(fromUri) : null;
            if (download != null) {
                download.cancel();
            }
        } else if (fromUri != null && !downloads.containsKey(fromUri)) {
            // A second start for a URI already in downloads is dropped along with its extras, so
            // the first request's target path and autoplay settings apply.
            Download download = new Download(intent);
            // Registered before it is queued, so a cancel arriving right away can find it.
            downloads.put(fromUri, download);
            executor.execute(download);
        }
        // The system does not redeliver or restart these starts if the process dies.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only; binding returns no interface.
        return null;
    }

    private final class Download implements Runnable {
        private final String fromUri;
        private final String toPath;
        private final String accept;
        private final ArrayList<String> unacceptableMimeTypes;
        /** The extras that every broadcast of this download carries. */
        private final Bundle extras = new Bundle();
        private boolean started;
        /**
         * started is guarded by this Download's monitor. cancelled is volatile, so the copy loop
         * sees a cancel without locking.
         */
        private volatile boolean cancelled;

        Download(Intent intent) {
            fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            toPath = intent.getStringExtra(EXTRA_TO_PATH);
            accept = intent.getStringExtra("com.caldedex.bugisoffline.extra.ACCEPT_HEADER");
            unacceptableMimeTypes = intent.getStringArrayListExtra("com.caldedex.bugisoffline.extra.UNACCEPTABLE_MIME_TYPES");
            extras.putString(EXTRA_FROM_URI, fromUri);
            extras.putString(EXTRA_TO_PATH, toPath);
            extras.putString(EXTRA_AUDIO_CACHE_FILENAME, intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
            extras.putBoolean(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            extras.putParcelable(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }

        /** A queued download answers at once; a running one stops at its next block. */
        void cancel() {
            // Pairs with the lock in run: either run sees cancelled and never starts, or cancel
            // sees started and leaves the ending to run. This way CANCELLED is not sent twice.
            synchronized (this) {
                cancelled = true;
                if (started) {
                    return;
                }
            }
            // A queued download is finished here on the caller's thread, outside the lock.
            finish("CANCELLED", null);
        }

        @Override
        public void run() {
            synchronized (this) {
                if (cancelled) {
                    return;
                }
                started = true;
            }
            // Sent only once the download leaves the queue, not while it waits.
            send(new Intent(PREFIX + "broadcast.DOWNLOADING"));
            File file = new File(toPath);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 fails the download, 206 included.
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                // Parameters are cut off and case is folded, so "Audio/MPEG; charset=x" is
                // compared as "audio/mpeg". A missing header compares as the empty string, so the
                // unacceptable list must use lowercase bare types to match.
                type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
                if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type)) {
                    throw new IOException("Unacceptable MIME type " + type + ": " + fromUri);
                }
                // This is -1 when the server sends no length.
                long totalBytes = connection.getContentLengthLong();
                // Creates any missing parent directories of the target. If that fails,
                // FileOutputStream throws an IOException, which ends in ERROR.
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long progressBytes = 0;
                    long lastProgress = 0;
                    // cancelled is checked before each read, so a cancel takes effect after at
                    // most one more block has been written.
                    for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        progressBytes += n;
                        long now = System.currentTimeMillis();
                        // lastProgress starts at 0, so the first block always reports. After that
                        // a report goes out at most every 250 ms, plus on the block that reaches a
                        // known totalBytes.
                        if (progressBytes == totalBytes || now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                            lastProgress = now;
                            Intent progress = new Intent(PREFIX + "broadcast.PROGRESS");
                            progress.putExtra("com.caldedex.bugisoffline.extra.PROGRESS_BYTES", progressBytes);
                            // With an unknown length of -1, the total reported is the bytes so
                            // far, so TOTAL_BYTES never falls below PROGRESS_BYTES.
                            progress.putExtra("com.caldedex.bugisoffline.extra.TOTAL_BYTES", Math.max(totalBytes, progressBytes));
                            send(progress);
                        }
                    }
                }
                if (cancelled) {
                    // The partial file is removed before CANCELLED is sent.
                    file.delete();
                    finish("CANCELLED", null);
                } else {
                    finish("DOWNLOADED", null);
                }
            } catch (IOException e) {
                file.delete();
                // Some IOExceptions carry no message; toString then gives at least the class name.
                finish("ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void finish(String result, String errorMessage) {
            // The two-argument remove drops the entry only if this Download is still the one
            // mapped to its URI.
            downloads.remove(fromUri, this);
            Intent intent = new Intent(PREFIX + "broadcast." + result);
            if (errorMessage != null) {
                intent.putExtra("com.caldedex.bugisoffline.extra.ERROR_MESSAGE", errorMessage);
            }
            send(intent);
            // Only a finish that leaves the map empty asks to stop, and it passes the latest start
            // id seen.
            if (downloads.isEmpty()) {
                stopSelf(lastStartId);
            }
        }

        private void send(Intent intent) {
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Every broadcast carries the source URI, target path, cache filename and autoplay
            // extras, so receivers can match it to their own request.
            intent.putExtras(extras);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
