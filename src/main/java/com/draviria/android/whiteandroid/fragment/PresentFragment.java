/*
 * Fetches the user's presents once when the view is created, fills mPresents and shows them in a
 * vertical pager with a rotated circle indicator. mIsSuccessful is set by MessageEvent codes from
 * EventBus. It decides whether the progress bar hides and whether the pager is rebuilt when the
 * fragment resumes or is shown again. EventBus registration lasts from onCreateView to onDestroy.
 */
package com.draviria.android.whiteandroid.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.activity.MainActivity;
import com.draviria.android.whiteandroid.adapter.PresentAdapter;
import com.draviria.android.whiteandroid.bean.MessageEvent;
import com.draviria.android.whiteandroid.bean.Present;
import com.draviria.android.whiteandroid.utils.HttpUtil;
import com.draviria.android.whiteandroid.utils.ScreenUtil;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import me.kaelaela.verticalviewpager.VerticalViewPager;
import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PresentFragment extends BaseFragment<MainActivity> implements
        View.OnClickListener {

    public static final String TAG = PresentFragment.class.getSimpleName();

    ImageView iv_left_btn;
    TextView tv_title;

    CircleProgressBar progressBar;

    VerticalViewPager viewpager;
    PresentAdapter mAdapter;
    CircleIndicator indicator;

    /**
     * Shared with every PresentAdapter built in loadData; this class appends to it and never
     * clears it.
     */
    ArrayList<Present> mPresents = new ArrayList<>();
    Type mType = new TypeToken<ArrayList<Present>>() {
    }.getType();

    /**
     * Starts true so that resuming or showing the fragment does not build the pager before any
     * MessageEvent arrives.
     */
    private boolean mIsSuccessful = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_present, container, false);

        EventBus.getDefault().register(this);

        initView(v);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(mActivity);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(mActivity);

        // Only the adapter is rebuilt over the presents already held; no new request is sent.
        if (!mIsSuccessful) {
            loadData();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Same rebuild when the fragment becomes visible again after being hidden.
        if (!hidden && !mIsSuccessful) {
            loadData();
        }
    }

    private void initView(View v) {
        iv_left_btn = (ImageView) v.findViewById(R.id.iv_left_btn);
        tv_title = (TextView) v.findViewById(R.id.tv_title);

        progressBar = (CircleProgressBar) v.findViewById(R.id.progressBar);

        viewpager = (VerticalViewPager) v.findViewById(R.id.viewpager);
        indicator = (CircleIndicator) v.findViewById(R.id.indicator);

        tv_title.setText(R.string.presents);

        iv_left_btn.setOnClickListener(this);

        getPresents();
    }

    private void loadData() {
        // Each call makes a new adapter over the same mPresents list.
        mAdapter = new PresentAdapter(this.mActivity, mPresents);
        viewpager.setAdapter(mAdapter);

        // rotate the indicator to run vertically along the pager
        indicator.setRotation(90F);
        // After the 90 degree turn the indicator is moved left by 3/7 of the screen width; for a
        // 1080 pixel width, -1080 * 3 / 7 in integer arithmetic gives -462.
        indicator.setTranslationX(-ScreenUtil.getWidth(mActivity) * 3 / 7);
        // The pager already has its adapter when it is linked to the indicator.
        indicator.setViewPager(viewpager);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.iv_left_btn:
                this.mActivity.openMenu();
                break;
            default:
                break;
        }
    }

    private void getPresents() {
        String url = "https://app.example/api/presents?"
                + "take_id=" + WhiteApplication.mUserInfo.take_id
                + "&access_token=" + WhiteApplication.mUserInfo.auth.access_token
                + "&version=" + WhiteApplication.mVersion;

        HttpUtil http = new HttpUtil(mActivity);
        http.get(url, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
                if (1 == response.code) {
                    JSONArray presentsJson = obj.optJSONObject("data").optJSONArray("presents");

                    ArrayList<Present> presents = new Gson()
                            .fromJson(presentsJson.toString(), mType);

                    // The pager is built only after a code-1 response has been appended.
                    mPresents.addAll(presents);

                    loadData();
                } else {
                    showToast(response.message);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
            }
        });
    }

    public void onEvent(MessageEvent event) {
        // Any code other than 1 marks the state as unsuccessful; the progress bar is only ever
        // hidden here, never shown again.
        this.mIsSuccessful = 1 == event.code;

        if (this.mIsSuccessful) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
