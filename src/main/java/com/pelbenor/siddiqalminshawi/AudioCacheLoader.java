/*
 * Runs on the IntentService worker thread, one intent at a time. It builds an empty map sized by
 * AudioCacheService's default, fills it from the named private file, registers it under that name,
 * and reports the outcome as a local broadcast. MERGE_AND_DELETE is never acted on here; it is
 * only passed through so the receiver can decide what to do with the loaded map.
 */
package com.pelbenor.siddiqalminshawi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads one audio cache file, registers its map with AudioCacheService and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with the FILENAME and MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.pelbenor.siddiqalminshawi.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.pelbenor.siddiqalminshawi.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.pelbenor.siddiqalminshawi.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // A missing or unreadable file leaves the map unregistered, because only a complete
            // read reaches registerMap.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.read(this, filename);
            AudioCacheService.registerMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            // read wraps bad JSON and unknown status names in IOException, so those cases also end
            // here as ERROR.
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
