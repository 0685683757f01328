package com.draviria.android.whiteandroid;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVOSCloud;
import com.draviria.android.whiteandroid.bean.Account;
import com.draviria.android.whiteandroid.bean.UserInfo;
import com.draviria.android.whiteandroid.utils.HttpUtil;
import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The application: starts the libraries the app uses and holds the signed-in user's state.
 */
public class WhiteApplication extends Application {
    private static final String LEANCLOUD_APP_ID = "YOUR_LEANCLOUD_APP_ID";
    private static final String LEANCLOUD_CLIENT_KEY = "YOUR_LEANCLOUD_CLIENT_KEY";
    private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

    /**
     * The signed-in user; null until a login succeeds.
     */
    public static UserInfo mUserInfo;
    /**
     * The main (email) account; null until the account status has been fetched.
     */
    public static Account mMainAccount;
    /**
     * The app's version name, sent with requests.
     */
    public static String mVersion;
    /**
     * Whether a card's share menu offers the presents entry; on, as it is their only way in.
     */
    public static boolean mOpenPresents = true;

    /**
     * The bound SNS accounts (account_type 0 Sina, 2 WeChat, 4 Facebook).
     */
    public ArrayList<Account> mAccounts = new ArrayList<>();
    /**
     * 1 when hide mode is on, 0 when off.
     */
    public int mPrivacy;
    /**
     * Whether the main account's activation email has been sent.
     */
    public boolean mSendActivateEmail;
    /**
     * This installation's push id, sent as the device token.
     */
    public String mInstallationId;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            mVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // LeanCloud: queries, online config and push.
        AVOSCloud.initialize(this, LEANCLOUD_APP_ID, LEANCLOUD_CLIENT_KEY);
        mInstallationId = AVInstallation.getCurrentInstallation().getInstallationId();

        // Facebook sharing; the SDK needs the app id before it starts.
        FacebookSdk.setApplicationId(FACEBOOK_APP_ID);
        FacebookSdk.sdkInitialize(this);

        // Screens and fragments report their pages themselves (onPageStart/onPageEnd).
        MobclickAgent.openActivityDurationTrack(false);
    }

    /**
     * Fetches the account status of the signed-in user: the main account, the bound SNS accounts,
     * the privacy setting and whether the activation email went out. On success they are stored
     * in mMainAccount, mAccounts, mPrivacy and mSendActivateEmail, then listener (may be null) is
     * called. The answer arrives on activity's UI thread.
     */
    public void getAccountStatus(Activity activity, final OnGetAccountInfoListener listener) {
        String url = "https://service.example/app/account/status"
                + "?take_id=" + mUserInfo.take_id
                + "&access_token=" + mUserInfo.auth.access_token;
        new HttpUtil(activity).get(url, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
                if (1 == response.code) {
                    JSONObject data = obj.optJSONObject("data");
                    Gson gson = new Gson();
                    mMainAccount = gson.fromJson(data.optJSONObject("main_account").toString(), Account.class);
                    mAccounts = gson.fromJson(data.optJSONArray("accounts").toString(),
                            new TypeToken<ArrayList<Account>>() {
                            }.getType());
                    mPrivacy = data.optInt("privacy");
                    mSendActivateEmail = data.optBoolean("send_activate_email");
                    if (listener != null) {
                        listener.onGetAccountInfo();
                    }
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
            }
        });
    }

    /**
     * The name of the bound Sina Weibo account, or null when none is bound.
     */
    public String getSinaNickname() {
        for (Account account : mAccounts) {
            if (0 == account.account_type && account.has_binded) {
                return account.username;
            }
        }
        return null;
    }

    public interface OnGetAccountInfoListener {
        void onGetAccountInfo();
    }

    /**
     * Hands one object from a screen to the next (e.g. a card list to the card detail).
     */
    public static class DataHolder {
        private static final DataHolder INSTANCE = new DataHolder();
        private Object mData;

        public static DataHolder getInstance() {
            return INSTANCE;
        }

        public Object getData() {
            return mData;
        }

        public void setData(Object data) {
            mData = data;
        }
    }
}
