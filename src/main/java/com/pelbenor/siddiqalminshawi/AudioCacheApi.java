/*
 * Declares the cache operations a player screen calls, all keyed by a track's URI, plus a listener
 * for status changes; the screen calls switchFile with its album's cache file name before the
 * others.
 */
package com.pelbenor.siddiqalminshawi;

/**
 * What the audio player screens use of AudioCacheService, which implements it.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    void switchFile(String filename);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    boolean isInCache(String fromUri);

    CacheItem getCacheItem(String fromUri);

    String getFilePath(String fromUri);
}
