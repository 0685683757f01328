/*
 * Checks the follow switch of WhiteListActivity against the test server that ServerTest provides,
 * comparing the switch with the server's own friend list. Each test signs in and fetches the
 * viewed user as the viewer sees them. It then opens the activity with that user at list position
 * 2 and, when asked, loads the account status before the switch is used. The test object
 * subscribes to the default EventBus around each test, so every FollowStatus the activity posts
 * lands in mHeard. The static main account is cleared first, so only openPage's status request can
 * fill it.
 */
package com.draviria.android.whiteandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.ServerTest;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.bean.FollowStatus;
import com.draviria.android.whiteandroid.bean.UserInfo;
import com.draviria.android.whiteandroid.widget.BindHintDialog;
import com.draviria.android.whiteandroid.widget.SwitchButton;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import de.greenrobot.event.EventBus;

/**
 * The follow switch on a user's page.
 */
public class WhiteListActivityFollowTest extends ServerTest {
    /**
     * Last FollowStatus heard on the EventBus; null until one arrives, and reset to null by tests
     * that check that no further event comes.
     */
    private FollowStatus mHeard;

    /**
     * EventBus finds this subscriber by its onEvent name and FollowStatus parameter once the test
     * is registered.
     */
    public void onEvent(FollowStatus status) {
        mHeard = status;
    }

    @Before
    public void noAccountStatus() {
        // Clears the static main account so a status loaded by an earlier test cannot leak in;
        // openPage's wait then ends only on a fresh status.
        WhiteApplication.mMainAccount = null;
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        // Without this, the default EventBus would keep this test instance registered and deliver
        // later tests' events to it.
        EventBus.getDefault().unregister(this);
    }

    /** The user page as a following row opens it, after the sign-in asked for the account status. */
    private WhiteListActivity openPage(String me, String token, String takeId, boolean status) throws Exception {
        signIn(me, token);
        // The server answers user/show from the signed-in viewer's side; the data object is turned
        // back into JSON text so Gson can build the UserInfo the activity expects.
        UserInfo user = new Gson().fromJson(call("GET", "/api/user/show?take_id=" + me + "&to_take_id=" + takeId, null)
                .getJSONObject("data").toString(), UserInfo.class);
        // Position 2 is the value the activity echoes back in FollowStatus.position, as the first
        // test checks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WhiteListActivity.class)
                .putExtra(WhiteListActivity.POSITION, 2).putExtra(WhiteListActivity.USER_INFO, user);
        final WhiteListActivity activity = Robolectric.buildActivity(WhiteListActivity.class, intent).setup().get();
        if (status) {
            // With status false, the main account stays null from the @Before step, which is the
            // case the last test needs.
            activity.mApplication.getAccountStatus(activity, null);
            waitFor(() -> WhiteApplication.mMainAccount != null);
        }
        // The switch becomes visible only once the page has its follow state, so the tests start
        // from a known switch.
        waitFor(() -> activity.sb_follow.getVisibility() == View.VISIBLE);
        return activity;
    }

    private boolean follows(String me, String access, String takeId) throws Exception {
        // A substring search over the whole friends data: for takeId 1004 it looks for
        // "take_id":"1004" anywhere in it, independent of the activity's view.
        return call("GET", "/api/friendships/friends?take_id=" + me + "&access_token=" + access, null)
                .getJSONObject("data").toString().contains("\"take_id\":\"" + takeId + "\"");
    }

    @Test
    public void followsThenUnfollowsAfterConfirm() throws Exception {
        // Dana has no cards: the switch still shows her follow state.
        WhiteListActivity activity = openPage("1001", "alice-token", "1004", true);
        SwitchButton sb = activity.sb_follow;
        assertFalse(sb.isSelected());

        sb.performClick();
        // The switch does not flip on the click itself; it waits for the server to accept the
        // follow.
        assertFalse(sb.isSelected());
        waitFor(sb::isSelected);
        assertTrue(follows("1001", "alice-access", "1004"));
        assertTrue(mHeard.status);
        assertEquals(2, mHeard.position);

        // Reset so the checks below see only the unfollow's event.
        mHeard = null;
        sb.performClick();
        // Unfollowing first asks for confirmation, so the switch stays selected until the dialog's
        // positive button is pressed.
        assertTrue(sb.isSelected());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !sb.isSelected());
        assertFalse(follows("1001", "alice-access", "1004"));
        assertFalse(mHeard.status);
    }

    @Test
    public void switchRevertsUntilConfirmed() throws Exception {
        WhiteListActivity activity = openPage("1001", "alice-token", "1002", true);
        SwitchButton sb = activity.sb_follow;
        // User 1001 already follows 1002 in the server's data, so the page opens selected.
        waitFor(sb::isSelected);

        // Cancelling the unfollow keeps the switch and the follow.
        sb.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(300);
        assertTrue(sb.isSelected());
        assertTrue(follows("1001", "alice-access", "1002"));

        // A refused unfollow (stale token) keeps it too.
        WhiteApplication.mUserInfo.auth.access_token = "stale";
        sb.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(500);
        assertTrue(sb.isSelected());
        assertTrue(follows("1001", "alice-access", "1002"));
        // Neither the cancelled nor the refused unfollow posted a FollowStatus, so nothing was
        // heard since registration.
        assertNull(mHeard);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text of its real width
    public void inactiveMainAccountShowsBindHintAndNoneDoesNothing() throws Exception {
        // Bob's main account is inactive: the hint shows, at its layout's width, instead of a
        // follow, and leads to the account settings.
        WhiteListActivity activity = openPage("1002", "bob-token", "1003", true);
        // User 1002's main account status makes the click show the bind hint instead of following.
        activity.sb_follow.performClick();
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint instanceof BindHintDialog && hint.isShowing());
        settle(300);
        // The parent of tv_go is the dialog's content view, whose width is measured.
        View content = (View) hint.findViewById(R.id.tv_go).getParent();
        // Expects 280 dp in pixels: at density 1.0 that is 280 px, at 2.0 it is 560 px.
        assertEquals(Math.round(280 * content.getResources().getDisplayMetrics().density), content.getWidth());
        assertFalse(activity.sb_follow.isSelected());
        assertFalse(follows("1002", "bob-access", "1003"));
        // The go button both dismisses the hint and starts the account settings.
        hint.findViewById(R.id.tv_go).performClick();
        assertFalse(hint.isShowing());
        assertEquals(AccountSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Before the account status arrives nothing happens.
        WhiteApplication.mMainAccount = null;
        // Status false: no account status is asked for, so the click below finds no main account
        // and must change nothing.
        WhiteListActivity other = openPage("1001", "alice-token", "1004", false);
        other.sb_follow.performClick();
        settle(300);
        assertFalse(other.sb_follow.isSelected());
        assertFalse(follows("1001", "alice-access", "1004"));
    }
}
