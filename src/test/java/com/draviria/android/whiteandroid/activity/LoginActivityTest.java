/*
 * Drives LoginActivity through Robolectric against the server that ServerTest provides. Each test
 * types into the activity's fields, clicks its button, then checks the login cache, the latest
 * toast and the next started activity. Server replies are handled off the main thread, so every
 * check after a click that reaches the server first waits with waitFor for a visible result, such
 * as the activity finishing or a toast appearing.
 */
package com.draviria.android.whiteandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.ServerTest;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.utils.CacheUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-in: a good take_id and token open MainActivity; anything else stays with a message.
 */
public class LoginActivityTest extends ServerTest {

    @Test
    public void goodLoginSavesCacheAndOpensMainWithTheUsersName() throws Exception {
        // Starts with no user info, so the name checked at the end can only come from this
        // sign-in.
        WhiteApplication.mUserInfo = null;
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.et_take_id.setText("1001");
        a.et_token.setText("alice-token");
        a.btn_login.performClick();
        // The request is asynchronous, and the activity finishing is the sign that the reply was
        // handled, so the cache is read only after it.
        waitFor(() -> a.isFinishing());

        Context app = RuntimeEnvironment.getApplication();
        assertEquals("1001", CacheUtil.getLoginCache(app).get(CacheUtil.TAKE_ID));
        assertEquals("alice-token", CacheUtil.getLoginCache(app).get(CacheUtil.ACCESS_TOKEN));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Building MainActivity from the intent the login started lets the test check the
        // signed-in user's name, "Alice" for take_id 1001.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Alice", main.tv_username.getText().toString());
    }

    @Test
    public void emptyFieldOrRejectedLoginShowsAMessageAndStays() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.et_take_id.setText("1001");
        // Only the take_id is filled, so the click is rejected at once with the empty-field toast
        // and there is nothing to wait for.
        a.btn_login.performClick();
        assertEquals(a.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());

        a.et_token.setText("wrong-token");
        a.btn_login.performClick();
        // The rejection is awaited by its toast text; after it, nothing may be cached and no
        // activity may have been started.
        waitFor(() -> "wrong take_id or token".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertFalse(CacheUtil.hasLoginCache(RuntimeEnvironment.getApplication()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // an answer that is not JSON fails as a network error does
        answerNotJson();
        // The right token is used here, so only the unreadable reply can make this attempt fail.
        a.et_token.setText("alice-token");
        a.btn_login.performClick();
        waitFor(() -> a.getString(R.string.error_network).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
    }
}
