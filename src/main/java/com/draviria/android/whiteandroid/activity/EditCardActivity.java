package com.draviria.android.whiteandroid.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.adapter.AlbumDirectoryAdapter;
import com.draviria.android.whiteandroid.bean.CallHandlerParameter;
import com.draviria.android.whiteandroid.config.Constants;
import com.draviria.android.whiteandroid.dao.DatabaseMaster;
import com.draviria.android.whiteandroid.utils.LBitmapUtil;
import com.draviria.android.whiteandroid.utils.ScreenUtil;
import com.draviria.android.whiteandroid.utils.TemplateUtil;
import com.draviria.android.whiteandroid.utils.TextUtil;
import com.draviria.android.whiteandroid.widget.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The card editor. Shows the chosen template with the photo, the text of textareas[0], the "to",
 * the "by" and the date, and sends the card through MainActivity.
 * <p>
 * A photo comes back from the filter screen as "image_path"; when this editor is already in the
 * task it arrives in onNewIntent, otherwise in onCreate.
 */
public class EditCardActivity extends BaseActivity implements View.OnClickListener {

    public static final String CALL_HANDLER_PARAMETER = ChooseTemplateActivity.CALL_HANDLER_PARAMETER;
    public static final String IMAGE_PATH = "image_path";

    private static final int REQUEST_TO = 1;
    private static final int REQUEST_BY = 2;

    /** Width of the thumbnail handed to the timeline while the card is sent. */
    private static final int THUMBNAIL_WIDTH = 240;

    /** Template pictures in the order of Constants.TEMPLATES, as in ChooseTemplateActivity. */
    private static final int[] TEMPLATE_PICTURES = new int[]{R.drawable.pic_template1,
            R.drawable.pic_template2, R.drawable.pic_template3, R.drawable.pic_template4,
            R.drawable.pic_template5, R.drawable.pic_template6, R.drawable.pic_template7,
            R.drawable.pic_template8, R.drawable.pic_template9};

    TextView tv_title, tv_right_btn;

    FrameLayout fl_card;

    ImageView iv_template, iv_photo;

    EditText et_content;

    TextView tv_to, tv_by, tv_date;

    TextView tv_add_photo, tv_change_template, tv_camera;

    LinearLayout ll_photo_source;

    RecyclerView recycle_view;

    AlbumDirectoryAdapter mAlbumAdapter;

    AlertDialog mDialog;

    private CallHandlerParameter mParameter;

    /** The photo shown in iv_photo, recycled when replaced. */
    private Bitmap mPhoto;

    private boolean mAlbumLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_card);

        mParameter = (CallHandlerParameter) getIntent().getSerializableExtra(CALL_HANDLER_PARAMETER);
        // Opened without a parameter (only with a photo), the card starts as the template
        // chooser's default: the user's name and the first template.
        if (mParameter == null) {
            mParameter = new CallHandlerParameter();
            mParameter.username = WhiteApplication.mUserInfo.username;
            mParameter.themeName = Constants.TEMPLATES[0];
        }
        if (TextUtils.isEmpty(mParameter.date)) {
            mParameter.date = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
        }
        String imagePath = getIntent().getStringExtra(IMAGE_PATH);
        if (!TextUtils.isEmpty(imagePath)) {
            mParameter.imgUrl = imagePath;
        }

        initView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The filter screen hands the finished photo back; the rest of the card stays.
        String imagePath = intent.getStringExtra(IMAGE_PATH);
        if (!TextUtils.isEmpty(imagePath)) {
            mParameter.imgUrl = imagePath;
            ll_photo_source.setVisibility(View.GONE);
            showPhoto();
        }
    }

    @Override
    protected void onDestroy() {
        if (mPhoto != null && !mPhoto.isRecycled()) {
            iv_photo.setImageBitmap(null);
            mPhoto.recycle();
            mPhoto = null;
        }
        super.onDestroy();
    }

    private void initView() {

        // The same dialog as the template chooser: confirm saves a draft and closes, cancel closes.
        this.mDialog = new AlertDialog.Builder(this).setTitle(R.string.notice)
                .setMessage(R.string.save_draft_hint)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
        fl_card = (FrameLayout) findViewById(R.id.fl_card);
        iv_template = (ImageView) findViewById(R.id.iv_template);
        iv_photo = (ImageView) findViewById(R.id.iv_photo);
        et_content = (EditText) findViewById(R.id.et_content);
        tv_to = (TextView) findViewById(R.id.tv_to);
        tv_by = (TextView) findViewById(R.id.tv_by);
        tv_date = (TextView) findViewById(R.id.tv_date);
        tv_add_photo = (TextView) findViewById(R.id.tv_add_photo);
        tv_change_template = (TextView) findViewById(R.id.tv_change_template);
        tv_camera = (TextView) findViewById(R.id.tv_camera);
        ll_photo_source = (LinearLayout) findViewById(R.id.ll_photo_source);
        recycle_view = (RecyclerView) findViewById(R.id.recycle_view);

        tv_title.setText(R.string.edit_card_title);
        tv_right_btn.setText(R.string.edit_card_send);

        // The card keeps the templates' proportions, 320 by 453, across the screen width.
        ViewGroup.LayoutParams params = fl_card.getLayoutParams();
        params.height = ScreenUtil.getWidth(this) * 453 / 320;
        fl_card.setLayoutParams(params);

        showTemplate();
        showPhoto();

        et_content.setText(mParameter.textareas[0].content);
        // The text is kept in the parameter as it is typed, so a draft, the template chooser and
        // the send all see it.
        et_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mParameter.textareas[0].content = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        showTo();
        showBy();
        tv_date.setText(mParameter.date);

        mAlbumAdapter = new AlbumDirectoryAdapter(this);
        recycle_view.setLayoutManager(new LinearLayoutManager(this));
        recycle_view.setAdapter(mAlbumAdapter);

        tv_right_btn.setOnClickListener(this);
        iv_photo.setOnClickListener(this);
        tv_to.setOnClickListener(this);
        tv_by.setOnClickListener(this);
        tv_add_photo.setOnClickListener(this);
        tv_change_template.setOnClickListener(this);
        tv_camera.setOnClickListener(this);
    }

    /**
     * Shows the picture of the template whose name the theme name starts with (the match
     * TemplateUtil uses).
     */
    private void showTemplate() {
        if (mParameter.themeName == null) {
            return;
        }
        for (int i = 0; i < Constants.TEMPLATES.length; i++) {
            if (mParameter.themeName.startsWith(Constants.TEMPLATES[i])) {
                iv_template.setImageResource(TEMPLATE_PICTURES[i]);
                return;
            }
        }
    }

    /** Loads imgUrl into the card, scaled to the screen width. */
    private void showPhoto() {
        if (TextUtils.isEmpty(mParameter.imgUrl)) {
            return;
        }
        int width = ScreenUtil.getWidth(this);
        Bitmap photo = LBitmapUtil.getScaledBitmap(mParameter.imgUrl, width, width);
        if (photo == null) {
            return;
        }
        iv_photo.setImageBitmap(photo);
        if (mPhoto != null && !mPhoto.isRecycled()) {
            mPhoto.recycle();
        }
        mPhoto = photo;
    }

    private void showTo() {
        tv_to.setText(mParameter.assignTo);
    }

    private void showBy() {
        tv_by.setText(getString(R.string.edit_card_by_prefix, mParameter.username));
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.tv_right_btn:
                send();
                break;
            case R.id.iv_photo:
            case R.id.tv_add_photo:
                togglePhotoSource();
                break;
            case R.id.tv_camera:
                intent = new Intent(this, CameraFilterActivity.class);
                intent.putExtra(CameraFilterActivity.WHICH, CameraFilterActivity.WHICH_CAMERA);
                startActivity(intent);
                break;
            case R.id.tv_to:
                intent = new Intent(this, EditToActivity.class);
                // EditToActivity needs a non-null name.
                intent.putExtra(EditToActivity.TO, mParameter.assignTo == null ? "" : mParameter.assignTo);
                startActivityForResult(intent, REQUEST_TO);
                break;
            case R.id.tv_by:
                intent = new Intent(this, EditByActivity.class);
                // EditByActivity shows it as the hint and needs it non-null.
                intent.putExtra(EditByActivity.BY, mParameter.username == null ? "" : mParameter.username);
                startActivityForResult(intent, REQUEST_BY);
                break;
            case R.id.tv_change_template:
                toChooseTemplate();
                break;
        }
    }

    /** Opens or closes the camera / album panel; the album folders are scanned on first open. */
    private void togglePhotoSource() {
        if (ll_photo_source.getVisibility() == View.VISIBLE) {
            ll_photo_source.setVisibility(View.GONE);
        } else {
            ll_photo_source.setVisibility(View.VISIBLE);
            if (!mAlbumLoaded) {
                mAlbumLoaded = true;
                mAlbumAdapter.startGetImageThread();
            }
        }
    }

    /**
     * Hands the parameter to the template chooser through DataHolder (its onResume adopts it) and
     * leaves; the chooser opens a new editor with the new theme.
     */
    private void toChooseTemplate() {
        WhiteApplication.DataHolder.getInstance().setData(mParameter);
        Intent intent = new Intent(this, ChooseTemplateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Puts a thumbnail of the card into DataHolder for the timeline and hands the parameter to
     * the running MainActivity (onNewIntent), which uploads the photo and posts the card.
     */
    private void send() {
        if (TextUtils.isEmpty(mParameter.imgUrl)) {
            showToast(getString(R.string.edit_card_no_photo_hint));
            return;
        }
        // Vertical-text templates refuse English text, as in the template chooser.
        if (TemplateUtil.isVirticalText(mParameter.themeName) && TextUtil.hasEnglish(mParameter.textareas[0].content)) {
            showToast(getString(R.string.edit_card_et_virtical_english_hint));
            return;
        }

        et_content.clearFocus();
        Bitmap card = LBitmapUtil.getBitmapFromView(fl_card);
        Bitmap thumbnail = card;
        if (card.getWidth() > THUMBNAIL_WIDTH) {
            thumbnail = Bitmap.createScaledBitmap(card, THUMBNAIL_WIDTH,
                    card.getHeight() * THUMBNAIL_WIDTH / card.getWidth(), true);
            card.recycle();
        }
        WhiteApplication.DataHolder.getInstance().setData(thumbnail);

        Intent intent = new Intent(this, MainActivity.class);
        // Brings the existing MainActivity back to the front so that onNewIntent receives it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(MainActivity.ACTION, MainActivity.ACTION_SEND_CARD);
        intent.putExtra(MainActivity.CALL_HANDLER_PARAMETER, mParameter);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_TO:
                mParameter.assignTo = data.getStringExtra(EditToActivity.TO);
                mParameter.assignToTakeId = data.getStringExtra(EditToActivity.TO_TAKE_ID);
                showTo();
                break;
            case REQUEST_BY:
                mParameter.username = data.getStringExtra(EditByActivity.BY);
                showBy();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * As in the template chooser: a card from drafts closes at once; a new card with a photo or
     * text offers to save a draft.
     */
    @Override
    public void back(View v) {
        if (-1L != mParameter.draftId) {
            finish();
        } else if (!TextUtils.isEmpty(mParameter.imgUrl)
                || !TextUtils.isEmpty(mParameter.textareas[0].content)) {
            mDialog.show();
        } else {
            finish();
        }
    }
}
