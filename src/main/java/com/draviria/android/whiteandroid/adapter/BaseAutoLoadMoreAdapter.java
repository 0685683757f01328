package com.draviria.android.whiteandroid.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jingchen.pulltorefresh.WrapRecyclerView;
import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.activity.BaseActivity;

import java.util.ArrayList;

/**
 * A list of mData for a WrapRecyclerView, with a load-more footer it adds below the rows. The
 * recycler's header views come first, so with a header the header is position 0, the rows are 1
 * to n and the footer n + 1. Positions handed to subclasses and listeners are indexes in mData.
 * <p/>
 * When the footer comes into view at the end of a list taller than the recycler, onLoadmore asks
 * for more, once until the screen answers with notifyDataChanged, onNoMore or onFailed. A footer
 * showing below a list that fits in the recycler asks nothing, so an empty or short list never
 * loads more.
 */
public abstract class BaseAutoLoadMoreAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_NO_MORE = 2;
    private static final int STATE_FAILED = 3;

    protected BaseActivity mActivity;
    protected WrapRecyclerView mRecyclerView;
    protected ArrayList<T> mData;

    private OnItemClickListener mOnItemClickListener;
    private OnLoadmoreListener mOnLoadmoreListener;

    View ll_load_more_footer;
    ProgressBar pb_load_more;
    TextView tv_load_more;
    private int mState = STATE_IDLE;
    /**
     * mData's size when onLoadmore was last called. A no-more answer stops asking only while the
     * list still has that size.
     */
    private int mLoadCount = -1;
    /**
     * Heights of the rows bound so far, by position in mData: when their sum reaches the
     * recycler's height, the list is taller than the recycler.
     */
    private final SparseIntArray mItemHeights = new SparseIntArray();

    public BaseAutoLoadMoreAdapter(BaseActivity activity, WrapRecyclerView recyclerView, ArrayList<T> data) {
        mActivity = activity;
        mRecyclerView = recyclerView;
        mData = data;

        // Inflated against a plain parent for its layout params: the recycler may get its layout
        // manager only after this (DraftsActivity), and a recycler without one refuses to make them.
        ll_load_more_footer = LayoutInflater.from(activity).inflate(R.layout.layout_load_more_footer, new FrameLayout(activity), false);
        pb_load_more = (ProgressBar) ll_load_more_footer.findViewById(R.id.pb_load_more);
        tv_load_more = (TextView) ll_load_more_footer.findViewById(R.id.tv_load_more);
        ll_load_more_footer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Checked after the recycler's layout, when the rows above have been measured.
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        onFooterShown();
                    }
                });
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        // A failed load is tried again with a tap on the footer.
        ll_load_more_footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (STATE_FAILED == mState && null != mOnLoadmoreListener) loadmore();
            }
        });
        setState(STATE_IDLE);
        recyclerView.addFooterView(ll_load_more_footer);
    }

    public abstract BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType);

    /**
     * position is the row's index in mData.
     */
    public abstract void onBindBaseViewHolder(BaseViewHolder holder, int position);

    /**
     * The height of the row holder shows, just bound: by default its layout height when fixed,
     * else the height its view measures at the recycler's width.
     */
    public int getItemHeight(RecyclerView.ViewHolder holder) {
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if (null != params && params.height >= 0) return params.height;
        holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(mRecyclerView.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return holder.itemView.getMeasuredHeight();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateBaseViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (null != mOnItemClickListener) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(v, position);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mOnItemClickListener.onItemLongClick(v, position);
                    return true;
                }
            });
        }
        onBindBaseViewHolder((BaseViewHolder) holder, position);
        mItemHeights.put(position, getItemHeight(holder));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * The rows have changed (more came, or the list was refilled): the footer goes blank and asks
     * again when it next comes into view.
     */
    public void notifyDataChanged() {
        setState(STATE_IDLE);
        notifyDataSetChanged();
    }

    /**
     * The load ended with nothing more: the footer says so and asks no more while the list keeps
     * the size it had when the load started.
     */
    public void onNoMore() {
        setState(STATE_NO_MORE);
    }

    /**
     * The load failed: the footer says so and tries again when tapped or when it next comes into
     * view.
     */
    public void onFailed() {
        setState(STATE_FAILED);
    }

    /**
     * Forgets the measured row heights, for a list that starts anew.
     */
    public void resetItemHeight() {
        mItemHeights.clear();
    }

    /**
     * Forgets the heights measured for the rows from position on; they are measured again when
     * bound. With position mData.size(), what was measured beyond the list's end goes.
     */
    public void resetPosition(int position) {
        for (int i = mItemHeights.size() - 1; i >= 0 && mItemHeights.keyAt(i) >= position; i--) {
            mItemHeights.removeAt(i);
        }
    }

    public void setFooterBackground(int color) {
        ll_load_more_footer.setBackgroundColor(color);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnLoadmoreListener(OnLoadmoreListener listener) {
        mOnLoadmoreListener = listener;
    }

    private void onFooterShown() {
        if (null == mOnLoadmoreListener || STATE_LOADING == mState || mData.isEmpty()) return;
        // Gone again before the check ran.
        if (!ll_load_more_footer.isAttachedToWindow()) return;
        int height = 0;
        for (int i = 0; i < mItemHeights.size(); i++) height += mItemHeights.valueAt(i);
        if (height < mRecyclerView.getHeight()) return;
        if (STATE_NO_MORE == mState && mData.size() == mLoadCount) return;
        loadmore();
    }

    private void loadmore() {
        mLoadCount = mData.size();
        setState(STATE_LOADING);
        mOnLoadmoreListener.onLoadmore();
    }

    private void setState(int state) {
        mState = state;
        pb_load_more.setVisibility(STATE_LOADING == state ? View.VISIBLE : View.GONE);
        switch (state) {
            case STATE_LOADING:
                tv_load_more.setText(R.string.load_more_loading);
                break;
            case STATE_NO_MORE:
                tv_load_more.setText(R.string.load_more_no_more);
                break;
            case STATE_FAILED:
                tv_load_more.setText(R.string.load_more_failed);
                break;
            default:
                break;
        }
        tv_load_more.setVisibility(STATE_IDLE == state ? View.GONE : View.VISIBLE);
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public interface OnLoadmoreListener {
        void onLoadmore();
    }
}
