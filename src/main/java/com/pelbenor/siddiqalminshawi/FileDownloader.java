/*
 * Downloads files over HTTP in an IntentService queue and reports each request through local
 * broadcasts. A request's extras give the source URI, the target path, the overwrite and autoplay
 * choices, and content rules. onHandleIntent picks one of three outcomes: cancelled, already
 * present, or download. download() streams the bytes into a ".part" file, and a rename to the
 * target then commits it. cancelledUris is the only state shared between the main thread, which
 * fills it in onStartCommand, and the worker thread, which consumes it.
 */
package com.pelbenor.siddiqalminshawi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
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
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. A CANCEL for a URI reaches its download through
 * onStartCommand, on the main thread, even while it runs. A failed or cancelled download leaves
 * no file at TO_PATH.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.pelbenor.siddiqalminshawi.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.pelbenor.siddiqalminshawi.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.pelbenor.siddiqalminshawi.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * A concurrent set, because it is written on the main thread and read on the worker thread.
     * Each cancel is consumed by the first remove for its URI.
     */
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The URI is recorded before the intent is queued, so a download already running sees
            // it at its next chunk.
            this.cancelledUris.add(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        }
        // The cancel intent is still queued, so it later reaches onHandleIntent, where it clears
        // any cancel entry that was left unconsumed.
        return super.onStartCommand(intent, flags, startId);
    }

    private Intent broadcast(String result, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the three identifying extras into every broadcast so receivers can match it to
        // its request. An extra that is absent is copied as null.
        for (String extra : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            intent.putExtra(EXTRA_PREFIX + extra, request.getStringExtra(EXTRA_PREFIX + extra));
        }
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String fromUri = request.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        if (ACTION_CANCEL.equals(request.getAction())) {
            // Every download queued before this cancel has seen it by now.
            this.cancelledUris.remove(fromUri);
            return;
        }
        File target = new File(request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // For example, a target of /data/a.mp3 is written first as /data/a.mp3.part.
        File partial = new File(target.getPath() + ".part");
        Intent result;
        try {
            // A cancel that arrived while this request waited in the queue stops it before any
            // connection is made.
            if (this.cancelledUris.remove(fromUri)) {
                result = broadcast("CANCELLED", request);
            } else if (target.exists() && !request.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
                result = broadcast("DOWNLOADED", request);
            } else {
                result = download(request, fromUri, partial);
                if (result == null) {
                    result = broadcast("CANCELLED", request);
                } else if (!partial.renameTo(target)) {
                    throw new IOException(getString(R.string.unable_to_write_file, target.getPath()));
                }
            }
        } catch (IOException e) {
            result = broadcast("ERROR", request);
            // String.valueOf turns a null message into the text "null" rather than a missing
            // extra.
            result.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // This runs after every outcome. After a successful rename the partial file no longer
        // exists.
        partial.delete();
        // Autoplay extras are attached to every DOWNLOADED result, including a target that already
        // existed.
        if (result.getAction().endsWith("DOWNLOADED")) {
            result.putExtra(EXTRA_PREFIX + "AUTOPLAY", request.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
            result.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (Parcelable)request.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
        }
        this.broadcastManager.sendBroadcast(result);
    }

    /**
     * Returns the DOWNLOADED broadcast once all bytes are in the partial file, or null when the
     * download was cancelled.
     */
    private Intent download(Intent request, String fromUri, File partial) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)new URL(fromUri).openConnection();
        try {
            // Waits up to 15 s to connect and up to 30 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status of 400 or above becomes an IOException that carries the code and the
            // server's message.
            if (code >= 400) {
                throw new IOException(getString(R.string.download_failed, code, connection.getResponseMessage()));
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Compares only the media type, lowercased and without parameters. For example,
            // "Audio/MPEG; charset=x" is checked as "audio/mpeg", so entries in the list must be
            // lowercase.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException(getString(R.string.unacceptable_content_type, type));
            }
            // DOWNLOADING is sent only after the status and content type have been accepted.
            this.broadcastManager.sendBroadcast(broadcast("DOWNLOADING", request));
            // Is -1 when the server gives no length, and TOTAL_BYTES then carries -1.
            long total = connection.getContentLengthLong();
            long count = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS broadcast.
            long lastProgress = 0;
            partial.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Cancels are checked once per chunk before it is written. Returning null
                    // closes both streams, and finally disconnects.
                    if (this.cancelledUris.remove(fromUri)) {
                        return null;
                    }
                    out.write(buffer, 0, n);
                    count += n;
                    long now = System.currentTimeMillis();
                    // At most one PROGRESS every 500 ms, so the last bytes may never appear in a
                    // PROGRESS broadcast. DOWNLOADED follows instead.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = broadcast("PROGRESS", request);
                        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", count);
                        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                        this.broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            return broadcast("DOWNLOADED", request);
        } finally {
            connection.disconnect();
        }
    }
}
