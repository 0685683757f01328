/*
 * Share dialog whose type picks the title and text shown and which fields are sent, and whose
 * buttons each close it and open ShareActivity with the chosen platform. The device's default
 * country decides whether the Sina or the Facebook button is shown. setSinaNickname must come
 * before setUserInfo to change the name, and setUserInfo fills the title, text, link and icon, so
 * setContent has to follow it to override the text; setCardPath supplies the image for the upload
 * type.
 */
package com.draviria.android.whiteandroid.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.activity.ShareActivity;
import com.draviria.android.whiteandroid.bean.UserInfo;
import com.phillipcalvin.iconbutton.IconButton;

import java.util.Locale;

public class ShareDialog extends Dialog implements View.OnClickListener {

    public static final int TYPE_NOTICE = 1;
    public static final int TYPE_UPLOAD = 2;
    private int mType;

    IconButton ibtn_sina;
    IconButton ibtn_wx;
    IconButton ibtn_facebook;
    ImageView iv_cancel;

    TextView tv_title;
    TextView tv_content;

    private Context mContext;
    private UserInfo mUserInfo;

    private String mCardPath;
    private String mNickname;
    private String mTitle;
    private String mContent;
    private String mTargetURL;
    private String mIconURL;

    public ShareDialog(Context context, int type) {
        super(context);
        init(context, 0, type);
    }

    public ShareDialog(Context context, int theme, int type) {
        super(context, theme);
        init(context, 0, type);
    }

    private void init(Context context, int theme, int type) {
        mContext = context;
        mType = type;
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_share, null);
        tv_title = (TextView) v.findViewById(R.id.tv_title);
        tv_content = (TextView) v.findViewById(R.id.tv_content);
        iv_cancel = (ImageView) v.findViewById(R.id.iv_cancel);
        ibtn_sina = (IconButton) v.findViewById(R.id.ibtn_sina);
        ibtn_wx = (IconButton) v.findViewById(R.id.ibtn_wx);
        ibtn_facebook = (IconButton) v.findViewById(R.id.ibtn_facebook);

        String country = Locale.getDefault().getCountry();
        // Only a default locale with China's country code shows Sina; every other country shows
        // Facebook, and WeChat is always shown.
        if (country.equals(Locale.CHINA.getCountry())) {
            ibtn_sina.setVisibility(View.VISIBLE);
            ibtn_facebook.setVisibility(View.GONE);
        } else {
            ibtn_sina.setVisibility(View.GONE);
            ibtn_facebook.setVisibility(View.VISIBLE);
        }

        SpannableString title = null;
        SpannableString content = null;
        Resources res = context.getResources();
        // A type other than the two constants leaves title and content null, so both text views
        // show no text.
        switch (mType) {
            case TYPE_NOTICE:
                title = new SpannableString(res.getString(R.string.share_title_notice));
                content = new SpannableString(res.getString(R.string.share_content_notice));
                ForegroundColorSpan span = new ForegroundColorSpan(res.getColor(R.color.whiteGreen));
                // Notice text is colored from its first line break to the end; the string resource
                // must contain a line break, since indexOf returns -1 otherwise and setSpan
                // rejects it.
                int spanIndex = content.toString().indexOf("\n");
                content.setSpan(span, spanIndex, content.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                break;
            case TYPE_UPLOAD:
                title = new SpannableString(res.getString(R.string.share_title_upload));
                span = new ForegroundColorSpan(res.getColor(R.color.whiteGreen));
                // Upload type colors the whole title and, in a second color, the whole text.
                title.setSpan(span, 0, title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                content = new SpannableString(res.getString(R.string.share_content_upload));
                span = new ForegroundColorSpan(res.getColor(R.color.colorPrimaryDark));
                content.setSpan(span, 0, content.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                break;
        }

        tv_title.setText(title);
        tv_content.setText(content);


        iv_cancel.setOnClickListener(this);
        ibtn_sina.setOnClickListener(this);
        ibtn_wx.setOnClickListener(this);
        ibtn_facebook.setOnClickListener(this);
        // The title feature must be requested before setContentView, which the platform enforces
        // by throwing otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(v);
    }

    public void setUserInfo(UserInfo userInfo) {
        mUserInfo = userInfo;
        String country = Locale.getDefault().getCountry();
        StringBuilder sb = new StringBuilder();
        // A nickname set earlier replaces the profile user name and gets an @ prefix; mUserInfo
        // must not be null.
        String username = null != mNickname ? "@" + mNickname : mUserInfo.username;
        if (country.equals(Locale.CHINA.getCountry())) {
            sb.append(username).append(" 的留白个人主页");
        } else {
            sb.append(username).append(" WHITE page ");
        }
        // The profile link is the share host followed by the user's domain.
        mTargetURL = "https://share-host.example/" + mUserInfo.domain;
        mContent = sb.toString();
        // Title and text are the same sentence, in Chinese or English by the same country check as
        // the buttons.
        mTitle = sb.toString();
        mIconURL = mUserInfo.icon;
    }

    public void setCardPath(String path) {
        mCardPath = path;
    }

    @Override
    public void onClick(View v) {
        // Dismissing first closes the dialog for every button, including cancel, which returns
        // before any activity starts.
        dismiss();
        Intent intent = new Intent(mContext, ShareActivity.class);
        switch (v.getId()) {
            case R.id.iv_cancel:
                return;
            case R.id.ibtn_sina:
                intent.putExtra(ShareActivity.PLATFORM, ShareActivity.PLATFORM_SINA);
                break;
            case R.id.ibtn_wx:
                intent.putExtra(ShareActivity.PLATFORM, ShareActivity.PLATFORM_CIRCLE);
                break;
            case R.id.ibtn_facebook:
                intent.putExtra(ShareActivity.PLATFORM, ShareActivity.PLATFORM_FACEBOOK);
                break;
        }

        // Notice shares send a link with title, text and icon; any other type sends the card image
        // path with title and text.
        if (TYPE_NOTICE == mType) {
            intent.putExtra(ShareActivity.TITLE, mTitle);
            intent.putExtra(ShareActivity.CONTENT, mContent);
            intent.putExtra(ShareActivity.ICON_URL, mIconURL);
            intent.putExtra(ShareActivity.TARGET_URL, mTargetURL);
        } else {
            intent.putExtra(ShareActivity.CARD_PATH, mCardPath);
            intent.putExtra(ShareActivity.CONTENT, mContent);
            intent.putExtra(ShareActivity.TITLE, mTitle);
        }
        mContext.startActivity(intent);
    }

    public void setSinaNickname(String nickname) {
        mNickname = nickname;
    }

    public void setContent(String content) {
        // Overrides the text from setUserInfo only if called after it.
        mContent = content;
    }
}
