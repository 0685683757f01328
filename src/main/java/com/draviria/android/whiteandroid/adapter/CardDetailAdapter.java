/*
 * Pages a list of HTML strings in a ViewPager, one WebView per string. Every page is inflated and
 * loaded up front in the constructor. instantiateItem and destroyItem only attach and detach those
 * prebuilt views, so a page keeps its loaded content while off screen. getCurrentWebView reaches
 * the WebView of a page by index.
 */
package com.draviria.android.whiteandroid.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.utils.LogUtil;
import com.draviria.android.whiteandroid.utils.ScreenUtil;

import java.util.ArrayList;

public class CardDetailAdapter extends PagerAdapter {
    private static final String TAG = CardDetailAdapter.class.getSimpleName();
    private ArrayList<View> mData;
    private Context mContext;

    public CardDetailAdapter(Context context, ArrayList<String> datas) {
        mContext = context;
        this.mData = new ArrayList<>(datas.size());
        for (String data : datas) {
            // With a null parent the root's own layout params are dropped, but the WebView keeps
            // the params of its parent in the layout, which setWebView relies on.
            View v = LayoutInflater.from(mContext).inflate(R.layout.view_card_detail, null);
            WebView webview = (WebView) v.findViewById(R.id.webView);
            webview.setBackgroundResource(R.color.white);
            setWebView(webview, data);
            mData.add(v);
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(mData.get(position));
        return mData.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(mData.get(position));
    }

    public WebView getCurrentWebView(int i) {
        View v = mData.get(i);
        return (WebView) v.findViewById(R.id.webView);
    }

    public void setWebView(WebView webview, String data) {
        // The cast requires the WebView to sit directly inside a RelativeLayout in
        // view_card_detail.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webview.getLayoutParams();
        // Keeps a 320:453 width to height ratio, e.g. a 720 px wide screen gives 720 / 320 * 453 =
        // 1019.25, truncated to 1019.
        params.height = (int) (ScreenUtil.getWidth(mContext) / 320f * 453);
        LogUtil.i(TAG, params.width + "");
        LogUtil.i(TAG, params.height + "");
        // 设置默认缓存模式
        webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // 设置DOM storage API是否使用
        webview.getSettings().setDomStorageEnabled(true);
        // 开启数据库存储API
        webview.getSettings().setDatabaseEnabled(true);
        // The asset base URL lets the HTML load files from assets by relative paths.
        webview.loadDataWithBaseURL("file:///android_asset/", data, "text/html;charset=UTF-8", null, null);
    }
}
