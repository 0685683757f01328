/*
 * Dialog that prompts the user to open account settings, shown only through showOnFolow, which
 * also performs a follow. showOnFolow reads the global main account: an inactive account gets the
 * prompt, while an active one posts a friendship-create request with the current user's id and
 * access token and hands the result to the caller's listener. Both constructors inflate the layout
 * and route its two buttons to onClick.
 */
package com.draviria.android.whiteandroid.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.activity.AccountSettingActivity;
import com.draviria.android.whiteandroid.utils.HttpUtil;
import com.squareup.okhttp.Request;

import java.io.IOException;

import org.json.JSONObject;

public class BindHintDialog extends Dialog implements
        View.OnClickListener{

    /**
     * Kept so onClick can start the settings screen from the owning activity.
     */
    private Activity mActivity;
    ImageView iv_cancel;
    TextView tv_go;

    public BindHintDialog(Activity activity) {
        super(activity);
        init(activity, 0);
    }

    public BindHintDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
        init(activity, 0);
    }


    private void init(Activity activity, int themeResId) {
        mActivity = activity;
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_bind, null);
        iv_cancel = (ImageView)v.findViewById(R.id.iv_cancel);
        tv_go = (TextView)v.findViewById(R.id.tv_go);
        iv_cancel.setOnClickListener(this);
        tv_go.setOnClickListener(this);

        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(v);
    }

        @Override
    public void onClick(View v) {
        // Either button closes the dialog; only tv_go also opens account settings.
        dismiss();
        switch (v.getId()){
            case R.id.tv_go:
                Intent intent = new Intent(mActivity, AccountSettingActivity.class);
                mActivity.startActivity(intent);
                break;
        }
    }


    // Plain show() is disabled; use showOnFolow instead.
    @Override
    @Deprecated
    public void show() {

    }

    public void showOnFolow(String toTakeId, final OnFollowListener listener) {
        // With no main account, neither the dialog nor the request happens, and the listener is
        // never called.
        if(WhiteApplication.mMainAccount != null) {
            if (!WhiteApplication.mMainAccount.active) {
                // Calls super.show because this class's own show does nothing.
                super.show();
            } else {
                HttpUtil.Parameters parameters = new HttpUtil.Parameters();

                // mUserInfo and its auth must be non-null whenever the account is active, or this
                // throws NullPointerException.
                parameters.put("take_id", WhiteApplication.mUserInfo.take_id);
                parameters.put("to_take_id", toTakeId);
                parameters.put("access_token", WhiteApplication.mUserInfo.auth.access_token);
                HttpUtil http = new HttpUtil(mActivity);
                http.post("https://app.example/api/friendships/create", parameters, new HttpUtil.HttpCallback() {
                    @Override
                    public void onSuccess(HttpUtil.ResponseMsg responseMsg, JSONObject jsonObject) {
                        // The listener is optional; when it is null the response is dropped.
                        if(listener != null) {
                            listener.onSuccess(responseMsg, jsonObject);
                        }
                    }

                    @Override
                    public void onFailure(Request request, IOException e) {
                        if(listener != null) {
                            listener.onFailure(request, e);
                        }
                    }
                });

            }
        }
    }

    /**
     * Mirrors HttpUtil.HttpCallback so the caller receives the raw follow response or the failure.
     */
    public interface OnFollowListener {
        void onFailure(Request request, IOException e);
        void onSuccess(HttpUtil.ResponseMsg response, JSONObject jsObj);
    }

}
