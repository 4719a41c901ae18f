/*
 * Static helpers that read the column preference and the screen's portrait width.
 */
package com.pelbenor.siddiqalminshawi;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * What ColumnGridLayoutManager asks of the screen and the settings.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * The settings screen's "adapt the number of columns" preference, on by default.
     */
    public static boolean shouldAdaptColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_adapt_columns), true);
    }

    /**
     * The screen's width in pixels when held upright, whichever way it is held now.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter side is the upright width. For example, a 1920×1080 screen in landscape
        // returns 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
