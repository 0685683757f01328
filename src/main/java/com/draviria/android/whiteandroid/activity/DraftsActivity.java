/*
 * Lists the current user's saved drafts and reopens a tapped draft in the card editor. Drafts are
 * read from the database once, in initView, and copied into mCards, which the adapter shows. A tap
 * rebuilds a CallHandlerParameter from the Card, clearing an image path whose file is gone. Its
 * draftId is set to the card's id, so later screens treat it as a draft.
 */
package com.draviria.android.whiteandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.jingchen.pulltorefresh.WrapRecyclerView;
import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.adapter.BaseAutoLoadMoreAdapter;
import com.draviria.android.whiteandroid.adapter.DraftAdapter;
import com.draviria.android.whiteandroid.bean.CallHandlerParameter;
import com.draviria.android.whiteandroid.dao.Card;
import com.draviria.android.whiteandroid.dao.DatabaseMaster;
import com.draviria.android.whiteandroid.utils.TemplateUtil;
import com.draviria.android.whiteandroid.utils.TextUtil;

import java.io.File;
import java.util.ArrayList;

public class DraftsActivity extends BaseActivity {

    private DraftAdapter mAdapter;

    /**
     * Backing list shared with DraftAdapter; positions from item clicks index into it.
     */
    private ArrayList<Card> mCards = new ArrayList<>();

    TextView tv_title, tv_hint;

    WrapRecyclerView recycle_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drafts);

        initView();
    }

    private void initView() {

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_hint = (TextView) findViewById(R.id.tv_hint);
        recycle_view = (WrapRecyclerView) findViewById(R.id.recycle_view);

        tv_title.setText(R.string.setting_drafts);

        ArrayList<Card> cards = DatabaseMaster.getDrafts(mContext, WhiteApplication.mUserInfo.take_id);
        // Only a null result shows the empty hint, and mCards then stays empty.
        if (null == cards) {
            tv_hint.setVisibility(View.VISIBLE);
        } else {
            mCards.addAll(cards);
        }

        mAdapter = new DraftAdapter(this, recycle_view, mCards);
        mAdapter.setOnItemClickListener(new BaseAutoLoadMoreAdapter.OnItemClickListener() {

            @Override
            public void onItemLongClick(View view, int position) {

            }

            @Override
            public void onItemClick(View view, int position) {

                Card card = mCards.get(position);

                CallHandlerParameter parameter = new CallHandlerParameter();
                parameter.username = card.getUsername();
                // Assumes a new CallHandlerParameter already holds a text area at index 0.
                parameter.textareas[0].content = card.getContent();
                parameter.imgUrl = card.getImgUrl();

                if (!doesImageExists(parameter.imgUrl)) {
                    parameter.imgUrl = "";
                }

                parameter.themeName = card.getThemeName();
                parameter.assignTo = card.getAssignTo();
                parameter.assignToTakeId = card.getAssignToTakeId();
                parameter.date = card.getDate();
                parameter.videoUrl = card.getVideoUrl();
                // A draftId other than -1 makes ChooseTemplateActivity.back() finish without
                // asking to save again.
                parameter.draftId = card.getId();

                // Same rule as in ChooseTemplateActivity: a vertical-text template with English
                // text is refused with a hint and the editor is not opened.
                if(TemplateUtil.isVirticalText(parameter.themeName)&& TextUtil.hasEnglish(parameter.textareas[0].content)){
                    showToast(getString(R.string.edit_card_et_virtical_english_hint));
                    return;
                }

                Intent intent = new Intent(DraftsActivity.this, EditCardActivity.class);
                intent.putExtra(ChooseTemplateActivity.CALL_HANDLER_PARAMETER, parameter);
                startActivity(intent);

            }
        });

        recycle_view.setLayoutManager(new LinearLayoutManager(this));
        recycle_view.setAdapter(mAdapter);
    }

    /**
     * A draft saved without a photo has a null imgUrl, which counts as missing.
     */
    private boolean doesImageExists(String imgUrl) {
        // A path with no file behind it on disk also gives false.
        return imgUrl != null && new File(imgUrl).exists();
    }
}
