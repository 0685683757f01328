/*
 * Runs ShareActivity for Sina and Facebook. Sina shares go through the test server, which records
 * the statuses it receives and returns them at /weibo/statuses. Facebook shares open the SDK's
 * FacebookActivity, which is built here and whose result is fed back. Each case starts
 * ShareActivity with a platform extra and optional card_path, content and target_url, then waits
 * for it to finish. The Sina tests cover the first sign-in storing a token in AccessTokenKeeper,
 * reuse of that token, a token the server refuses, and an expired sign-in routed through
 * LoginProxyActivity.
 */
package com.draviria.android.whiteandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.ServerTest;
import com.draviria.android.whiteandroid.utils.LBitmapUtil;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.utils.AccessTokenKeeper;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** ShareActivity: Sina through the Weibo stand-in, Facebook through its SDK. */
public class ShareActivityTest extends ServerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Intent share(int platform) {
        return new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).putExtra("platform", platform);
    }

    private String cardPath() {
        // Saves a 32 by 45 bitmap to the cache directory and returns its path, for use as
        // card_path.
        return LBitmapUtil.saveImageToCacheDir(app, Bitmap.createBitmap(32, 45, Bitmap.Config.ARGB_8888));
    }

    private ActivityController<ShareActivity> start(Intent intent) {
        return Robolectric.buildActivity(ShareActivity.class, intent).setup();
    }

    private JSONArray weibo() throws Exception {
        return call("GET", "/weibo/statuses", null).getJSONArray("data");
    }

    @Test
    public void sinaSignsInOnceThenUsesTheStoredToken() throws Exception {
        ShareActivity first = start(share(ShareActivity.PLATFORM_SINA).putExtra("card_path", cardPath()).putExtra("content", "Night bus")).get();
        waitFor(first::isFinishing);
        // The first share signs in and leaves a valid token stored.
        assertTrue(AccessTokenKeeper.readAccessToken(app).isSessionValid());
        assertEquals("Night bus", weibo().getJSONObject(0).getString("text"));
        // The photo was uploaded, so its address lies under the server's /files/.
        assertTrue(weibo().getJSONObject(0).getString("pic").startsWith(base + "/files/"));

        // a link: text and page address, with the kept token (same Weibo user, no new sign-in)
        ShareActivity link = start(share(ShareActivity.PLATFORM_SINA).putExtra("content", "Alice WHITE page ")
                .putExtra("target_url", "https://share-host.example/alice")).get();
        waitFor(link::isFinishing);
        // The posted text is the content with the target_url appended.
        assertEquals("Alice WHITE page https://share-host.example/alice", weibo().getJSONObject(1).getString("text"));
        // The same uid on both statuses shows that the stored token was reused.
        assertEquals(weibo().getJSONObject(0).getString("uid"), weibo().getJSONObject(1).getString("uid"));

        // a kept token that Weibo does not know is refused
        Oauth2AccessToken unknown = AccessTokenKeeper.readAccessToken(app);
        // Overwriting the stored token with one the server does not know makes the next share
        // fail.
        unknown.setToken("unknown");
        AccessTokenKeeper.writeAccessToken(app, unknown);
        ShareActivity refused = start(share(ShareActivity.PLATFORM_SINA).putExtra("content", "x").putExtra("target_url", "y")).get();
        waitFor(refused::isFinishing);
        assertEquals(app.getString(R.string.share_fail), ShadowToast.getTextOfLatestToast());
        // The refused share added no status, so the count stays at 2.
        assertEquals(2, weibo().length());
    }

    @Test
    public void anExpiredSignInAsksToSignInAgainThroughLoginProxy() throws Exception {
        MockWebServer weibo = new MockWebServer();
        // A sign-in reply with expires_in 0 gives a token that has already expired, and the share
        // then asks to sign in with a dialog.
        weibo.enqueue(new MockResponse().setBody("{\"code\":1,\"data\":{\"uid\":\"u\",\"access_token\":\"t\",\"expires_in\":0}}"));
        weibo.start();
        // Only this one reply is queued, so white.server is set back to base once the dialog has
        // appeared.
        System.setProperty("white.server", weibo.url("/").toString());
        ShareActivity share = start(share(ShareActivity.PLATFORM_SINA).putExtra("card_path", cardPath()).putExtra("content", "Again")).get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        weibo.shutdown();
        System.setProperty("white.server", base);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !ask.isShowing());

        ShadowActivity.IntentForResult signIn = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(LoginProxyActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // Action 1 goes to LoginProxyActivity, which is built from that same intent and finishes
        // with RESULT_OK.
        assertEquals(1, signIn.intent.getIntExtra("action", 0));
        LoginProxyActivity proxy = Robolectric.buildActivity(LoginProxyActivity.class, signIn.intent).setup().get();
        waitFor(proxy::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(proxy).getResultCode());

        // Delivering RESULT_OK back to ShareActivity resumes the share, which now posts to the
        // server.
        shadowOf(share).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        waitFor(share::isFinishing);
        assertEquals("Again", weibo().getJSONObject(0).getString("text"));
    }

    /**
     * The served Facebook SDK answers through FacebookActivity; with no Facebook app on this host
     * a photo cannot be shown and it reports an error. Coming back (the second resume) also closes.
     */
    @Test
    public void facebookReportsBackAndTheSecondResumeCloses() throws Exception {
        ActivityController<ShareActivity> controller = start(share(ShareActivity.PLATFORM_FACEBOOK).putExtra("card_path", cardPath()));
        ShareActivity share = controller.get();
        // The share starts FacebookActivity for a result right away, without finishing.
        ShadowActivity.IntentForResult dialog = shadowOf(share).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", dialog.intent.getComponent().getClassName());
        assertFalse(share.isFinishing());
        Activity facebook = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass("com.facebook.FacebookActivity").asSubclass(Activity.class), dialog.intent).setup().get();
        controller.pause();
        // Paused as when another activity covers it, the share is then given FacebookActivity's
        // own result code and intent.
        shadowOf(share).receiveResult(dialog.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        assertTrue(share.isFinishing());
        assertEquals(app.getString(R.string.share_fail), ShadowToast.getTextOfLatestToast());

        // A fresh share stays open after its first resume; the pause and second resume, as on
        // coming back, finish it.
        ActivityController<ShareActivity> returning = start(share(ShareActivity.PLATFORM_FACEBOOK).putExtra("card_path", cardPath()));
        assertFalse(returning.get().isFinishing());
        returning.pause().resume();
        assertTrue(returning.get().isFinishing());
    }
}
