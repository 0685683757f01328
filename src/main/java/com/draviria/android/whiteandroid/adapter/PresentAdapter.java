/*
 * Builds one page view per present in the constructor and gives those same views to a ViewPager,
 * adding and removing them by index. Each page shows a background image, a title, a description
 * and a price line, and has a button that opens PresentsActivity. Only the first page loads HTML
 * into its web view. A chrome client counts the loads that reach 100%; on the second one it waits
 * two seconds, draws the web view into the card image and posts a MessageEvent on EventBus. That
 * event carries code 1 if a bitmap was obtained and 0 otherwise.
 */
package com.draviria.android.whiteandroid.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.activity.PresentsActivity;
import com.draviria.android.whiteandroid.bean.MessageEvent;
import com.draviria.android.whiteandroid.bean.Present;
import com.draviria.android.whiteandroid.factory.DisplayImageOptionsFactory;
import com.draviria.android.whiteandroid.utils.LBitmapUtil;
import com.draviria.android.whiteandroid.widget.CastEventWebView;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class PresentAdapter extends PagerAdapter {
    private static final String TAG = PresentAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * The caller's list, kept without copying; getCount reads its size, while the pages in mViews
     * are built only once.
     */
    private ArrayList<Present> mData;
    /**
     * One prebuilt page per present, at the same index as in mData; instantiateItem and
     * destroyItem index it directly by pager position.
     */
    private ArrayList<View> mViews = new ArrayList<>();

    public PresentAdapter(Context context, ArrayList<Present> data) {
        mContext = context;
        mData = data;
        initView();
    }

    private void initView() {
        for (int i = 0; i < mData.size(); i++) {
            ViewHolder holder = new ViewHolder();
            Present present = mData.get(i);
            // Inflated with no parent; its layout params come later from the MATCH_PARENT sizes
            // given in instantiateItem.
            View v = LayoutInflater.from(mContext).inflate(R.layout.view_present, null);
            holder.iv_bg = (ImageView) v.findViewById(R.id.iv_bg);
            holder.tv_title = (TextView) v.findViewById(R.id.tv_title);
            holder.tv_desc = (TextView) v.findViewById(R.id.tv_desc);
            holder.webView = (CastEventWebView) v.findViewById(R.id.webView);
            holder.iv_card = (ImageView) v.findViewById(R.id.iv_card);
            holder.rl_make = (RelativeLayout) v.findViewById(R.id.rl_make);
            holder.tv_price = (TextView) v.findViewById(R.id.tv_price);

            ImageLoader.getInstance().displayImage(present.background, holder.iv_bg, DisplayImageOptionsFactory.getDisplayImageOptions(0));
            holder.tv_title.setText(present.title);
            holder.tv_desc.setText(present.desc);

            // Only the present at index 0 gets the chrome client and HTML content; the other
            // pages' web views are left empty.
            if (0 == i) {
                holder.webView.setWebChromeClient(new WebChromeClient(holder));
                // pictures[0] is loaded as HTML markup, with a base URL in the app's assets so
                // that relative references in it resolve there.
                holder.webView.loadDataWithBaseURL("file:///android_asset/", present.pictures[0], "text/html;charset=UTF-8", null, null);
            }

            // The presents_price format string gets the price first and the number second.
            String price = String.format(mContext.getResources().getString(R.string.presents_price), present.price, present.number);
            holder.tv_price.setText(price);
            holder.rl_make.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, PresentsActivity.class);
                    mContext.startActivity(intent);
                }
            });
            v.setTag(holder);
            mViews.add(v);
        }
    }

    /**
     * Shares its simple name with the framework class, which is why the superclass is written
     * fully qualified.
     */
    public class WebChromeClient extends android.webkit.WebChromeClient {
        private ViewHolder mHolder;
        /**
         * Counts how often this web view reached full progress; each page with a client has its
         * own count.
         */
        private int mCount;

        public WebChromeClient(ViewHolder holder) {
            mHolder = holder;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (100 == newProgress) {
                mCount++;

                // Only the exact second completion schedules the snapshot; any later completion
                // does nothing.
                if (2 == mCount) {
                    // A Handler built with no arguments posts to the looper of the thread running
                    // this callback, two seconds later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setImage(mHolder.iv_card, mHolder.webView);
                        }
                    }, 2000);
                }
            }

            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * A null bitmap from the view leaves the image unchanged and sends code 0; either way exactly
     * one event is posted.
     */
    private void setImage(ImageView iv, WebView webView) {
        Bitmap bitmap = LBitmapUtil.getBitmapFromView(webView);
        MessageEvent msg = new MessageEvent();

        if (null != bitmap) {
            iv.setImageBitmap(bitmap);
            msg.code = 1;
        } else {
            msg.code = 0;
        }

        EventBus.getDefault().post(msg);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so identity is the match test.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup view, int position, Object object) {
        // The view stays in mViews, so if the pager shows this position again the same view, with
        // its loaded state, is added back.
        view.removeView(mViews.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {
        view.addView(mViews.get(position), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return mViews.get(position);
    }

    class ViewHolder {
        ImageView iv_bg;
        TextView tv_title;
        TextView tv_desc;
        TextView tv_price;
        CastEventWebView webView;
        ImageView iv_card;
        RelativeLayout rl_make;
    }
}
