package com.zenvenix.maher4562;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adjusts its span count to the width of its RecyclerView,
 * waiting for the first layout when the width is not yet known.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * Mirrors the span count passed to setSpanCount, so it can be recalculated later.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context,
            int spanCount) {
        super(context,
                spanCount);
    }

    /**
     * The argument is returned unchanged when there is no view, the width is still 0, or the
     * screen is not large. On large screens it must be above 0 because it is used as a divisor.
     */
    protected final int calculateSpanCount(int requestedSpanCount) {
        RecyclerView view = recyclerViewRef.get();
        if (view == null) {
            return requestedSpanCount;
        }

        // Width has not been set.  Let's hang on...
        if (view.getWidth() == 0) {
            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            // The listener removes itself after the first layout and then recalculates.
            viewTreeObserver.addOnGlobalLayoutListener(new ColumnLayoutListener(view));

            return requestedSpanCount;
        }

        Context context = view.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            int width = view.getWidth();
            int targetWidth = (ScreenUtils.getScreenWidth(context) /
                    requestedSpanCount);
            int spanCount = requestedSpanCount;
            int previousDifference = Integer.MAX_VALUE;
            int widthForSpanCount;

            // Tries the values from 1 up to the argument plus 8. A tie neither updates nor stops
            // the search. Example: a screen of 1200 with an argument of 3 gives a target of 400;
            // in a view of 1000, 2 gives 500 (difference 100), 3 gives 333 (difference 67) and
            // 4 gives 250 (difference 150), so the result is 3.
            for (int offset = 1 - requestedSpanCount;
                    offset < 9;
                    ++offset) {
                int candidate = (requestedSpanCount +
                        offset);
                widthForSpanCount = (width /
                        candidate);
                int difference = Math.abs(widthForSpanCount -
                        targetWidth);

                if (difference < previousDifference) {
                    spanCount = candidate;
                    previousDifference = difference;
                } else if (difference > previousDifference) {
                    // As soon as it starts getting worse, we are done
                    break;
                }
            }

            requestedSpanCount = spanCount;
        }

        return requestedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);

        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
            RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view,
                recycler);
        // After detach, calculateSpanCount returns its argument unchanged.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener only exists from API 16.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Refresh span count after resized
            int spanCount = calculateSpanCount(ColumnGridLayoutManager.this.spanCount);
            GridLayoutManager gridLayoutManager = ((GridLayoutManager) recyclerView.getLayoutManager());
            // Goes through the overridden setSpanCount, so the stored field is updated too.
            gridLayoutManager.setSpanCount(spanCount);
        }
    }
}
