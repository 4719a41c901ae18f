/*
 * A mutable record of one cached track's download state. empty() gives a READY item with a blank
 * file name, zero progress and downloaded false.
 */
package com.pelbenor.siddiqalminshawi;

/**
 * One track in an audio cache: the name of its downloaded file, its status and progress.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public Status status = Status.READY;
    public int progress;
    public boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
