/*
 * A grid layout manager that, once attached to a RecyclerView, may raise the constructor's span
 * count so that each column's width comes close to a target width taken from DisplayUtils. If the
 * view has no width yet, a one-shot global layout listener reruns the choice after layout. The
 * view is held through a weak reference that is cleared on detach, so with no view attached the
 * constructor count is used.
 */
package com.prinetra.pj;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    private final int defaultSpanCount; // the count given to the constructor
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    /**
     * Example: with defaultSpanCount 2, a base width of 720 (target 360) and a view width of 1080,
     * candidate 2 gives 540 (diff 180), candidate 3 gives 360 (diff 0), and candidate 4 gives 270
     * (diff 90), which is worse than the previous diff, so the method returns 3.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }
        // A width of 0 means the view has not been laid out yet, so the listener reapplies the
        // count once a real width exists.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return defaultSpanCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.shouldAdjustSpanCount(context)) {
            int width = recyclerView.getWidth();
            int targetColumnWidth = DisplayUtils.getBaseWidth(context) / defaultSpanCount;
            int offset = 0;
            int bestDiff = Integer.MAX_VALUE;
            int bestSpanCount = defaultSpanCount;
            int previousDiff = Integer.MAX_VALUE;
            // Try up to 9 larger span counts and keep the one whose column width is closest to the target
            while (offset < 9) {
                int candidate = defaultSpanCount + offset;
                int diff = Math.abs(width / candidate - targetColumnWidth);
                if (diff < bestDiff) {
                    bestSpanCount = candidate;
                    bestDiff = diff;
                } else if (diff > previousDiff) {
                    return bestSpanCount;
                }
                offset++;
                previousDiff = diff;
            }
            return bestSpanCount;
        }
        return defaultSpanCount;
    }

    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference(recyclerView);
        // The span count is recomputed whenever the view is attached, starting from the count
        // given to the constructor.
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference(null);
    }

    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Mirrors the count last applied, including counts set by the listener.
        this.spanCount = spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * The listener removes itself first so that it runs only once. It then applies the count
         * to whatever layout manager the view holds at that point.
         */
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager())
                .setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }
}
