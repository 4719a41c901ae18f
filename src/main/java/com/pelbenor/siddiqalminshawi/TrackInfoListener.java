/*
 * A single-method callback that gets one TrackInfo per successful TrackLoader run.
 */
package com.pelbenor.siddiqalminshawi;

/**
 * Hears the tags TrackLoader read, on the main thread.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
