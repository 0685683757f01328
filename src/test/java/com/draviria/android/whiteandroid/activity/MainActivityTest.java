/*
 * Exercises MainActivity signed in as take_id 1001. It covers the presents page and its pager, the
 * live entry driven by the server's onAir config, and pushes queued on the server that turn into
 * notifications and toasts. It also covers the hand-over to LaunchActivity when no user is signed
 * in, and the storage permission prompt. signedInMain signs in, builds the activity and drains the
 * main looper; open checks a navigation entry and drains it again; renderCard plays the web view's
 * progress callbacks and advances the clock. Network work finishes off the main thread, so results
 * are awaited with waitFor before any assertion.
 */
package com.draviria.android.whiteandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.ServerTest;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.reactfragment.ReactFragment;
import com.facebook.react.ReactRootView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * MainActivity after sign-in: presents, the live page and pushes; and its start without
 * a signed-in user.
 */
public class MainActivityTest extends ServerTest {

    @Test
    public void presentPageShowsThePresentsAndOneOpensPresentsActivity() throws Exception {
        MainActivity main = signedInMain().get();
        // The present entry starts hidden, yet open can still select it by checking it in the
        // group.
        assertEquals(View.GONE, main.rb_present.getVisibility());
        open(main, R.id.rb_present);
        View page = main.mPresnetFragment.getView();
        ViewPager pager = (ViewPager) page.findViewById(R.id.viewpager);
        waitFor(() -> pager.getAdapter() != null);
        // Two presents come from the server, giving one pager page and one indicator dot each.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((ViewGroup) page.findViewById(R.id.indicator)).getChildCount());
        View first = pager.getChildAt(0);
        assertEquals("Postcard set", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
        // the online config says onAir "NO": no live entry
        assertEquals(View.GONE, main.rb_live.getVisibility());

        // the card renders in the web view, then shows as a picture; the web engine is absent on
        // this host, so its part (the view's frame, the page loads) is played here
        View progress = page.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        View web = first.findViewById(R.id.webView);
        View frame = (View) web.getParent();
        // Giving the web view the frame's width and height lets the capture draw; without a size
        // nothing is drawn, which is the failure case in the next test.
        web.setRight(frame.getWidth());
        web.setBottom(frame.getHeight());
        renderCard(pager);
        assertEquals(View.GONE, progress.getVisibility());
        assertNotNull(((ImageView) first.findViewById(R.id.iv_card)).getDrawable());

        // The make button on the first page starts PresentsActivity, which is built from that
        // intent to check that it loads the same two presents.
        first.findViewById(R.id.rl_make).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PresentsActivity presents = Robolectric.buildActivity(PresentsActivity.class, next).setup().get();
        waitFor(() -> presents.viewpager.getAdapter() != null);
        assertEquals(2, presents.viewpager.getAdapter().getCount());
    }

    @Test
    public void failedCardPictureRebuildsThePagerOnUnhideOrResume() throws Exception {
        ActivityController<MainActivity> c = signedInMain();
        MainActivity main = c.get();
        open(main, R.id.rb_present);
        ViewPager pager = (ViewPager) main.mPresnetFragment.getView().findViewById(R.id.viewpager);
        waitFor(() -> pager.getAdapter() != null);
        // Kept so the adapter can be compared by identity later on.
        PagerAdapter loaded = pager.getAdapter();
        open(main, R.id.rb_timeline);
        open(main, R.id.rb_present);
        // After a load with no failed picture, switching away and back keeps the same adapter.
        assertSame(loaded, pager.getAdapter());

        // the web view has no size on this host, so nothing is drawn: the picture failed
        renderCard(pager);
        assertEquals(View.VISIBLE, main.mPresnetFragment.getView().findViewById(R.id.progressBar).getVisibility());
        open(main, R.id.rb_timeline);
        open(main, R.id.rb_present);
        PagerAdapter rebuilt = pager.getAdapter();
        // After the failed picture, showing the page again builds a new adapter with the same two
        // presents.
        assertNotSame(loaded, rebuilt);
        assertEquals(2, rebuilt.getCount());
        // Pausing and resuming builds yet another adapter, with the count still 2.
        c.pause().resume();
        assertNotSame(rebuilt, pager.getAdapter());
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void onAirShowsLiveWhichOpensTheLivePageAndTakesKeyUpFirst() throws Exception {
        // Restarts the server with onAir set to YES in its config, so the live entry appears.
        restartServer(seed -> seed.getJSONObject("leancloud").getJSONObject("config").put("onAir", "YES"));
        MainActivity main = signedInMain().get();
        waitFor(() -> main.rb_live.getVisibility() == View.VISIBLE);

        // The live page is opened with the app marked debuggable; the menu key-up below is then
        // consumed and shows a dialog.
        main.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        open(main, R.id.rb_live);
        ReactFragment live = (ReactFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(live.isVisible());
        ViewGroup root = (ViewGroup) live.getView().findViewById(R.id.fl_react);
        assertEquals("WhiteEventWarmUp", ((ReactRootView) root.getChildAt(0)).getJSModuleName());

        // onKeyUp returns true, so the key was handled and the live page's dialog opened.
        assertTrue(main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Pushes queued before the start and while the main screen is open: notified in the channel, and toasted. */
    @Test
    public void pushQueuedForTheUserShowsANotification() throws Exception {
        // Queued before sign-in, so this push is waiting when the main screen starts.
        queuePush("1001", "{\"title\":\"White\",\"alert\":\"Bob sent you a card\"}");
        signedInMain();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("White", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bob sent you a card", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's channel id must name a channel that exists on the manager.
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        assertEquals("Bob sent you a card", ShadowToast.getTextOfLatestToast());

        queuePush("1001", "{\"title\":\"Chen\",\"alert\":\"Chen follows you\"}");
        queuePush("1001", "{\"title\":\"Dana\",\"alert\":\"Dana sent you a card\"}");
        // The 1002 push is for another user and must stay queued; this is checked at the end.
        queuePush("1002", "{\"title\":\"White\",\"alert\":\"For Bob\"}");
        // The clock is advanced and real threads are given time twice, so both later pushes are
        // fetched and shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> ShadowToast.showedToast("Chen follows you") && ShadowToast.showedToast("Dana sent you a card"));
        settle(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle(300);
        // Ids are random in 0..999, so a push may replace another's notification; the last one shows.
        assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(
                shown -> "Dana".equals(shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())));
        // Pushes that were delivered are gone from 1001's queue, while 1002's single push remains.
        assertEquals(0, call("GET", "/1.1/push/1001", null).getJSONArray("data").length());
        assertEquals(1, call("GET", "/1.1/push/1002", null).getJSONArray("data").length());
    }

    @Test
    public void withoutASignedInUserHandsOverToLaunch() {
        // With no user info, MainActivity starts LaunchActivity and finishes during setup.
        WhiteApplication.mUserInfo = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** The start asks for storage; a prompt cut short (empty answers) is cancelled and the screen stays. */
    @Test
    public void interruptedStoragePromptIsCancelled() throws Exception {
        MainActivity main = signedInMain().get();
        assertEquals(MainActivity.CODE_FOR_WRITE_PERMISSION, shadowOf(main).getLastRequestedPermission().requestCode);
        // Empty arrays, as from an interrupted prompt, must not finish the screen.
        main.onRequestPermissionsResult(MainActivity.CODE_FOR_WRITE_PERMISSION, new String[0], new int[0]);
        assertFalse(main.isFinishing());
    }

    private ActivityController<MainActivity> signedInMain() throws Exception {
        signIn("1001", "alice-token");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Drains the main looper so work posted during startup has run before a test inspects the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Checks the menu entry, as a tap on it does, and lets the page come up. */
    private void open(MainActivity main, int entry) {
        // Checking the group fires its change listener as a tap would, without any touch events.
        main.rg_navigate.check(entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first page's web view loads its card (its client hears 100% twice), then 2 s pass. */
    private void renderCard(ViewPager pager) {
        WebView web = (WebView) pager.getChildAt(0).findViewById(R.id.webView);
        WebChromeClient client = shadowOf(web).getWebChromeClient();
        client.onProgressChanged(web, 100);
        client.onProgressChanged(web, 100);
        // The 2000 ms advance covers the delay before the rendered card is turned into a picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    private void queuePush(String channel, String json) throws Exception {
        // Posts the JSON to the server's push queue for that channel; any reply other than 200
        // fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/1.1/push/" + channel).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }
}
