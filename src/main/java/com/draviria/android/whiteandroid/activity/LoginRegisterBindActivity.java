/*
 * Collects an e-mail and a password and posts them, together with the signed-in user's take_id and
 * access token, to the bind-main endpoint. The bind button leads to bindMain, which checks the
 * fields before sending anything. On code 1 it shows a success message, sets RESULT_OK and closes.
 * Any other code shows the server's message and keeps the screen open.
 */
package com.draviria.android.whiteandroid.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.utils.HttpUtil;
import com.squareup.okhttp.Request;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Binds a main account (e-mail and password) to the signed-in user; AccountSettingActivity opens
 * it with "action" 3 (bind). The server keeps the new main account inactive until its e-mail is
 * confirmed. RESULT_OK on success; an empty field or a refusal shows a message and the screen
 * stays.
 */
public class LoginRegisterBindActivity extends BaseActivity implements View.OnClickListener {

    ImageView iv_left_btn;
    TextView tv_title;
    EditText et_email;
    EditText et_password;
    Button btn_bind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register_bind);
        initView();
    }

    private void initView() {
        iv_left_btn = (ImageView) findViewById(R.id.iv_left_btn);
        tv_title = (TextView) findViewById(R.id.tv_title);
        et_email = (EditText) findViewById(R.id.et_email);
        et_password = (EditText) findViewById(R.id.et_password);
        btn_bind = (Button) findViewById(R.id.btn_bind);

        tv_title.setText(R.string.bind_main_title);
        iv_left_btn.setOnClickListener(this);
        btn_bind.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left_btn:
                back(v);
                break;
            case R.id.btn_bind:
                bindMain();
                break;
            default:
                break;
        }
    }

    private void bindMain() {
        String email = et_email.getText().toString().trim();
        String password = et_password.getText().toString();
        // A password made only of spaces passes this check, because isEmpty is tested on the
        // untrimmed text.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            showToast(getString(R.string.bind_main_empty));
            return;
        }

        HttpUtil.Parameters parameters = new HttpUtil.Parameters();
        // mUserInfo must already be set, since its take_id and token identify whom the main
        // account is bound to.
        parameters.put("take_id", WhiteApplication.mUserInfo.take_id);
        parameters.put("access_token", WhiteApplication.mUserInfo.auth.access_token);
        parameters.put("email", email);
        parameters.put("password", password);
        HttpUtil http = new HttpUtil(this);
        http.post("https://service.example/app/account/bindMain", parameters, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
                if (1 == response.code) {
                    // AccountSettingActivity reads the new main account in its onResume refresh.
                    showToast(getString(R.string.bind_main_success));
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // The screen stays open with the typed fields intact, so the user can correct
                    // them and retry. No result has been set, so leaving now returns no RESULT_OK.
                    showToast(response.message);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
            }
        });
    }
}
