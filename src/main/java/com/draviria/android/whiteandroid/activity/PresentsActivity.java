/*
 * Shows the presents in a pager. onCreate builds the title bar and then calls getPresents, which
 * asks the server once for the list, sending the user's take_id, access token and the app version
 * from WhiteApplication. On a response with code 1, Gson parses the presents under data.presents
 * into mPresents, and a PresentAdapter over that list is set on the pager. Any other code shows
 * the server's message as a toast.
 */
package com.draviria.android.whiteandroid.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.adapter.PresentAdapter;
import com.draviria.android.whiteandroid.bean.Present;
import com.draviria.android.whiteandroid.utils.HttpUtil;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The presents, fetched with PresentFragment's presents request and paged with PresentAdapter.
 */
public class PresentsActivity extends BaseActivity implements View.OnClickListener {

    ImageView iv_left_btn;
    TextView tv_title;
    ViewPager viewpager;

    PresentAdapter mAdapter;
    ArrayList<Present> mPresents = new ArrayList<>();
    /**
     * Gson needs the full generic type, a list of Present, to build Present objects rather than
     * maps; the anonymous TypeToken subclass keeps that type at run time.
     */
    Type mType = new TypeToken<ArrayList<Present>>() {
    }.getType();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presents);
        initView();
        // initView must run first, because the callback of getPresents sets the adapter on
        // viewpager, which initView looks up.
        getPresents();
    }

    private void initView() {
        iv_left_btn = (ImageView) findViewById(R.id.iv_left_btn);
        tv_title = (TextView) findViewById(R.id.tv_title);
        viewpager = (ViewPager) findViewById(R.id.viewpager);

        tv_title.setText(R.string.presents);
        iv_left_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left_btn:
                back(v);
                break;
            default:
                break;
        }
    }

    private void getPresents() {
        // Reads WhiteApplication.mUserInfo and its auth, so both must be set before this screen
        // opens. The values are appended to the query as they are.
        String url = "https://app.example/api/presents?"
                + "take_id=" + WhiteApplication.mUserInfo.take_id
                + "&access_token=" + WhiteApplication.mUserInfo.auth.access_token
                + "&version=" + WhiteApplication.mVersion;

        HttpUtil http = new HttpUtil(this);
        http.get(url, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
                if (1 == response.code) {
                    // In a code-1 response the list sits under data.presents.
                    JSONArray presentsJson = obj.optJSONObject("data").optJSONArray("presents");
                    ArrayList<Present> presents = new Gson().fromJson(presentsJson.toString(), mType);
                    // Added into the field's list, which is the list handed to the adapter below.
                    mPresents.addAll(presents);

                    // PresentAdapter inflates its pages from the list it is given, so it is made
                    // once the presents are here.
                    mAdapter = new PresentAdapter(PresentsActivity.this, mPresents);
                    viewpager.setAdapter(mAdapter);
                } else {
                    // On any code other than 1 the pager gets no adapter, so it stays empty and
                    // only the server's message is shown.
                    showToast(response.message);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
            }
        });
    }
}
