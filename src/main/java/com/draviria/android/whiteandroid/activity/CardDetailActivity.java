/*
 * Shows the cards held by the application's data holder as a swipeable pager. A header shows the
 * current card's owner, and popup menus offer sharing, changing visibility, downloading, deleting
 * or reporting. mCurrentPosition starts from the intent and is updated by the page listener; every
 * action reads it to choose its card. Successful network calls change the Picture objects in mData
 * in place. When the screen was opened from the card list, they also post PublicStatus or
 * DeleteCardEvent on EventBus. FollowStatus events update card owners in the other direction.
 * Popups and dialogs are built once in initView and reused for every page.
 */
package com.draviria.android.whiteandroid.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.adapter.CardDetailAdapter;
import com.draviria.android.whiteandroid.bean.DeleteCardEvent;
import com.draviria.android.whiteandroid.bean.FollowStatus;
import com.draviria.android.whiteandroid.bean.Picture;
import com.draviria.android.whiteandroid.bean.PublicStatus;
import com.draviria.android.whiteandroid.factory.DisplayImageOptionsFactory;
import com.draviria.android.whiteandroid.utils.HttpUtil;
import com.draviria.android.whiteandroid.utils.LBitmapUtil;
import com.draviria.android.whiteandroid.utils.LogUtil;
import com.draviria.android.whiteandroid.utils.ScreenUtil;
import com.draviria.android.whiteandroid.utils.TimeUtil;
import com.draviria.android.whiteandroid.widget.LoadingDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.okhttp.Request;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 卡片详情
 */
public class CardDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the storage permission request made by the download dialog;
     * onRequestPermissionsResult acts only on this code.
     */
    public static final int CODE_FOR_WRITE_PERMISSION = 100;
    /**
     * Intent extra holding the index in mData of the card to open; it defaults to 0 when absent.
     */
    public static final String CURRENT_POSITION = "current_position";

    /**
     * Intent extra naming the calling screen. mFrom selects which timestamp the header shows and
     * whether status or delete events are posted; it defaults to FROM_CARD_LIST.
     */
    public static final String FROM = "from";
    public static final int FROM_MESSAGE = 1;
    public static final int FROM_CARD_LIST = 2;
    public static final int FROM_EXPLORE = 3;

    /**
     * Values of mDownloadWhich. The download dialog's choice rows 0 and 1 map to DOWNLOAD_CARD and
     * DOWNLOAD_IMAGE.
     */
    public static final int DOWNLOAD_CARD = 1;
    public static final int DOWNLOAD_IMAGE = 2;

    public static final String SOURCE_POSITIION = "source_position";

    /**
     * Cards shown by the pager, in pager order, so a page index is also an index into this list.
     * Status and owner follow fields of its elements are changed in place.
     */
    private ArrayList<Picture> mData;

    private int mCurrentPosition;
    private int mSourcePosition;
    private String mTakeId;
    private String mPicId;

    private int mFrom;

    private LoadingDialog mLoadingDialog;

    /**
     * Target file for the current download. It is set before a download starts and read by the
     * asynchronous image-loading callback.
     */
    private File mImageFile;

    /**
     * Defaults to the card, matching the dialog's initially checked row 0. The choice persists
     * between showings because the dialog is reused.
     */
    private int mDownloadWhich = DOWNLOAD_CARD;

    RelativeLayout rl_info;
    CircleImageView civ_avatar;
    TextView tv_username;
    TextView tv_time;
    ViewPager view_pager;

    CardDetailAdapter mAdapter;

    PopupWindow popupWindow_share;
    PopupWindow popupWindow_more_me;
    PopupWindow popupWindow_more_other;

    View view_popup_window_share;
    View view_popup_window_more_me;
    View view_popup_window_more_other;

    RelativeLayout rl_share;
    TextView tv_share_sina;
    TextView tv_share_wx;
    TextView tv_share_circle;
    TextView tv_share_facebook;
    TextView tv_presents;

    RelativeLayout rl_more_me;
    TextView tv_set_public_me;
    TextView tv_download_me;
    TextView tv_delete_me;

    RelativeLayout rl_more_other;
    TextView tv_report_other;
    TextView tv_download_other;

    AlertDialog mSetPublicDialog;
    AlertDialog mDeleteDialog;
    AlertDialog mDownloadDialog;

    /**
     * Icons for the set-public menu row. Their bounds are set once in initView because
     * setCompoundDrawables draws with each drawable's own bounds.
     */
    Drawable publicDrawable;
    Drawable privateDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_detail);

        // Unchecked cast of the holder's data. The list must be non-empty, since get(0) on the
        // next line throws otherwise.
        mData = (ArrayList<Picture>) WhiteApplication.DataHolder.getInstance().getData();
        // Owner of the first card. onPageSelected replaces it whenever the pager moves.
        mTakeId = mData.get(0).owner.take_id;

        // The extra must be a valid index into mData, or the get below throws.
        mCurrentPosition = getIntent().getIntExtra(CURRENT_POSITION, 0);
        mFrom = getIntent().getIntExtra(FROM, FROM_CARD_LIST);
        mPicId = mData.get(mCurrentPosition).picid;

        // This keeps the position the screen was opened at. Paging never changes it.
        mSourcePosition = mCurrentPosition;

        // Registers for FollowStatus events handled by onEvent. onDestroy unregisters.
        EventBus.getDefault().register(this);

        initView();
    }

    private void initView() {
        // Used by deleteCard and downloadImage to cover their waiting time.
        mLoadingDialog = LoadingDialog.getInstance(mContext);

        rl_info = findViewById(R.id.rl_info);
        civ_avatar = findViewById(R.id.civ_avatar);
        tv_username = findViewById(R.id.tv_username);
        tv_time = findViewById(R.id.tv_time);
        view_pager = findViewById(R.id.view_pager);

        // Inflated with no parent because each view becomes the content of a PopupWindow, not part
        // of the activity layout.
        view_popup_window_share = LayoutInflater.from(this).inflate(R.layout.popup_window_share, null);
        view_popup_window_more_me = LayoutInflater.from(this).inflate(R.layout.popup_window_more_me, null);
        view_popup_window_more_other = LayoutInflater.from(this).inflate(R.layout.popup_window_more_other, null);

        rl_share = view_popup_window_share.findViewById(R.id.rl_share);
        tv_share_sina = view_popup_window_share.findViewById(R.id.tv_share_sina);
        tv_share_wx = view_popup_window_share.findViewById(R.id.tv_share_wx);
        tv_share_circle = view_popup_window_share.findViewById(R.id.tv_share_circle);
        tv_share_facebook = view_popup_window_share.findViewById(R.id.tv_share_facebook);
        tv_presents = view_popup_window_share.findViewById(R.id.tv_presents);

        // The presents entry appears in the share menu only when the application-wide flag is set.
        if (WhiteApplication.mOpenPresents) {
            tv_presents.setVisibility(View.VISIBLE);
        } else {
            tv_presents.setVisibility(View.GONE);
        }


        rl_more_me = view_popup_window_more_me.findViewById(R.id.rl_more_me);
        tv_set_public_me = view_popup_window_more_me.findViewById(R.id.tv_set_public_me);
        tv_download_me = view_popup_window_more_me.findViewById(R.id.tv_download_me);
        tv_delete_me = view_popup_window_more_me.findViewById(R.id.tv_delete_me);

        rl_more_other = view_popup_window_more_other.findViewById(R.id.rl_more_other);
        tv_report_other = view_popup_window_more_other.findViewById(R.id.tv_report_other);
        tv_download_other = view_popup_window_more_other.findViewById(R.id.tv_download_other);

        // Without these setBounds calls the icons would have empty bounds and draw nothing through
        // setCompoundDrawables.
        privateDrawable = getResources().getDrawable(R.drawable.ic_set_private);
        privateDrawable.setBounds(0, 0, privateDrawable.getIntrinsicWidth(), privateDrawable.getIntrinsicHeight());
        publicDrawable = getResources().getDrawable(R.drawable.ic_set_public);
        publicDrawable.setBounds(0, 0, publicDrawable.getIntrinsicWidth(), publicDrawable.getIntrinsicHeight());

        // The header starts from the first card; onPageSelected refreshes it for later pages.
        // setPublicStatus, reached from here, needs the drawables prepared above.
        setTitleInfo(0);
        initPopupWindow();
        initCardDetail();
        initSetPublicDialog();
        initDeleteDialog();
        initDownloadDialog();
    }

    /**
     * Fills the header with the avatar, name and time of the card at position, and syncs the
     * set-public row of the owner's menu with that card's status.
     */
    private void setTitleInfo(int position) {
        final Picture picData = mData.get(position);
        ImageLoader.getInstance().displayImage(picData.owner.icon, civ_avatar, DisplayImageOptionsFactory.getDisplayImageOptions(R.drawable.ic_default_avatar));

        // The listener is replaced on every page change. It reads mCurrentPosition when clicked,
        // not the position passed in here: the owner's page gets the current card's position, so
        // its FollowStatus updates that card's owner.
        rl_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, WhiteListActivity.class);
                intent.putExtra("position", mCurrentPosition);
                intent.putExtra("user_info", mData.get(mCurrentPosition).owner);
                mContext.startActivity(intent);
            }
        });

        tv_username.setText(picData.owner.username);
        // Cards opened from explore show their edit time; every other caller shows the creation
        // time.
        if (FROM_EXPLORE == mFrom) {
            tv_time.setText(TimeUtil.getShortTime(mContext, picData.edit_time));
        } else {
            tv_time.setText(TimeUtil.getShortTime(mContext, picData.create_time));
        }
        setPublicStatus(position);
    }

    /**
     * A true status means public. The row shows the card's present state, not the action it will
     * take.
     */
    private void setPublicStatus(int position) {
        Picture picData = mData.get(position);
        if (picData.status) {
            tv_set_public_me.setText(getResources().getString(R.string.card_detail_public));
            tv_set_public_me.setCompoundDrawables(publicDrawable, null, null, null);
        } else {
            tv_set_public_me.setText(getResources().getString(R.string.card_detail_private));
            tv_set_public_me.setCompoundDrawables(privateDrawable, null, null, null);
        }
    }

    /**
     * The three popups share one width from a dimension resource. They are created non-focusable.
     * Each popup's root layout is also wired to onClick, where a tap on it only dismisses that
     * popup.
     */
    private void initPopupWindow() {
        int width = (int) getResources().getDimension(R.dimen.card_detail_menu_width);
        popupWindow_share = new PopupWindow(view_popup_window_share, width, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        setPopupWindowParams(popupWindow_share);
        rl_share.setOnClickListener(this);
        tv_share_sina.setOnClickListener(this);
        tv_share_wx.setOnClickListener(this);
        tv_share_circle.setOnClickListener(this);
        tv_share_facebook.setOnClickListener(this);
        tv_presents.setOnClickListener(this);
        initShare();

        popupWindow_more_me = new PopupWindow(view_popup_window_more_me, width, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        setPopupWindowParams(popupWindow_more_me);
        rl_more_me.setOnClickListener(this);
        tv_set_public_me.setOnClickListener(this);
        tv_download_me.setOnClickListener(this);
        tv_delete_me.setOnClickListener(this);

        popupWindow_more_other = new PopupWindow(view_popup_window_more_other, width, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        setPopupWindowParams(popupWindow_more_other);
        rl_more_other.setOnClickListener(this);
        tv_report_other.setOnClickListener(this);
        tv_download_other.setOnClickListener(this);
    }

    /**
     * 中国用新浪微博，国外用facebook
     */
    private void initShare() {
        // Compares the default locale's country code with China's ("CN"). Sina is shown only
        // there, and Facebook everywhere else, so exactly one of the two is visible.
        String country = Locale.getDefault().getCountry();
        if (country.equals(Locale.CHINA.getCountry())) {
            tv_share_sina.setVisibility(View.VISIBLE);
            tv_share_facebook.setVisibility(View.GONE);
        } else {
            tv_share_sina.setVisibility(View.GONE);
            tv_share_facebook.setVisibility(View.VISIBLE);
        }
    }

    private void initCardDetail() {
        // HTML is collected in mData order so the adapter's page index lines up with mData. The
        // initial capacity of 20 is trimmed to the real size afterwards.
        ArrayList<String> htmls = new ArrayList<>(20);
        for (Picture pic : mData) {
            htmls.add(pic.html_picture);
        }
        htmls.trimToSize();
        mAdapter = new CardDetailAdapter(CardDetailActivity.this, htmls);
        view_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The position is stored first because click handlers and network callbacks read
                // mCurrentPosition instead of the passed position.
                mCurrentPosition = position;
                setTitleInfo(position);
                mTakeId = mData.get(position).owner.take_id;
                mPicId = mData.get(position).picid;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The adapter is set before setCurrentItem so the requested index exists in the pager.
        view_pager.setAdapter(mAdapter);
        view_pager.setCurrentItem(mCurrentPosition);
    }

    private void initSetPublicDialog() {
        // The message reflects the status of the page current at build time; onClick sets it
        // again for the current page before showing, and a successful setCardPublic rewrites it.
        mSetPublicDialog = new AlertDialog.Builder(this).setTitle("NOTICE")
                .setMessage(mData.get(mCurrentPosition).status ? R.string.card_detail_dialog_msg_public : R.string.card_detail_dialog_msg_private)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming requests the opposite of the current card's stored status;
                        // for example, a public card is asked to become hidden.
                        setCardPublic(!mData.get(mCurrentPosition).status);
                    }
                }).setNegativeButton(R.string.cancel, null).create();
    }

    private void initDeleteDialog() {
        mDeleteDialog = new AlertDialog.Builder(this).setTitle("NOTICE")
                .setMessage(R.string.card_detail_dialog_msg_delete)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCard();
                    }
                }).setNegativeButton(R.string.cancel, null).create();
    }

    private void initDownloadDialog() {
        mDownloadDialog = new AlertDialog.Builder(this).setTitle(R.string.card_detail_download)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Permission is checked at confirm time. When it is not held, the request
                        // result continues the download in onRequestPermissionsResult.
                        int hasWritePermission = ContextCompat.checkSelfPermission(getApplication(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (hasWritePermission == PackageManager.PERMISSION_GRANTED) {
                            downloadImage();
                        } else {
                            ActivityCompat.requestPermissions(CardDetailActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CODE_FOR_WRITE_PERMISSION);
                        }
                    }
                }).setNegativeButton(R.string.cancel, null)
                .setSingleChoiceItems(R.array.card_detail_download, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                mDownloadWhich = DOWNLOAD_CARD;
                                break;
                            case 1:
                                mDownloadWhich = DOWNLOAD_IMAGE;
                                break;
                            default:
                                break;
                        }
                    }
                }).create();
    }

    /**
     * A non-null background together with outside-touchable lets a touch outside the popup close
     * it.
     */
    private void setPopupWindowParams(PopupWindow popupWindow) {
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
    }

    /**
     * measure(0, 0) measures with unspecified size to get the content width. With a 300 px popup
     * and a 48 px anchor, xoff is 252. The popup shifts 252 px left, so the right edges align, and
     * moves up by the anchor's height to cover the anchor.
     */
    public void showSharePopupWindow(View anchor) {
        view_popup_window_share.measure(0, 0);
        int xoff = view_popup_window_share.getMeasuredWidth() - anchor.getWidth();
        int yoff = anchor.getHeight();
        popupWindow_share.showAsDropDown(anchor, -xoff, -yoff);
    }

    public void showMorePopupWindow(View anchor) {
        // The owner menu, with visibility, download and delete, appears only when the logged-in
        // user's take_id equals the current card's owner. Everyone else gets report and download.
        if (mApplication.mUserInfo.take_id.equals(mTakeId)) {
            view_popup_window_more_me.measure(0, 0);
            int xoff = view_popup_window_more_me.getMeasuredWidth() - anchor.getWidth();
            int yoff = anchor.getHeight();
            popupWindow_more_me.showAsDropDown(anchor, -xoff, -yoff);
        } else {
            view_popup_window_more_other.measure(0, 0);
            int xoff = view_popup_window_more_other.getMeasuredWidth() - anchor.getWidth();
            int yoff = anchor.getHeight();
            popupWindow_more_other.showAsDropDown(anchor, -xoff, -yoff);
        }
    }

    /**
     * Handles every popup item. Each case dismisses its popup first; taps on a popup's root layout
     * do nothing else.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_more_me:
                popupWindow_more_me.dismiss();
                break;
            case R.id.tv_set_public_me:
                popupWindow_more_me.dismiss();
                // The message is refreshed here because the current page may have changed since
                // the dialog was built.
                mSetPublicDialog.setMessage(getString(mData.get(mCurrentPosition).status ?
                        R.string.card_detail_dialog_msg_public : R.string.card_detail_dialog_msg_private));
                mSetPublicDialog.show();
                break;
            case R.id.tv_download_me:
                popupWindow_more_me.dismiss();
                mDownloadDialog.show();
                break;
            case R.id.tv_delete_me:
                popupWindow_more_me.dismiss();
                mDeleteDialog.show();
                break;
            case R.id.rl_more_other:
                popupWindow_more_other.dismiss();
                break;
            case R.id.tv_report_other:
                popupWindow_more_other.dismiss();
                Intent intent_report = new Intent(CardDetailActivity.this, ReportActivity.class);
                // The report screen receives the current card's owner and picture id, both kept up
                // to date by onPageSelected.
                intent_report.putExtra("take_id", mTakeId);
                intent_report.putExtra("pic_id", mPicId);
                startActivity(intent_report);
                break;
            case R.id.tv_download_other:
                popupWindow_more_other.dismiss();
                mDownloadDialog.show();
                break;
            case R.id.rl_share:
                popupWindow_share.dismiss();
                break;
            case R.id.tv_share_sina:
                popupWindow_share.dismiss();
                share(ShareActivity.PLATFORM_SINA);
                break;
            case R.id.tv_share_facebook:
                popupWindow_share.dismiss();
                share(ShareActivity.PLATFORM_FACEBOOK);
                break;
            case R.id.tv_share_wx:
                popupWindow_share.dismiss();
                share(ShareActivity.PLATFORM_WEI_XIN);
                break;
            case R.id.tv_share_circle:
                popupWindow_share.dismiss();
                share(ShareActivity.PLATFORM_CIRCLE);
                break;
            case R.id.tv_presents:
                toPresents();
                popupWindow_share.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Posts a visibility change for the current card. The endpoint is chosen by isPublic; the
     * user's credentials and app version go in the parameters.
     */
    private void setCardPublic(final boolean isPublic) {
        String url = "";
        if (isPublic) {
            url += "https://cards.example/api/status/public";
        } else {
            url += "https://cards.example/api/status/hide";
        }

        // The card asked about; the user may page on before the answer comes.
        final int position = mCurrentPosition;
        HttpUtil.Parameters params = new HttpUtil.Parameters();
        params.put("take_id", mApplication.mUserInfo.take_id);
        params.put("picid", mData.get(position).picid);
        params.put("access_token", mApplication.mUserInfo.auth.access_token);
        params.put("version", mApplication.mVersion);

        HttpUtil http = new HttpUtil(this);
        http.post(url, params, new HttpUtil.HttpCallback() {

            @Override
            public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
                // A response code of 1 means success; any other code shows the server's message.
                if (1 == response.code) {
                    showToast(getResources().getString(R.string.card_detail_set_success));
                    mData.get(position).status = isPublic;
                    // The stored status of position is already updated. The dialog text and menu
                    // row then follow whichever card is current now, which is a different card if
                    // the user has paged on.
                    mSetPublicDialog.setMessage(getString(mData.get(mCurrentPosition).status ?
                            R.string.card_detail_dialog_msg_public : R.string.card_detail_dialog_msg_private));
                    setPublicStatus(mCurrentPosition);
                    // Only the card list is notified. The event carries the index in mData, which
                    // matches that list's order when opened from there.
                    if (FROM_CARD_LIST == mFrom) {
                        PublicStatus status = new PublicStatus();
                        status.position = position;
                        status.status = isPublic;
                        EventBus.getDefault().post(status);
                    }
                } else {
                    showToast(response.message);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {

            }

        });

    }

    /**
     * Deletes the current card. The loading dialog stays up until either callback dismisses it.
     */
    private void deleteCard() {
        mLoadingDialog.show();

        HttpUtil.Parameters params = new HttpUtil.Parameters();
        params.put("take_id", mApplication.mUserInfo.take_id);
        params.put("picid", mData.get(mCurrentPosition).picid);
        params.put("access_token", mApplication.mUserInfo.auth.access_token);
        params.put("version", mApplication.mVersion);

        HttpUtil http = new HttpUtil(this);
        http.post("https://cards.example/api/status/delete", params, new HttpUtil.HttpCallback() {

            @Override
            public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
                mLoadingDialog.dismiss();
                if (1 == response.code) {
                    showToast(getResources().getString(R.string.card_detail_delete_success));
                    // The local picture count is decremented so other screens see the change
                    // without reloading.
                    mApplication.mUserInfo.picture_count--;
                    if (FROM_CARD_LIST == mFrom) {
                        DeleteCardEvent event = new DeleteCardEvent();
                        // The position is read when the response arrives, not when the request was
                        // sent.
                        event.position = mCurrentPosition;
                        EventBus.getDefault().post(event);
                    }
                    // Success closes the screen, since the card shown no longer exists.
                    finish();
                } else {
                    showToast(response.message);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure only hides the loading dialog; no message is shown.
                mLoadingDialog.dismiss();
            }

        });

    }

    /**
     * Saves either a snapshot of the pager or the card's source image to a folder in external
     * storage chosen by mDownloadWhich. mkdir creates only that single folder level.
     */
    private void downloadImage() {
        mLoadingDialog.show();
        File filePath = new File(
                Environment.getExternalStorageDirectory()
                        + "/" + (mDownloadWhich == DOWNLOAD_CARD ? "WhiteCards" : "WhiteImages"));
        if (!filePath.exists()) {
            filePath.mkdir();
        }
        // Files are named from the current time to the second with the pattern yyyy-MM-dd_HH_mm_ss
        // and a .png suffix. Two downloads within one second get the same name.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
        String date = format.format(Calendar.getInstance().getTime());
        mImageFile = new File(filePath, date + ".png");
        LogUtil.i("filePath", mImageFile.getAbsolutePath());
        switch (mDownloadWhich) {
            case DOWNLOAD_CARD:
                // Captures the whole pager view as displayed, not the page's content off screen.
                Bitmap bitmap = LBitmapUtil.getBitmapFromView(view_pager);
                // The saved card is cropped to a 320:453 width-to-height ratio of the screen
                // width. For example, 1080 px gives 1080 / 320 * 453 = 1528.875, truncated to 1528
                // rows, or fewer when the pager is not that high (a wide or short screen).
                int realHeight = (int) (ScreenUtil.getWidth(mContext) / 320f * 453);
                // Math.min keeps the crop height within the captured bitmap, which
                // Bitmap.createBitmap requires.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), Math.min(realHeight, bitmap.getHeight()));

                LBitmapUtil.saveImageToGallery(mContext, bitmap, mImageFile);

                // The card path runs synchronously, so the dialog is dismissed straight after
                // saving.
                showToast(getResources().getString(R.string.card_detail_save_card_success));
                mLoadingDialog.dismiss();
                break;
            case DOWNLOAD_IMAGE:
                // The image path loads the card's src URL asynchronously; each outcome except
                // start dismisses the loading dialog.
                ImageLoader.getInstance().loadImage(mData.get(mCurrentPosition).src, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        mLoadingDialog.dismiss();
                        showToast(getResources().getString(R.string.card_detail_download_fail));
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        mLoadingDialog.dismiss();
                        // The dialog is dismissed before saving here, the reverse of the card
                        // path's order.
                        LBitmapUtil.saveImageToGallery(mContext, loadedImage, mImageFile);
                        showToast(getResources().getString(R.string.card_detail_save_image_success));
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        mLoadingDialog.dismiss();
                    }

                });
                break;
            default:
                break;
        }
    }

    /**
     * EventBus callback. fs.position indexes mData, so the follow state of that card's owner is
     * updated in place.
     */
    public void onEvent(FollowStatus fs) {
        mData.get(fs.position).owner.following = fs.status;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request comes with empty arrays: it is cancelled, and nothing happens.
        if (requestCode == CODE_FOR_WRITE_PERMISSION && grantResults.length > 0) {
            // Only the first entry is checked because the request asks for this single permission.
            if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadImage();
            } else {
                // When a rationale should be shown, a hint dialog explains the need and either
                // button closes the screen. Otherwise the screen closes at once.
                if (ActivityCompat.shouldShowRequestPermissionRationale(CardDetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.save_img_permission_hint)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            }).create();
                    dialog.show();
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * Snapshots the current page's web view and saves it to the cache directory. The resulting
     * path, the platform code and the card title then go to ShareActivity.
     */
    private void share(int platform) {
        Bitmap bm = LBitmapUtil.getBitmapFromView(mAdapter.getCurrentWebView(mCurrentPosition));
        String card = LBitmapUtil.saveImageToCacheDir(CardDetailActivity.this, bm);
        Intent intent = new Intent(mContext, ShareActivity.class);
        intent.putExtra("platform", platform);
        intent.putExtra("card_path", card);
        intent.putExtra("content", mData.get(mCurrentPosition).title);
        startActivity(intent);
    }

    /**
     * Opens the presents screen; onClick dismisses the share popup after this call.
     */
    private void toPresents() {
        Intent it = new Intent(this, PresentsActivity.class);
        startActivity(it);
    }

    /**
     * Unregisters from EventBus before the activity is torn down, pairing the registration in
     * onCreate.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
