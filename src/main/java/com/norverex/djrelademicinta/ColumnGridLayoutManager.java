package com.norverex.djrelademicinta;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Adjusts the column count to the RecyclerView width on large screens. Elsewhere the requested
 * count is kept.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so the span count is recomputed only once.
            // removeGlobalOnLayoutListener is the method name before API 16.
            if (Build.VERSION.SDK_INT < 16) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Weak so the manager does not keep a detached RecyclerView alive. It is cleared on detach,
     * after which computeSpanCount returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef;
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * requestedCount must be positive on large screens, since the target width is divided by it.
     */
    protected final int computeSpanCount(int requestedCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return requestedCount;
        }
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recompute once the width is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return requestedCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            // Pick the column count whose width is closest to the screen width split into
            // requestedCount columns
            int width = recyclerView.getWidth();
            int targetColumnWidth = ScreenUtils.getScreenWidth(context) / requestedCount;
            int offset = 0;
            int bestCount = requestedCount;
            int previousDiff = Integer.MAX_VALUE;
            int bestDiff = Integer.MAX_VALUE;
            // Tries requestedCount to requestedCount+8 columns and stops once the difference starts
            // rising, so the result is never below requestedCount. Example: width 900, target 300,
            // requestedCount 4 gives a difference of 75 for 4 columns and 120 for 5, so 4 is returned.
            while (offset < 9) {
                int columns = requestedCount + offset;
                int diff = Math.abs((width / columns) - targetColumnWidth);
                if (diff < bestDiff) {
                    bestCount = columns;
                    bestDiff = diff;
                } else if (diff > previousDiff) {
                    return bestCount;
                }
                previousDiff = diff;
                offset++;
            }
            return bestCount;
        }
        return requestedCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // Records the applied count so later attaches and layout passes start from it.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
