/*
 * Runs a three-page intro pager whose text images and top margins depend on the device's country.
 * The pager ends by opening LoginActivity when the user keeps swiping past the last page. onCreate
 * computes one background height from the screen width. init builds three pages that share that
 * height and calls initGuideText for each page index. The page-scroll listener counts consecutive
 * scroll callbacks on the last page to decide when to leave. The back key is swallowed, so the
 * login screen is the only exit.
 */
package com.draviria.android.whiteandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.adapter.GuideAdapter;
import com.draviria.android.whiteandroid.utils.ScreenUtil;

import java.util.ArrayList;
import java.util.Locale;

import me.relex.circleindicator.CircleIndicator;

public class GuideActivity extends BaseActivity {
    public static final String TAG = GuideActivity.class.getSimpleName();
    ViewPager viewPager;
    /**
     * Holds the inflated guide pages in order. Index 0 to 2 matches the position passed to
     * initGuideText.
     */
    ArrayList<View> mViews = new ArrayList<View>(4);
    GuideAdapter mAdapter;

    /**
     * Consecutive scroll callbacks seen while on the last page. Any callback for another page
     * resets it to 0.
     */
    private int mCount;

    private int mImageViewHeight;

    /**
     * Each text-image array is indexed by page position, so each needs exactly three entries, one
     * per guide page.
     */
    private int[] mZHResIds = {
            R.drawable.pic_guide_text1_zh,
            R.drawable.pic_guide_text2_zh,
            R.drawable.pic_guide_text3_zh
    };
    private int[] mJPResIds = {
            R.drawable.pic_guide_text1_jp,
            R.drawable.pic_guide_text2_jp,
            R.drawable.pic_guide_text3_jp
    };

    private int[] mENResIds = {
            R.drawable.pic_guide_text1_en,
            R.drawable.pic_guide_text2_en,
            R.drawable.pic_guide_text3_en
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        // 16:9 background height for the screen width
        mImageViewHeight = (int) (1.7777778F * ScreenUtil.getWidth(this));
        init();
    }

    private void init() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        LayoutInflater inflater = LayoutInflater.from(this);

        View view1 = inflater.inflate(R.layout.view_guide1, null);
        initGuideText(view1, 0);
        ImageView iv_bg1 = (ImageView) view1.findViewById(R.id.iv_bg);
        // The inflated view has no parent yet, so changing its layout params in place takes effect
        // at its first layout.
        iv_bg1.getLayoutParams().height = mImageViewHeight;
        mViews.add(view1);

        View view2 = inflater.inflate(R.layout.view_guide2, null);
        initGuideText(view2, 1);
        ImageView iv_bg2 = (ImageView) view2.findViewById(R.id.iv_bg);
        iv_bg2.getLayoutParams().height = mImageViewHeight;
        mViews.add(view2);

        View view3 = inflater.inflate(R.layout.view_guide3, null);
        initGuideText(view3, 2);
        ImageView iv_bg3 = (ImageView) view3.findViewById(R.id.iv_bg);
        iv_bg3.getLayoutParams().height = mImageViewHeight;
        mViews.add(view3);

        mAdapter = new GuideAdapter(mViews);
        viewPager.setAdapter(mAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // scrolling on past the last page opens the login screen
                if (2 == position) {
                    // Only the second callback in a row on page 2 opens the login screen. The
                    // equality test fires once per run, because later callbacks raise mCount past
                    // 2.
                    mCount++;
                    if (2 == mCount) {
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    mCount = 0;
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.circle_indicator);
        indicator.setViewPager(viewPager);

    }

    /**
     * Picks the text image for this page by country. CN uses the zh set and JP uses the jp set,
     * and both share the same zh top-margin dimension. Every other country gets the English set
     * with a separate margin for each page. position must be 0 to 2 or the array lookup throws.
     */
    private void initGuideText(View view, int position) {
        ImageView iv = (ImageView) view.findViewById(R.id.iv_text);

        String country = Locale.getDefault().getCountry();
        // Compares the country code only, so any device region other than CN or JP falls through
        // to the English branch, whatever its language.
        if (country.equals(Locale.CHINA.getCountry())) {
            iv.setImageResource(mZHResIds[position]);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv.getLayoutParams();
            params.topMargin = getResources().getDimensionPixelSize(R.dimen.guide_marigin_top_zh);
        } else if (country.equals(Locale.JAPAN.getCountry())) {
            iv.setImageResource(mJPResIds[position]);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv.getLayoutParams();
            params.topMargin = getResources().getDimensionPixelSize(R.dimen.guide_marigin_top_zh);
        } else {
            iv.setImageResource(mENResIds[position]);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv.getLayoutParams();
            switch (position) {
                case 0:
                    params.topMargin = getResources().getDimensionPixelSize(R.dimen.guide_marigin_top_en1);
                    break;

                case 1:
                    params.topMargin = getResources().getDimensionPixelSize(R.dimen.guide_marigin_top_en2);
                    break;

                case 2:
                    params.topMargin = getResources().getDimensionPixelSize(R.dimen.guide_marigin_top_en3);
                    break;

                default:
                    break;
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the guide cannot be dismissed with back. All
        // other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
