/*
 * Uploads image bytes in two steps. A GET to the app server asks for an upload token for a bucket
 * and key; on code 1 the bytes are put to Qiniu with UploadManager using that token. Either step's
 * outcome reaches the caller's UpCompletionHandler. genarateToken separately builds a random MD5
 * hex string from a token.
 */
package com.draviria.android.whiteandroid.utils;

import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.activity.BaseActivity;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Calendar;

import org.json.JSONObject;

public class ImageUploadUtil {

    /**
     * These are values for the bucketName argument.
     */
    public static final String BUCKET_NAME_WHITE = "white";
    public static final String BUCKET_NAME_WHITE_IC = "white-ic";
    public static final String BUCKET_NAME_WHITE_VIDEO = "white-video";

    public static void uploadImage(final BaseActivity activity, String bucketName,
                                      final byte[] imageData, final String key,
                                      final UpCompletionHandler handler) {

        HttpUtil http = new HttpUtil(activity);
        // The query carries the app version and the signed-in user's access token, so
        // WhiteApplication.mUserInfo and its auth must be set before this is called.
        String url = String.format("https://app-server.example/app/cloud/token?bucket_name=%s&version=%s&key=%s&access_token=%s",
                bucketName , WhiteApplication.mVersion , key, WhiteApplication.mUserInfo.auth.access_token);
        http.get(url, new HttpUtil.HttpCallback() {

            @Override
            public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
                // A code of 1 means the token was issued. Any other code shows a toast and is
                // reported to handler as an invalid token.
                if (1 == response.code) {
                    // The token is read from data.token in the reply.
                    String token = obj.optJSONObject("data").optString("token");
                    uploadImageToQiNiu(activity, key, token, imageData, handler);
                } else {
                    activity.showToast(response.message);
                    handler.complete(key, ResponseInfo.invalidToken(response.message), null);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                // Failures here come from HttpUtil, which has already shown its network-error
                // toast.
                handler.complete(e.getMessage(), ResponseInfo.fileError(e), null);
            }
        });
    }

    public static void uploadImageToQiNiu(final BaseActivity activity, String key, String token,
                                     byte[] imageData, UpCompletionHandler handler) {
        // With white.server set, the upload goes to that host (Qiniu's form upload posts to "/"),
        // found by the system's name lookup rather than the SDK's own DNS servers.
        String server = System.getProperty("white.server");
        // Without the property, UploadManager uses its default configuration.
        UploadManager um = server == null ? new UploadManager() : new UploadManager(new Configuration.Builder()
                .zone(new Zone(new ServiceAddress(server), new ServiceAddress(server))).dns(null).build());
        // The upload is labelled image/png whatever the bytes hold, and progress updates are
        // ignored.
        um.put(imageData, key, token, handler, new UploadOptions(null,
                "image/png", false, new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {}
        }, null));
    }

    /**
     * Returns the MD5 of "android" plus a random number from 0 to 999, the current time in
     * milliseconds, and the token. For example, random 7, time 1000 and token "t" hash
     * "android71000t". The result differs per call and is "" if hashing fails.
     */
    public static String genarateToken(String token){
        SecureRandom ran = new SecureRandom();
        int ranInt = ran.nextInt(1000);
        String time = Calendar.getInstance().getTimeInMillis() + "";
        return MessageDigestUtil.md5("android" + ranInt + time + token);
    }
}
