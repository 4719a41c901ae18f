/*
 * An immutable holder for the duration a track loader reports; the screen divides it by 1000 to
 * show seconds.
 */
package com.pelbenor.siddiqalminshawi;

/**
 * What TrackLoader read of a downloaded track for its row.
 */
public class AudioMetadata {
    /** In milliseconds; 0 when the file does not tell. */
    public final long duration;

    public AudioMetadata(long duration) {
        this.duration = duration;
    }
}
