/*
 * Lets the user report a card. The card's pic_id and its owner's take_id arrive as Intent extras
 * in onCreate, and the reason comes from getReason. report posts the card's pic_id and owner
 * take_id with the reason and the signed-in user's take_id and access token. Only the report
 * button leads to report; with no reason a toast asks for one and nothing is sent.
 */
package com.draviria.android.whiteandroid.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.utils.HttpUtil;
import com.squareup.okhttp.Request;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Reports a card ("pic_id", owned by "take_id") with a reason picked from the list or written in
 * the field; a written reason wins over a picked one. A toast tells the outcome and the screen
 * closes on success.
 */
public class ReportActivity extends BaseActivity implements View.OnClickListener {

    ImageView iv_left_btn;
    TextView tv_title;
    RadioGroup rg_reason;
    EditText et_reason;
    Button btn_report;

    private String mTakeId;
    private String mPicId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        // Read once here and fixed for the life of the screen; they go out as to_take_id and
        // picid, so the key is picid while the extra is pic_id.
        mTakeId = getIntent().getStringExtra("take_id");
        mPicId = getIntent().getStringExtra("pic_id");
        initView();
    }

    private void initView() {
        iv_left_btn = (ImageView) findViewById(R.id.iv_left_btn);
        tv_title = (TextView) findViewById(R.id.tv_title);
        rg_reason = (RadioGroup) findViewById(R.id.rg_reason);
        et_reason = (EditText) findViewById(R.id.et_reason);
        btn_report = (Button) findViewById(R.id.btn_report);

        tv_title.setText(R.string.report_title);
        iv_left_btn.setOnClickListener(this);
        btn_report.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left_btn:
                back(v);
                break;
            case R.id.btn_report:
                report();
                break;
            default:
                break;
        }
    }

    /**
     * The written text if any, else the text of the picked reason, else null.
     */
    private String getReason() {
        // Trimmed, so a field holding only spaces counts as empty and falls through to the radio
        // group.
        String reason = et_reason.getText().toString().trim();
        if (!TextUtils.isEmpty(reason)) {
            return reason;
        }
        int checkedId = rg_reason.getCheckedRadioButtonId();
        // getCheckedRadioButtonId gives View.NO_ID when no button is checked.
        if (View.NO_ID != checkedId) {
            // The reason sent is the checked button's label text as shown, not its id.
            return ((RadioButton) findViewById(checkedId)).getText().toString();
        }
        return null;
    }

    private void report() {
        String reason = getReason();
        // The reason is null only when the field is blank and no button is checked. For example, a
        // field of "  " with no pick gives this toast, while a field of "  spam " sends "spam"
        // whatever is picked.
        if (null == reason) {
            showToast(getString(R.string.report_no_reason));
            return;
        }

        HttpUtil.Parameters params = new HttpUtil.Parameters();
        // The reporter's identity comes from mApplication, and the reported card's owner goes as
        // to_take_id.
        params.put("take_id", mApplication.mUserInfo.take_id);
        params.put("access_token", mApplication.mUserInfo.auth.access_token);
        params.put("to_take_id", mTakeId);
        params.put("picid", mPicId);
        params.put("reason", reason);
        HttpUtil http = new HttpUtil(this);
        http.post("https://app.example/app/status/report", params, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
                if (1 == response.code) {
                    showToast(getString(R.string.report_success));
                    // The screen closes only on code 1. On any other code the form stays filled,
                    // so the user can send again after reading the server's message.
                    finish();
                } else {
                    showToast(response.message);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
            }
        });
    }
}
