package com.caldedex.bugisoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that sets the number of columns to provide a best fit for the provided width
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * Weak, so the manager does not keep the view alive, and cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        // Set past the override, so that spanCount keeps the base that each attach starts from.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final int computeSpanCount(int baseSpanCount) {
        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return baseSpanCount;
        }
        // Width is 0 before the first layout, so the count is recomputed from a one-shot layout
        // listener.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return baseSpanCount;
        }
        final Context context = recyclerView.getContext();
        final boolean largeScreen = DisplayUtils.isLargeScreen(context);

        final int newSpanCount;
        if (!largeScreen) {
            newSpanCount = baseSpanCount;
        } else {
            final int parentWidth = recyclerView.getWidth();
            // baseSpanCount must be above 0. Example: screen 1200 px, base 2 gives a 600 px
            // target; in an 1800 px parent, count 2 gives 900 (off by 300), count 3 gives 600 (off
            // by 0), count 4 gives 450 (off by 150), so the loop stops and 3 is kept.
            final int columnWidth = DisplayUtils.getScreenWidth(context) / baseSpanCount;
            // Try up to 9 larger counts and keep the one whose column width is closest to the target
            int prevDiff = Integer.MAX_VALUE;
            int newCount = baseSpanCount;
            for (int i = 0; i < 9; i++) {
                int count = baseSpanCount + i;
                int childWidth = parentWidth / count;
                int diff = Math.abs(childWidth - columnWidth);
                // On a tie the smaller count is kept, and the search goes on.
                if (diff < prevDiff) {
                    prevDiff = diff;
                    newCount = count;
                } else if (diff > prevDiff) {
                    break;
                }
            }
            newSpanCount = newCount;
        }

        return newSpanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recycler) {
            this.recyclerView = recycler;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener is removed first so it runs only once; below API 16 only the older
            // method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The base count is used, and only counts at or above it are tried, so this path never
            // lowers the span count below the base, and the result does not replace the base.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
