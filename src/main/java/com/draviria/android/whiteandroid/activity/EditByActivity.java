/*
 * Edit screen for a short "by" line that returns the trimmed text to the caller as an activity
 * result. The caller's current value arrives under the BY extra and is shown only as a grey hint.
 * A text watcher enables the confirm button whenever the trimmed input is non-empty. The clear
 * icon empties the field, which turns the button off again through the same watcher.
 */
package com.draviria.android.whiteandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.utils.CustomLengthFilter;
import com.draviria.android.whiteandroid.widget.TextEditText;

public class EditByActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Key used both for the incoming hint text and for the returned result.
     */
    public static final String BY = "by";

    TextView tv_title, tv_right_btn;

    ImageView iv_clear;

    TextEditText tet_by;

    private String mBy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_by);

        mBy = getIntent().getStringExtra(BY);

        initView();

    }

    private void initView() {

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_right_btn = (TextView) findViewById(R.id.tv_right_btn);
        tet_by = (TextEditText) findViewById(R.id.tet_by);

        SpannableString ss = new SpannableString(mBy);
        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(
                R.color.split_line));
        // Colours the whole hint, from 0 to its length, with the split-line colour.
        ss.setSpan(fcs, 0, mBy.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tet_by.setHint(ss);

        // Input is capped by the custom filter at 32.
        tet_by.setFilters(new InputFilter[]{new CustomLengthFilter(32)});

        tet_by.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Whitespace-only input such as three spaces trims to length 0 and keeps confirm
                // disabled.
                if (s.toString().trim().length() > 0) {
                    setConfirmBtnStatus(true);
                } else {
                    setConfirmBtnStatus(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        iv_clear = (ImageView) findViewById(R.id.iv_clear);

        tv_title.setText(R.string.edit_by_title);

        tv_right_btn.setText(R.string.confirm);

        tv_right_btn.setOnClickListener(this);
        iv_clear.setOnClickListener(this);

        // Confirm starts disabled until the user types visible text.
        setConfirmBtnStatus(false);
    }

    /**
     * Colour and enabled state change together, so a greyed button never responds to taps.
     */
    private final void setConfirmBtnStatus(boolean enabled) {

        if (enabled) {
            tv_right_btn.setTextColor(getResources().getColor(R.color.whiteGreen));
            tv_right_btn.setEnabled(true);
        } else {
            tv_right_btn.setTextColor(getResources().getColor(R.color.edit_card_inactive));
            tv_right_btn.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_right_btn:
                // toggleSoftInput is called before the result is set and the screen finishes.
                toggleSoftInput();

                Intent intent = new Intent();
                // The result is trimmed, so the caller never receives leading or trailing spaces.
                intent.putExtra(BY, tet_by.getText().toString().trim());
                setResult(RESULT_OK, intent);
                finish();

                break;
            case R.id.iv_clear:
                // Setting empty text fires onTextChanged, which disables the confirm button.
                tet_by.setText("");
                break;
        }
    }
}
