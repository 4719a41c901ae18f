/*
 * Handles only SET_DOWNLOADED intents. It uses the registered map for the named cache file if
 * there is one; otherwise it reads a fresh map from disk, which starts empty when no file exists
 * yet. It then marks KEY downloaded, with the last component of PATH as its file name, and writes
 * the whole map back. Like AudioCacheSaver, it runs each start in the foreground and leaves the
 * foreground when the intent is handled. A SAVED broadcast passes KEY, PATH and both AUTOPLAY
 * extras on; an ERROR broadcast carries only KEY.
 */
package com.pelbenor.siddiqalminshawi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache file other than the current one: KEY is marked
 * downloaded at PATH in that file's map, the file is saved, and SAVED or ERROR is broadcast.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.pelbenor.siddiqalminshawi.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_PREFIX = "com.pelbenor.siddiqalminshawi.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and other actions return before any broadcast is sent.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        Intent broadcast = new Intent("com.pelbenor.siddiqalminshawi.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                // A map built here is never registered, so it lives only for this intent; the
                // change reaches disk only through the write below.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    map.read(this, filename);
                } catch (FileNotFoundException e) {
                    // a cache file not yet written starts empty
                }
            }
            // Only the file name is kept; AudioCacheMap.getPath later rebuilds the full path from
            // it and the Music directory.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // On a registered map, this also notifies that map's statusListener when the status
            // changes.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, filename);
            broadcast.putExtra(EXTRA_PREFIX + "PATH", path);
            broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
            broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (Parcelable)intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
            // The same intent is reused with its action switched. PATH and the AUTOPLAY extras are
            // set only after write succeeds, so a failed read or write sends ERROR without them.
            broadcast.setAction("com.pelbenor.siddiqalminshawi.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
