/*
 * Saves a map already registered with AudioCacheService. The intent names a cache file, findMap
 * supplies the live map for it, and write stores it in private storage. Each start is moved to the
 * foreground before the worker thread handles it, and the notification is dropped when the intent
 * finishes, whatever the result. With no map registered under that name, the result is ERROR and
 * the file is left untouched.
 */
package com.pelbenor.siddiqalminshawi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file, in the foreground, and broadcasts SAVED
 * or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.pelbenor.siddiqalminshawi.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so each start enters the foreground at once.
     */
    static void enterForeground(IntentService service) {
        // The notification id and the "audio_cache" channel are fixed, so AudioCacheUpdater, which
        // also calls this, shows the same notification.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving)).setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent == null ? null : intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // A write failure is only logged; the ERROR broadcast is all that callers receive.
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.pelbenor.siddiqalminshawi.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // true also removes the notification.
        stopForeground(true);
    }
}
