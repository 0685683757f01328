/*
 * Stand-in for the pull-to-refresh library's WrapRecyclerView (com.jingchen.pulltorefresh): a
 * RecyclerView that shows its header views before the adapter's rows and its footer views after
 * them. With one header, the header is position 0 and the adapter's row i is position i + 1; the
 * adapter itself sees only its own positions.
 */
package com.jingchen.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class WrapRecyclerView extends PullableRecyclerView {
    /** View types of the header and footer rows, far below any the app's adapters use. */
    private static final int TYPE_HEADER = Integer.MIN_VALUE;
    private static final int TYPE_FOOTER = Integer.MIN_VALUE / 2;

    private final ArrayList<View> mHeaderViews = new ArrayList<View>();
    private final ArrayList<View> mFooterViews = new ArrayList<View>();
    private WrapAdapter mWrapAdapter;

    public WrapRecyclerView(Context context) {
        super(context);
    }

    public WrapRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View v) {
        mHeaderViews.add(v);
        if (null != mWrapAdapter) mWrapAdapter.notifyDataSetChanged();
    }

    public void addFooterView(View v) {
        mFooterViews.add(v);
        if (null != mWrapAdapter) mWrapAdapter.notifyDataSetChanged();
    }

    /**
     * Shows adapter's rows between the header and footer views. Setting an adapter again (the
     * same or another) wraps it anew, which makes every row bind again.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        if (null != mWrapAdapter) mWrapAdapter.release();
        mWrapAdapter = null == adapter ? null : new WrapAdapter(adapter);
        super.setAdapter(mWrapAdapter);
    }

    private class WrapAdapter extends Adapter<ViewHolder> {
        private final Adapter mInner;
        // Any change of the wrapped adapter is passed on as a change of the whole list.
        private final AdapterDataObserver mObserver = new AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        };

        WrapAdapter(Adapter inner) {
            mInner = inner;
            mInner.registerAdapterDataObserver(mObserver);
        }

        void release() {
            mInner.unregisterAdapterDataObserver(mObserver);
        }

        @Override
        public int getItemCount() {
            return mHeaderViews.size() + mInner.getItemCount() + mFooterViews.size();
        }

        @Override
        public int getItemViewType(int position) {
            int headers = mHeaderViews.size();
            int rows = mInner.getItemCount();
            if (position < headers) return TYPE_HEADER + position;
            if (position < headers + rows) return mInner.getItemViewType(position - headers);
            return TYPE_FOOTER + position - headers - rows;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            if (viewType >= TYPE_HEADER && viewType < TYPE_HEADER + mHeaderViews.size()) {
                v = mHeaderViews.get(viewType - TYPE_HEADER);
            } else if (viewType >= TYPE_FOOTER && viewType < TYPE_FOOTER + mFooterViews.size()) {
                v = mFooterViews.get(viewType - TYPE_FOOTER);
            } else {
                return mInner.onCreateViewHolder(parent, viewType);
            }
            // A header or footer view is one view: it leaves a list it was left in. Inflated
            // without a parent, it spans the list's width.
            if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
            if (null == v.getLayoutParams()) {
                v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            return new ViewHolder(v) {
            };
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            int row = position - mHeaderViews.size();
            if (row >= 0 && row < mInner.getItemCount()) mInner.onBindViewHolder(holder, row);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
            int row = position - mHeaderViews.size();
            if (row >= 0 && row < mInner.getItemCount()) mInner.onBindViewHolder(holder, row, payloads);
        }
    }
}
