package com.draviria.android.whiteandroid.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.config.Constants;
import com.draviria.android.whiteandroid.utils.CacheUtil;
import com.draviria.android.whiteandroid.utils.HttpUtil;
import com.squareup.okhttp.Request;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Signs in with a take_id and token. The fields are those of the login cache, with device,
 * device_token and language filled by the app, and go through LaunchActivity's login request, so
 * a good login saves the cache and opens MainActivity. An empty field or a rejected login shows a
 * message and the screen stays.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    EditText et_take_id;
    EditText et_token;
    Button btn_login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
    }

    private void initView() {
        et_take_id = (EditText) findViewById(R.id.et_take_id);
        et_token = (EditText) findViewById(R.id.et_token);
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                login();
                break;
            default:
                break;
        }
    }

    private void login() {
        String takeId = et_take_id.getText().toString().trim();
        String token = et_token.getText().toString().trim();
        if (TextUtils.isEmpty(takeId) || TextUtils.isEmpty(token)) {
            showToast(getString(R.string.login_empty));
            return;
        }

        HttpUtil.Parameters parameters = new HttpUtil.Parameters();
        parameters.put(CacheUtil.TAKE_ID, takeId);
        parameters.put(CacheUtil.ACCESS_TOKEN, token);
        parameters.put(CacheUtil.DEVICE, "Android");
        parameters.put(CacheUtil.DEVICE_TOKEN, mApplication.mInstallationId);
        parameters.put(CacheUtil.LANGUAGE, Constants.LANGGUAGE);

        LaunchActivity.login(this, parameters, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
                if (1 != response.code) {
                    showToast(response.message);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                // HttpUtil has already shown the network error.
            }
        });
    }
}
