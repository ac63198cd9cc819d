package com.norverex.djrelademicinta;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
            View view = this.recyclerView;
            if (Build.VERSION.SDK_INT < 16) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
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

    public ColumnGridLayoutManager(Context context, int i) {
        super(context, i);
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * i must be positive on large screens, since the target width is divided by it.
     */
    protected final int computeSpanCount(int i) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return i;
        }
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recompute once the width is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return i;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            // Pick the column count whose width is closest to the screen width split into i columns
            int width = recyclerView.getWidth();
            int targetColumnWidth = ScreenUtils.getScreenWidth(context) / i;
            int offset = 0;
            int bestCount = i;
            int previousDiff = Integer.MAX_VALUE;
            int bestDiff = Integer.MAX_VALUE;
            // Tries i to i+8 columns and stops once the difference starts rising, so the result is
            // never below i. Example: width 900, target 300, i 4 gives a difference of 75 for 4
            // columns and 120 for 5, so 4 is returned.
            while (offset < 9) {
                int columns = i + offset;
                int abs = Math.abs((width / columns) - targetColumnWidth);
                if (abs < bestDiff) {
                    bestCount = columns;
                    bestDiff = abs;
                } else if (abs > previousDiff) {
                    return bestCount;
                }
                previousDiff = abs;
                offset++;
            }
            return bestCount;
        }
        recyclerView.getWidth();
        return i;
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
    public void setSpanCount(int i) {
        // Records the applied count so later attaches and layout passes start from it.
        super.setSpanCount(i);
        spanCount = i;
    }
}
