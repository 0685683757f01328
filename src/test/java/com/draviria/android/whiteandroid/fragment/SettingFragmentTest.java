/*
 * Drives the setting page of MainActivity for signed-in user 1001: its links to account settings
 * and drafts, the public-cards switch and sign-out. The switch is checked by sending a card
 * through MainActivity's send-card intent and reading two timelines from the server. The signed-in
 * user's own timeline shows the new card, while user 1002's view of user 1001 does not. mMain
 * keeps the activity so the @After step can unregister it through FollowingPeopleActivityTest's
 * helper.
 */
package com.draviria.android.whiteandroid.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.ServerTest;
import com.draviria.android.whiteandroid.activity.AccountSettingActivity;
import com.draviria.android.whiteandroid.activity.DraftsActivity;
import com.draviria.android.whiteandroid.activity.FollowingPeopleActivityTest;
import com.draviria.android.whiteandroid.activity.LoginActivity;
import com.draviria.android.whiteandroid.activity.MainActivity;
import com.draviria.android.whiteandroid.bean.CallHandlerParameter;
import com.draviria.android.whiteandroid.config.Constants;
import com.draviria.android.whiteandroid.utils.CacheUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The setting page.
 */
public class SettingFragmentTest extends ServerTest {
    private MainActivity mMain;

    @After
    public void unregister() {
        // Uses the shared helper from FollowingPeopleActivityTest to undo what the main activity
        // registered, so it does not outlive the test.
        FollowingPeopleActivityTest.unregister(mMain);
    }

    private String next() {
        // Consumes the next started activity and returns its class name.
        return shadowOf(mMain).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void opensScreensSwitchesPublicCardsAndSignsOut() throws Exception {
        signIn("1001", "alice-token");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = c.get();
        mMain.findViewById(R.id.rb_setting).performClick();
        // Lets the fragment transaction of the tab click run before the fragments are searched.
        settle(100);
        SettingFragment page = null;
        for (Fragment f : mMain.getFragmentManager().getFragments()) {
            // Picks the visible SettingFragment; page stays null if none is shown, and the click
            // below then throws.
            if (f instanceof SettingFragment && f.isVisible()) page = (SettingFragment) f;
        }

        page.tv_account.performClick();
        assertEquals(AccountSettingActivity.class.getName(), next());
        page.tv_drafts.performClick();
        assertEquals(DraftsActivity.class.getName(), next());

        // Public cards off: the next card sent goes out hidden.
        assertTrue(page.sc_public_card.isChecked());
        // The click turns public cards off for the next card sent.
        page.sc_public_card.performClick();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a real 64x64 PNG into the cache directory for the card image.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CallHandlerParameter card = new CallHandlerParameter();
        card.imgUrl = photo.getPath();
        card.themeName = Constants.TEMPLATES[0];
        card.username = "Alice";
        card.assignTo = "";
        card.date = "2026-12-18";
        card.textareas[0].content = "Quiet card";
        // newIntent hands the send-card request to the already running activity, as a second start
        // of it would.
        c.newIntent(new Intent(mMain, MainActivity.class).putExtra(MainActivity.ACTION, MainActivity.ACTION_SEND_CARD)
                .putExtra(MainActivity.CALL_HANDLER_PARAMETER, card));
        // The lambda wraps the checked exception of call in an AssertionError, so a failed request
        // ends the test.
        waitFor(() -> {
            try {
                return call("GET", "/api/status/user_timeline?take_id=1001&access_token=alice-access", null)
                        .toString().contains("Quiet card");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Seen by user 1002, user 1001's timeline lacks the card, so it went out hidden.
        assertFalse(call("GET", "/api/status/user_timeline?take_id=1002&access_token=bob-access&to_take_id=1001", null)
                .toString().contains("Quiet card"));

        // Sign out: the login cache goes and the login screen takes over.
        page.btn_logout.performClick();
        // Signing out removes the login cache, starts the login screen and finishes the main
        // activity.
        assertFalse(CacheUtil.hasLoginCache(mMain));
        assertEquals(LoginActivity.class.getName(), next());
        assertTrue(mMain.isFinishing());
    }
}
