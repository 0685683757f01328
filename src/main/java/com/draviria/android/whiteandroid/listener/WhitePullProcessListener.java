package com.draviria.android.whiteandroid.listener;

import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.draviria.android.whiteandroid.widget.RefreshAnimation;

/**
 * Turns the square of a RefreshAnimation while a PullToRefreshLayout process of the given way
 * runs (1 PullToRefreshLayout.REFRESH, 2 LOADMORE): the refresh view for a refresh, the load-more
 * view for a load-more. The square stops after its current step when the process finishes.
 */
public class WhitePullProcessListener implements PullToRefreshLayout.OnRefreshProcessListener {
    private int mWay;
    private RefreshAnimation mRefreshView;
    private RefreshAnimation mLoadmoreView;

    public WhitePullProcessListener(int way, RefreshAnimation refreshView, RefreshAnimation loadmoreView) {
        mWay = way;
        mRefreshView = refreshView;
        mLoadmoreView = loadmoreView;
    }

    @Override
    public void onStart(int which) {
        if (mWay == which) getView(which).startSquareAnimation();
    }

    @Override
    public void onFinish(int which) {
        if (mWay == which) getView(which).stopSquareAnimation();
    }

    private RefreshAnimation getView(int which) {
        return PullToRefreshLayout.REFRESH == which ? mRefreshView : mLoadmoreView;
    }
}
