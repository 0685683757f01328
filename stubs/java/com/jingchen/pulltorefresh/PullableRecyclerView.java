/*
 * Stand-in for the pull-to-refresh library's PullableRecyclerView (com.jingchen.pulltorefresh):
 * the RecyclerView a PullToRefreshLayout pulls. The layout asks any view whether it can scroll,
 * so this adds only the position lookup the app calls.
 */
package com.jingchen.pulltorefresh;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class PullableRecyclerView extends RecyclerView {
    public PullableRecyclerView(Context context) {
        super(context);
    }

    public PullableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The adapter position of the last row in view (header rows count from 0), or NO_POSITION
     * when no row is shown.
     */
    public int getLastVisiblePosition() {
        LayoutManager lm = getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) lm).findLastVisibleItemPosition();
        }
        return 0 == getChildCount() ? NO_POSITION : getChildAdapterPosition(getChildAt(getChildCount() - 1));
    }
}
