/*
 * Runs share flows against the server set up by ServerTest: it signs in as user 1001, opens a
 * screen, taps its share button and works with the ShareDialog that appears. The first test reads
 * user 1002's record from the server and checks which platform buttons the dialog shows under the
 * default and the CHINA locale. It follows the circle button through ShareActivity to the share
 * the server recorded. The second test waits for the application's account status to bring a Weibo
 * nickname and checks that the share title carries it.
 */
package com.draviria.android.whiteandroid.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.ServerTest;
import com.draviria.android.whiteandroid.activity.MainActivity;
import com.draviria.android.whiteandroid.activity.ShareActivity;
import com.draviria.android.whiteandroid.activity.WhiteListActivity;
import com.draviria.android.whiteandroid.bean.UserInfo;
import com.google.gson.Gson;
import com.phillipcalvin.iconbutton.IconButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Locale;

/** ShareDialog, a user's page shared as a link. */
public class ShareDialogTest extends ServerTest {

    /** Shown at its layout's width, each label whole on one line (text of its real width). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void userPageIsSharedAsALink() throws Exception {
        // Every step below runs as user 1001, signed in before any screen is built.
        signIn("1001", "alice-token");
        // The data object of user 1002 as seen by 1001, turned into the UserInfo that
        // WhiteListActivity reads from its intent.
        String bob = call("GET", "/api/user/show?take_id=1001&to_take_id=1002", null).getJSONObject("data").toString();
        Intent page = new Intent(RuntimeEnvironment.getApplication(), WhiteListActivity.class)
                .putExtra("position", 0).putExtra("user_info", new Gson().fromJson(bob, UserInfo.class));
        WhiteListActivity list = Robolectric.buildActivity(WhiteListActivity.class, page).setup().get();
        // On this screen, iv_right_btn opens the share dialog, which Robolectric then returns as
        // the latest dialog.
        list.findViewById(R.id.iv_right_btn).performClick();
        ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.ibtn_facebook.getVisibility());
        // Under the default test locale, Facebook shows and Sina is hidden; the CHINA block below
        // expects the reverse.
        assertEquals(View.GONE, dialog.ibtn_sina.getVisibility());
        // The NATIVE graphics mode gives real text widths, and advancing the looper 100 ms lets
        // the layout pass run before any width is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // laid out
        View content = (View) dialog.tv_title.getParent();
        // The content is 280 dp wide; at a density of 1.5, for example, that is Math.round(420.0)
        // = 420 pixels.
        assertEquals(Math.round(280 * content.getResources().getDisplayMetrics().density), content.getWidth());
        assertEquals(list.getString(R.string.share_circle), dialog.ibtn_wx.getText().toString());
        for (IconButton button : new IconButton[]{dialog.ibtn_facebook, dialog.ibtn_wx}) {
            // Each checked label must fit on one line at the measured width.
            button.onPreDraw(); // lays its label out, as its first drawing does
            assertEquals(1, button.getLineCount());
        }
        dialog.ibtn_wx.performClick();

        Intent intent = shadowOf(list).getNextStartedActivity();
        // The circle button starts ShareActivity with platform 2; Sina and Facebook below give 3
        // and 4.
        assertEquals(2, intent.getIntExtra("platform", 0));
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // The test waits until ShareActivity is finishing before it reads the share the server
        // recorded.
        waitFor(share::isFinishing);
        JSONObject shared = call("GET", "/umeng/shares", null).getJSONArray("data").getJSONObject(0);
        assertEquals("WEIXIN_CIRCLE", shared.getString("platform"));
        // The expected title keeps its trailing space.
        assertEquals("Bob WHITE page ", shared.getString("title"));
        assertEquals("https://share-host.example/bobcards", shared.getString("target_url"));
        assertEquals(base + "/files/seed/bob.png", shared.getString("image"));

        dialog.ibtn_facebook.performClick();
        // getNextStartedActivity removes each intent it returns, so this reads the Facebook start
        // and not the earlier circle one.
        assertEquals(4, shadowOf(list).getNextStartedActivity().getIntExtra("platform", 0));
        // The default locale is shared by the whole JVM, so it is saved here and restored in
        // finally for the tests that follow.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.CHINA);
        try {
            // Built directly on the open list screen with TYPE_NOTICE; its Sina click starts an
            // activity from that same screen.
            ShareDialog china = new ShareDialog(list, ShareDialog.TYPE_NOTICE);
            assertEquals(View.VISIBLE, china.ibtn_sina.getVisibility());
            assertEquals(View.GONE, china.ibtn_facebook.getVisibility());
            china.ibtn_sina.performClick();
            assertEquals(3, shadowOf(list).getNextStartedActivity().getIntExtra("platform", 0));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** The timeline's share names the user's bound Weibo account, as LaunchActivity fetched it. */
    @Test
    public void timelineShareNamesTheBoundWeiboAccount() throws Exception {
        signIn("1001", "alice-token");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The account status is requested by hand, and the nickname arrives later, so the test
        // polls for it before sharing.
        main.mApplication.getAccountStatus(main, null);
        waitFor(() -> main.mApplication.getSinaNickname() != null);
        main.findViewById(R.id.iv_share).performClick();
        ((ShareDialog) ShadowDialog.getLatestDialog()).ibtn_wx.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The title starts with the Weibo nickname prefixed by @, and the link ends in the user's
        // name.
        assertEquals("@alice_wb WHITE page ", intent.getStringExtra("title"));
        assertEquals("https://share-host.example/alice", intent.getStringExtra("target_url"));
    }
}
