/*
 * The stages a playlist passes through while being loaded, expanded and saved, with an error and a
 * cancelled stage for each.
 */
package com.pelbenor.siddiqalminshawi;

/**
 * The stages a PlaylistManager reports and persists.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
