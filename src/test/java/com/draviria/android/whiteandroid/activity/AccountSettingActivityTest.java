/*
 * Drives AccountSettingActivity against the test server that ServerTest starts for each test. Each
 * test first signs in through LoginActivity so that a fresh account status is fetched, then opens
 * the settings page and lets the looper settle. What the page shows is read through shown, and
 * status asks the server directly to confirm what a click changed there. After a switch asks for a
 * bind screen, the test builds that screen itself and feeds its result back with receiveResult,
 * between pause and resume, as a return from another activity would.
 */
package com.draviria.android.whiteandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.ServerTest;
import com.draviria.android.whiteandroid.WhiteApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Account settings: the main-account panel, the SNS bind switches and hide mode.
 */
public class AccountSettingActivityTest extends ServerTest {

    /** Signs in on the login screen, which also asks for the account status. */
    private void login(String takeId, String token) throws Exception {
        // Cleared first, so the wait below can only end on a value stored by this login and not on
        // one left over.
        WhiteApplication.mMainAccount = null;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.et_take_id.setText(takeId);
        login.et_token.setText(token);
        // The click sends the login request; waitFor then runs the main looper, for up to 10 s,
        // until the status has been stored.
        login.btn_login.performClick();
        waitFor(() -> WhiteApplication.mMainAccount != null);
        // The login screen starts MainActivity for a result, which shows the sign-in itself went
        // through and not only the status call.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** Account settings as the setting page opens it, once the fresh status is shown. */
    private ActivityController<AccountSettingActivity> open() throws Exception {
        // An explicit intent, as the setting page builds it, so the activity gets a component and
        // no extras.
        ActivityController<AccountSettingActivity> c = Robolectric.buildActivity(AccountSettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountSettingActivity.class)).setup();
        // settle rather than waitFor, because the final panel differs by account: half a second of
        // looper time lets the status request answer and the panel update.
        settle(500);
        return c;
    }

    /**
     * Status is read with the access token, not the login token, so the checks depend on the
     * server's data and not on what the screen shows.
     */
    private JSONObject status(String takeId, String access) throws Exception {
        return call("GET", "/app/account/status?take_id=" + takeId + "&access_token=" + access, null).getJSONObject("data");
    }

    private static String shown(AccountSettingActivity a) {
        // Reports the first visible panel in the order ok, inactive, unbound, with its text, e.g.
        // "inactive:" followed by the bound address; "none" when no panel is visible yet.
        return a.ll_ok.getVisibility() == View.VISIBLE ? "ok:" + a.tv_success.getText()
                : a.ll_inactive.getVisibility() == View.VISIBLE ? "inactive:" + a.tv_inactive.getText()
                : a.ll_unbound.getVisibility() == View.VISIBLE ? "unbound" : "none";
    }

    /** Runs the bind screen the switch asked for and comes back with its result. */
    private void runBind(ActivityController<AccountSettingActivity> c, int action) throws Exception {
        AccountSettingActivity a = c.get();
        // The switch's click must already have started the proxy for a result; the asserts pin it
        // to a bind of the expected sign-in action.
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LoginProxyActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(LoginProxyActivity.TYPE_BIND, next.intent.getIntExtra(LoginProxyActivity.TYPE, 0));
        assertEquals(action, next.intent.getIntExtra(LoginProxyActivity.ACTION, 0));
        LoginProxyActivity proxy = Robolectric.buildActivity(LoginProxyActivity.class, next.intent).setup().get();
        // The proxy finishes on its own once its sign-in and bind have answered, so its result
        // code and intent are final only after this wait.
        waitFor(proxy::isFinishing);
        // The result goes in between pause and resume, the order a return from another screen
        // takes, so onActivityResult runs before onResume as on a device.
        c.pause();
        shadowOf(a).receiveResult(next.intent, shadowOf(proxy).getResultCode(), shadowOf(proxy).getResultIntent());
        c.resume();
        // Leaves time for any request the result triggers, such as refreshing the status.
        settle(500);
    }

    @Test
    public void bindsMainAccountActivatesBindsSnsAndHides() throws Exception {
        // User 1003 starts with no main account, so the unbound panel is expected.
        login("1003", "chen-token");
        ActivityController<AccountSettingActivity> c = open();
        AccountSettingActivity a = c.get();
        assertEquals("unbound", shown(a));

        // Unbound: bind an e-mail; back on the screen it shows as inactive.
        a.btn_bind.performClick();
        // btn_bind started the e-mail bind screen for a result; the test fills it in and runs it
        // by hand.
        ShadowActivity.IntentForResult toBind = shadowOf(a).getNextStartedActivityForResult();
        LoginRegisterBindActivity bind = Robolectric.buildActivity(LoginRegisterBindActivity.class, toBind.intent).setup().get();
        bind.et_email.setText("chen@mail.example");
        bind.et_password.setText("secret");
        bind.btn_bind.performClick();
        waitFor(bind::isFinishing);
        c.pause();
        // Only the result code is passed back; the page learns the new address from its own status
        // refresh.
        shadowOf(a).receiveResult(toBind.intent, shadowOf(bind).getResultCode(), null);
        c.resume();
        // Waits for both the inactive panel and the new address, since the panel can change before
        // its text does.
        waitFor(() -> shown(a).startsWith("inactive:") && shown(a).contains("chen@mail.example"));

        // Inactive: ask for the activation e-mail; the button then stays disabled.
        a.btn_activate.performClick();
        // The activation request answers asynchronously; the button is disabled only after that
        // answer, and the server flag below confirms the mail was asked for.
        waitFor(() -> !a.btn_activate.isEnabled());
        assertEquals(a.getString(R.string.account_activate_sent_email), a.btn_activate.getText().toString());
        assertTrue(status("1003", "chen-access").getBoolean("send_activate_email"));

        // Facebook on: signs in and binds, the switch stays on; off: unbinds.
        a.sc_bind_facebook.performClick();
        // The switch does not turn on at the click; it stays off until the bind result comes back,
        // so a cancelled sign-in leaves nothing to revert.
        assertFalse(a.sc_bind_facebook.isChecked());
        runBind(c, LoginProxyActivity.ACTION_FACEBOOK);
        assertTrue(a.sc_bind_facebook.isChecked());
        // After a successful bind no second bind screen may be started.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertTrue(status("1003", "chen-access").toString().contains("\"account_type\":4,\"account_id\":\"facebook-u"));
        a.sc_bind_facebook.performClick();
        // The unbind has no visible panel change, so its toast marks when the server's answer has
        // been handled.
        waitFor(() -> a.getString(R.string.account_setting_unbind_success).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.sc_bind_facebook.isChecked());
        assertFalse(status("1003", "chen-access").toString().contains("facebook-u"));

        // Hide mode on, after its confirm.
        a.sc_hide_mode.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // mPrivacy turns 1 only after the server accepts, and the server's own status is checked
        // as well.
        waitFor(() -> a.mApplication.mPrivacy == 1);
        assertEquals(1, status("1003", "chen-access").getInt("privacy"));
    }

    @Test
    public void activeAccountShowsNameAndBoundSwitchStartsNoBind() throws Exception {
        // User 1001 has an active main account and a bound Sina account in the seed.
        login("1001", "alice-token");
        AccountSettingActivity a = open().get();
        assertTrue(shown(a), shown(a).startsWith("ok:") && shown(a).contains("alice@mail.example"));
        // Sina is bound: the switch is set on and no bind screen opens.
        assertTrue(a.sc_bind_sina.isChecked());
        assertEquals("alice_wb", a.tv_sina.getText().toString());
        // Setting the switch from the loaded status must not count as a user toggle, so no bind
        // screen may start.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertFalse(a.sc_hide_mode.isChecked());
    }

    @Test
    public void switchesRevertWhenCancelledOrRefused() throws Exception {
        login("1001", "alice-token");
        AccountSettingActivity a = open().get();

        // A cancelled WeChat sign-in leaves the switch off.
        a.sc_bind_weixin.performClick();
        ShadowActivity.IntentForResult toProxy = shadowOf(a).getNextStartedActivityForResult();
        // A cancelled result without running the proxy at all: the switch must stay off.
        shadowOf(a).receiveResult(toProxy.intent, Activity.RESULT_CANCELED, null);
        assertFalse(a.sc_bind_weixin.isChecked());

        // Cancelling hide mode puts the switch back.
        a.sc_hide_mode.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A short settle lets the dismissed dialog's handler put the switch back.
        settle(100);
        assertFalse(a.sc_hide_mode.isChecked());

        // Refused by the server (stale token): the Sina switch comes back on without a bind, and
        // hide mode is not taken as on.
        WhiteApplication.mUserInfo.auth.access_token = "stale";
        // With the token made stale the server refuses the unbind, so the switch comes back on; no
        // bind screen starts, and the server still lists the Sina binding.
        a.sc_bind_sina.performClick();
        waitFor(a.sc_bind_sina::isChecked);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertTrue(status("1001", "alice-access").toString().contains("sina-2001"));
        a.sc_hide_mode.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Half a second for the refused hide-mode request to answer; privacy stays 0 both on the
        // page and on the server.
        settle(500);
        assertEquals(0, a.mApplication.mPrivacy);
        assertEquals(0, status("1001", "alice-access").getInt("privacy"));
    }
}
