/*
 * Builds MainActivity's settings page and routes clicks by view id to the menu, the account and
 * draft screens, and sign-out. The public-card switch shows the stored value for the signed-in
 * user's take_id and writes each change back at once. Both of those steps read
 * WhiteApplication.mUserInfo, so it must hold the signed-in user whenever the view is built or the
 * switch is toggled.
 */
package com.draviria.android.whiteandroid.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.activity.AccountSettingActivity;
import com.draviria.android.whiteandroid.activity.DraftsActivity;
import com.draviria.android.whiteandroid.activity.LoginActivity;
import com.draviria.android.whiteandroid.activity.MainActivity;
import com.draviria.android.whiteandroid.utils.CacheUtil;
import com.draviria.android.whiteandroid.utils.SharedPreferencesUtil;

/**
 * MainActivity's setting page: account settings, drafts, the public-card switch that sending a
 * card reads (per take_id), and signing out.
 */
public class SettingFragment extends BaseFragment<MainActivity> implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    ImageView iv_left_btn;
    TextView tv_title;
    TextView tv_account;
    TextView tv_drafts;
    /**
     * Its value is stored per user, keyed by take_id.
     */
    SwitchCompat sc_public_card;
    Button btn_logout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setting, container, false);
        initView(v);
        return v;
    }

    private void initView(View v) {
        iv_left_btn = (ImageView) v.findViewById(R.id.iv_left_btn);
        tv_title = (TextView) v.findViewById(R.id.tv_title);
        tv_account = (TextView) v.findViewById(R.id.tv_account);
        tv_drafts = (TextView) v.findViewById(R.id.tv_drafts);
        sc_public_card = (SwitchCompat) v.findViewById(R.id.sc_public_card);
        btn_logout = (Button) v.findViewById(R.id.btn_logout);

        tv_title.setText(R.string.setting_title);

        // Set before the listener is attached, so showing the stored value writes nothing.
        sc_public_card.setChecked(SharedPreferencesUtil.getPublicCardSetting(mActivity,
                WhiteApplication.mUserInfo.take_id));

        iv_left_btn.setOnClickListener(this);
        tv_account.setOnClickListener(this);
        tv_drafts.setOnClickListener(this);
        sc_public_card.setOnCheckedChangeListener(this);
        btn_logout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left_btn:
                // The left button opens MainActivity's menu instead of going back.
                mActivity.openMenu();
                break;
            case R.id.tv_account:
                startActivity(new Intent(mActivity, AccountSettingActivity.class));
                break;
            case R.id.tv_drafts:
                startActivity(new Intent(mActivity, DraftsActivity.class));
                break;
            case R.id.btn_logout:
                logout();
                break;
            // Clicks on any other view do nothing.
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // This runs on every toggle after the listener is set, and writes under the current user's
        // take_id, so each account keeps its own setting.
        SharedPreferencesUtil.setPublicCard(mActivity, WhiteApplication.mUserInfo.take_id, isChecked);
    }

    /**
     * Clears the login cache, so the next start asks for a login, and leaves for LoginActivity.
     */
    private void logout() {
        CacheUtil.clearLoginCache(mActivity);
        startActivity(new Intent(mActivity, LoginActivity.class));
        // MainActivity is finished so that back from the login screen cannot return to the
        // signed-in pages.
        mActivity.finish();
    }
}
