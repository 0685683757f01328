/*
 * Lets the user pick one of nine card templates from a scaling pager, then opens the card editor
 * with the chosen template. A CallHandlerParameter carries the card being built: it starts from
 * the current user, is replaced by one passed in the intent, and may be replaced again in onResume
 * by one left in the shared DataHolder. The pager's page-change listener keeps mCurrentPosition
 * current, and toCardEditor reads it when the Next button or a page is tapped. Leaving through the
 * hardware back key or back() may ask whether to save a draft.
 */
package com.draviria.android.whiteandroid.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.adapter.ScalePagerAdapter;
import com.draviria.android.whiteandroid.bean.CallHandlerParameter;
import com.draviria.android.whiteandroid.config.Constants;
import com.draviria.android.whiteandroid.dao.DatabaseMaster;
import com.draviria.android.whiteandroid.utils.TemplateUtil;
import com.draviria.android.whiteandroid.utils.TextUtil;
import com.draviria.android.whiteandroid.widget.AlertDialog;
import com.draviria.android.whiteandroid.widget.ScaleViewPager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ChooseTemplateActivity extends BaseActivity {

    private static final String TAG = ChooseTemplateActivity.class.getSimpleName();

    /**
     * Intent extra key under which the CallHandlerParameter travels to this screen and on to
     * EditCardActivity.
     */
    public static final String CALL_HANDLER_PARAMETER = "call_hander_parameter";

    /**
     * Drawable resource ids of the template previews, one per pager page, filled in initView.
     */
    ArrayList<Integer> mData = new ArrayList<>();

    ScalePagerAdapter mAdapter;

    ScaleViewPager svp;

    TextView tv_right_btn, tv_title;

    FrameLayout fl_container;

    private CallHandlerParameter mParameter = new CallHandlerParameter();

    /**
     * Index of the selected page; it stays 0 until the user swipes, so the first template is used
     * by default.
     */
    private int mCurrentPosition;

    /**
     * Built once in initView and shown by back() only when a new card has unsaved content.
     */
    AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_template);

        // The username is set on the default parameter, but an intent parameter below replaces the
        // whole object, username included.
        mParameter.username = WhiteApplication.mUserInfo.username;

        CallHandlerParameter parameter = (CallHandlerParameter) getIntent()
                .getSerializableExtra(CALL_HANDLER_PARAMETER);

        // get parameter
        if (parameter != null) {
            mParameter = parameter;
        }

        initView();
    }


    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);

        // Only a CallHandlerParameter left in the shared holder is picked up; any other type
        // stored there, such as a Bitmap, leaves mParameter unchanged.
        Object obj= WhiteApplication.DataHolder.getInstance().getData();
        if(obj!=null&& obj instanceof CallHandlerParameter){
            mParameter = (CallHandlerParameter) obj;
        }

    }

    private void initView() {

        this.mDialog = new AlertDialog.Builder(this).setTitle(R.string.notice)
                .setMessage(R.string.save_draft_hint)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saves the draft under the current user's take_id before closing; the
                        // negative button closes without saving.
                        DatabaseMaster.saveDraft(mContext, WhiteApplication.mUserInfo.take_id, mParameter, null);
                        finish();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create();

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_right_btn = (TextView) findViewById(R.id.tv_right_btn);
        fl_container = (FrameLayout) findViewById(R.id.fl_container);

        svp = (ScaleViewPager) findViewById(R.id.svp);
        svp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Keeps the selection in step with the pager, e.g. swiping to the third page sets
                // 2 and toCardEditor then uses TEMPLATES[2].
                mCurrentPosition = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        tv_title.setText(getString(R.string.choose_template_title));
        tv_right_btn.setText(getString(R.string.next));
        tv_right_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toCardEditor();
            }
        });

        mData.add(R.drawable.pic_template1);
        mData.add(R.drawable.pic_template2);
        mData.add(R.drawable.pic_template3);
        mData.add(R.drawable.pic_template4);
        mData.add(R.drawable.pic_template5);
        mData.add(R.drawable.pic_template6);
        mData.add(R.drawable.pic_template7);
        mData.add(R.drawable.pic_template8);
        mData.add(R.drawable.pic_template9);

        // forward touches on the container to the pager
        fl_container.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning the pager's result makes the container consume exactly the events the
                // pager consumes.
                return svp.dispatchTouchEvent(event);
            }
        });

        mAdapter = new ScalePagerAdapter(this, mData);
        mAdapter.setOnItemClickListener(new ScalePagerAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(int position) {
                toCardEditor();
            }
        });
        // The second argument set to true draws pages in reverse order while the scale transformer
        // runs.
        svp.setPageTransformer(true, new ScaleViewPager.ScalePageTransformer());
        // With the limit at 9 (the size of mData), every template page stays alive instead of
        // being rebuilt while swiping.
        svp.setOffscreenPageLimit(mData.size());
        svp.setAdapter(mAdapter);

    }

    private void toCardEditor() {

        // Assumes Constants.TEMPLATES has an entry for every pager position.
        mParameter.themeName = Constants.TEMPLATES[mCurrentPosition];

        // Vertical-text templates do not accept English text, so the user stays here with a hint
        // instead of opening the editor; this needs textareas to hold an element at index 0.
        if(TemplateUtil.isVirticalText(mParameter.themeName)&& TextUtil.hasEnglish(mParameter.textareas[0].content)){
            showToast(getString(R.string.edit_card_et_virtical_english_hint));
            return;
        }

        Intent intent = new Intent(this, EditCardActivity.class);
        intent.putExtra(CALL_HANDLER_PARAMETER, mParameter);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        switch (keyCode) {
            // The back key is consumed and sent through back(null), so it gets the same draft
            // prompt as the toolbar button instead of the default finish.
            case KeyEvent.KEYCODE_BACK:
                back(null);
                flag = true;
                break;

            default:
                flag = super.onKeyDown(keyCode, event);
                break;
        }
        return flag;
    }

    @Override
    public void back(View v) {

        // Any draftId other than -1 means the card came from a saved draft (DraftsActivity sets it
        // to the card's id), so leaving needs no prompt.
        if (-1L != mParameter.draftId) {
            // from drafts
            finish();

        } else {

            // whether has any content edited
            if (hasCardEditedContent()) {
                mDialog.show();
            } else {
                finish();
            }
        }
    }

    private boolean hasCardEditedContent() {

        // A card counts as edited when it has an image URL or text in its first text area; empty
        // or null strings count as nothing.
        return !TextUtils.isEmpty(mParameter.imgUrl)
                || !TextUtils.isEmpty(mParameter.textareas[0].content);
    }

    @Override
    protected void onStart() {
        // mAdapter is created in onCreate, so it exists here; images load each time the screen
        // becomes visible and are freed in onStop.
        mAdapter.loadImages();
        super.onStart();
    }

    @Override
    protected void onStop() {
        mAdapter.releaseImageMemory();
        super.onStop();
    }
}
