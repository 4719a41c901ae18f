/*
 * Chooses how many grid columns a RecyclerView shows, based on the view's measured width. The
 * count given to setSpanCount is kept as the base, and computeSpanCount derives the displayed
 * count from it on attach, handing only that result to the superclass. When the view has no width
 * yet, a one-shot global layout listener repeats the computation after layout.
 */
package com.pelbenor.siddiqalminshawi;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 *
 * ColumnGridLayoutManager adjusts the number of columns displayed based on
 * the width of the RecyclerView.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Cleared on detach, so computeSpanCount falls back to the base count when no view is
     * attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * Holds the count last passed to setSpanCount, the base for each computation. Computed counts
     * go to the superclass alone, so they never become the base.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    /**
     * Expects a positive base, since it divides by it. Example: base 2 and reference width 1000
     * give a column width of 500; on a 1600 px view, 2 columns give error 300, 3 give 33 and 4
     * give 100, which is worse than 33, so the loop stops and returns 3.
     */
    protected final int computeSpanCount(final int baseSpanCount) {
        RecyclerView _rv = recyclerViewRef.get();
        if (_rv == null)
            return baseSpanCount;
        // Width 0 means the view has not been laid out yet; each such call registers another
        // listener.
        if (_rv.getWidth() == 0) {
            _rv.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(_rv));
            return baseSpanCount;
        }
        Context context = _rv.getContext();
        if (ScreenUtils.shouldAdaptColumns(context)) {
            int targetWidth = _rv.getWidth();
            int colWidth = ScreenUtils.getReferenceWidth(context) / baseSpanCount;
            int columns = baseSpanCount;
            int minWidthError = Integer.MAX_VALUE;
            int prevMinWidthError = Integer.MAX_VALUE;
            // Try up to nine more columns and keep the count whose column
            // width comes closest to the reference column width.
            for (int i = 0; i < 9; i++) {
                int n = baseSpanCount + i;
                int widthError = Math.abs(targetWidth / n - colWidth);
                if (widthError < minWidthError) {
                    minWidthError = widthError;
                    columns = n;
                } else if (widthError > prevMinWidthError)
                    break;
                prevMinWidthError = widthError;
            }
            return columns;
        }
        return baseSpanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView,
                                     final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(final int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView _rv = recyclerView;
            // The listener removes itself first so it runs once; removeGlobalOnLayoutListener is
            // the method name before Jelly Bean.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
                _rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                _rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            int spanCount = computeSpanCount(ColumnGridLayoutManager.this.spanCount);
            // Calling the superclass directly leaves the base count in the field unchanged.
            ColumnGridLayoutManager.super.setSpanCount(spanCount);
        }
    }

}
