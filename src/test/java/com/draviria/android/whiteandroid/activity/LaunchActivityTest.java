/*
 * Tests where the launch screen leads and when, driving its Handler clock through the main looper.
 * The default screen moves on after about three seconds, to the guide on the first start and
 * afterwards to login, or to main with a cached login. A custom screen is taken from the
 * AndroidLaunchScreen records the test server returns, after it asks for storage and then
 * location. A matching file in the download folder is shown, while a file not on disk is queued
 * with DownloadManager and other files are deleted. launch() returns only once the move message is
 * scheduled, so idle() times are counted from the point where the server's trigger answer has
 * arrived.
 */
package com.draviria.android.whiteandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.ServerTest;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.utils.AppUtil;
import com.draviria.android.whiteandroid.utils.CacheUtil;
import com.draviria.android.whiteandroid.utils.HttpUtil;
import com.draviria.android.whiteandroid.utils.Permissions;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The app's start: the default and the custom launch screen and where each leads.
 */
public class LaunchActivityTest extends ServerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Folder in the app's external files where launch screen images are kept and downloaded.
     */
    private final File downloads = app.getExternalFilesDir("/whiteDownloads");

    @Test
    public void defaultScreenOpensGuideFirstThenLoginWithoutCache() throws Exception {
        LaunchActivity first = launch().get();
        // The default wait ends between 2.9 and 3.1 s; the first start goes to the guide.
        idle(2900);
        assertNull(nextStarted());
        idle(200);
        assertEquals(GuideActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // A second start is no longer the first; with no login cache it goes to login.
        launch();
        idle(3100);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void cachedLoginOpensMainAndBackWaitsForAFailedLogin() throws Exception {
        // Called for its effect, so that the start below is not taken as the first and does not
        // lead to the guide.
        AppUtil.isFirstLaunch(app);
        cacheLogin("alice-token");
        LaunchActivity launch = launch().get();
        pressBack(launch);
        // Back does not close the screen while the cached login may still succeed.
        assertFalse(launch.isFinishing());
        idle(3100);
        // The cached login is checked with the server, so the move to main comes after the answer
        // arrives.
        waitFor(() -> launch.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Alice", WhiteApplication.mUserInfo.username);

        cacheLogin("stale-token");
        LaunchActivity rejected = launch().get();
        idle(3100);
        // Back is pressed repeatedly until the rejected login has come back; only then does back
        // finish the screen, and nothing is started.
        waitFor(() -> {
            pressBack(rejected);
            return rejected.isFinishing();
        });
        assertNull(nextStarted());
    }

    @Test
    public void pauseOrNoNetworkStillLeadsOnAfterTheDefaultWait() throws Exception {
        ActivityController<LaunchActivity> c = launch();
        c.pause();
        idle(3100);
        // No move happens while the screen is paused, even after the full wait.
        assertNull(nextStarted());
        c.resume();
        // After resume the move is scheduled again, and the full wait starts over.
        waitForScheduledMove(c.get());
        idle(3100);
        assertEquals(GuideActivity.class.getName(), nextStarted().getComponent().getClassName());

        // without a network no launch screen is asked for, even when one would play
        playLaunchScreens(null);
        // With no active network the screen asks for no launch screen, though spring.png is on
        // disk and storage is granted.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        grantStorage();
        cache("spring.png");
        LaunchActivity offline = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        idle(3100);
        assertEquals(View.GONE, offline.iv_launch.getVisibility());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void customScreenShowsCachedResourceAfterStorageThenLocationAndSkips() throws Exception {
        playLaunchScreens(null);
        cache("spring.png");
        File stale = cache("autumn.png");
        ActivityController<LaunchActivity> c = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity a = c.get();
        // Storage is asked for with request code 111; the test waits because the request follows
        // the trigger's answer.
        waitFor(() -> shadowOf(a).getLastRequestedPermission() != null);
        assertEquals(111, shadowOf(a).getLastRequestedPermission().requestCode);
        grantStorage();
        a.onRequestPermissionsResult(111, Permissions.STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The storage answer above came straight, so the location request finds it still open and
        // is answered at once with nothing granted; a second, explicit answer would send a second
        // query, whose late answer could put back the move that the skip below makes.
        assertEquals(222, shadowOf(a).getLastRequestedPermission().requestCode);
        // Drops anything started so far, so the check after the skip sees only where the skip
        // leads.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // no city: the Shanghai screen is left out; spring (location-free) is on disk and shows
        waitFor(() -> a.iv_launch.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.skipBtn.getVisibility());
        assertEquals(View.GONE, a.adFlag.getVisibility());
        // autumn.png is not a current screen and gets deleted.
        waitFor(() -> !stale.exists());
        assertTrue(new File(downloads, "spring.png").exists());
        // Nothing is downloaded because spring.png is already present.
        assertEquals(0, downloadManager().getRequestCount());
        idle(1000);
        // A skippable screen is still showing after one second and has not moved on.
        assertNull(nextStarted());
        a.skipBtn.performClick();
        // idleFor(0) runs only the tasks that are already due, such as the move the skip posts.
        idle(0);
        assertEquals(GuideActivity.class.getName(), nextStarted().getComponent().getClassName());

        // a storage prompt cut short (empty answers) counts as refused: the way to the settings
        LaunchActivity cut = launch().get();
        // Empty permission and result arrays count as a refusal, so the dialog pointing to the
        // settings shows.
        cut.onRequestPermissionsResult(111, new String[0], new int[0]);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A current screen not on disk is downloaded into the app's own folder, and shows from there next time. */
    @Test
    public void missingFileIsDownloadedThenShowsOnTheNextStart() throws Exception {
        playLaunchScreens(null);
        grantStorage();
        launch();
        // One request, whose destination is spring.png in the download folder; meanwhile the
        // default screen still leads to the guide.
        assertEquals(1, downloadManager().getRequestCount());
        File target = new File(shadowOf(downloadManager().getRequest(0)).getDestination().getPath());
        assertEquals(new File(downloads, "spring.png"), target);
        idle(3100);
        assertEquals(GuideActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Copies the server's file to the request's destination, as a finished download would.
        try (InputStream in = new URL(base + "/files/launch/spring.png").openStream()) {
            Files.copy(in, target.toPath());
        }
        LaunchActivity next = launch().get();
        waitFor(() -> next.iv_launch.getVisibility() == View.VISIBLE);
        // The request count is still 1, so the second start shows the file without downloading
        // again.
        assertEquals(1, downloadManager().getRequestCount());
    }

    @Test
    public void nothingValidNowDeletesEveryDownloadedFile() throws Exception {
        // Taking the only current screen offline leaves nothing valid, so both cached files go and
        // the default screen shows.
        playLaunchScreens(screens -> screens.getJSONObject(0).put("isOnline", false));
        grantStorage();
        File spring = cache("spring.png");
        File stale = cache("autumn.png");
        LaunchActivity a = launch().get();
        waitFor(() -> !spring.exists() && !stale.exists());
        assertEquals(View.GONE, a.iv_launch.getVisibility());
        idle(3100);
        assertEquals(GuideActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void pickIsWeightedByPriorityAndShownForItsDuration() throws Exception {
        // spring weighs 0; the old screen, made current, weighs 1: an unskippable ad of 1.5 s
        playLaunchScreens(screens -> {
            screens.getJSONObject(0).put("priority", 0);
            screens.getJSONObject(2).put("isOnline", true).put("isAd", true).put("duration", 1.5)
                    .put("endTime", screens.getJSONObject(0).get("endTime"));
        });
        grantStorage();
        cache("spring.png");
        cache("old.png");
        // Three starts each pick the old screen, since spring weighs 0. Each shows the ad flag
        // with no skip, has not moved at 1.4 s and is finishing by 1.6 s.
        for (int i = 0; i < 3; i++) {
            LaunchActivity a = launch().get();
            waitFor(() -> a.iv_launch.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, a.adFlag.getVisibility());
            assertEquals(View.GONE, a.skipBtn.getVisibility());
            idle(1400);
            assertNull(nextStarted());
            idle(200);
            assertTrue(a.isFinishing());
            // Takes the started intent off the queue so the next round's check begins empty.
            nextStarted();
        }

        // only spring, which weighs nothing, on disk: the default screen
        new File(downloads, "old.png").delete();
        LaunchActivity plain = launch().get();
        assertEquals(View.GONE, plain.iv_launch.getVisibility());
        idle(3100);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private ActivityController<LaunchActivity> launch() throws Exception {
        ActivityController<LaunchActivity> c = Robolectric.buildActivity(LaunchActivity.class).setup();
        // Waiting here makes every later idle() count from the scheduled move rather than from
        // setup.
        waitForScheduledMove(c.get());
        return c;
    }

    /** Until the launch screen has its move scheduled (the trigger's answer is in). */
    private void waitForScheduledMove(LaunchActivity a) throws Exception {
        // mHandler is private; reflection gives access to its queue so the test can tell when
        // MSG_LAUNCH is pending.
        Field field = LaunchActivity.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(a);
        waitFor(() -> handler.hasMessages(a.MSG_LAUNCH));
    }

    /** Lets the launch screen's clock run on. */
    private void idle(long millis) {
        // idleFor moves the looper's clock on and runs the messages that fall due, including the
        // delayed move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void pressBack(LaunchActivity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void cacheLogin(String token) {
        HttpUtil.Parameters p = new HttpUtil.Parameters();
        p.put(CacheUtil.TAKE_ID, "1001");
        p.put(CacheUtil.ACCESS_TOKEN, token);
        p.put(CacheUtil.DEVICE, "Android");
        p.put(CacheUtil.DEVICE_TOKEN, "device");
        p.put(CacheUtil.LANGUAGE, "en");
        // Saves a login cache for user 1001 with the given token, which the next launch tries.
        CacheUtil.saveLoginCache(app, p);
    }

    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permissions.STORAGE);
    }

    /** The server's file of that name (or an empty one) put in the download folder. */
    private File cache(String name) throws Exception {
        // Copies the file from the test server; if fetching it throws an IOException, an empty
        // file of that name is created instead.
        downloads.mkdirs();
        File file = new File(downloads, name);
        try (InputStream in = new URL(base + "/files/launch/" + name).openStream()) {
            Files.copy(in, file.toPath());
        } catch (java.io.IOException e) {
            file.createNewFile();
        }
        return file;
    }

    private ShadowDownloadManager downloadManager() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private interface ScreensEdit {
        /**
         * Lets edits to the JSON records throw checked exceptions.
         */
        void apply(JSONArray screens) throws Exception;
    }

    /** LaunchScreenTrigger says isPlayAd; edit (may be null) changes the AndroidLaunchScreen objects. */
    private void playLaunchScreens(ScreensEdit edit) throws Exception {
        // Restarts the test server with a changed seed: the first LaunchScreenTrigger gets
        // isPlayAd true, then the optional edit is applied to the AndroidLaunchScreen array.
        restartServer(seed -> {
            JSONObject classes = seed.getJSONObject("leancloud").getJSONObject("classes");
            classes.getJSONArray("LaunchScreenTrigger").getJSONObject(0).put("isPlayAd", true);
            if (edit != null) edit.apply(classes.getJSONArray("AndroidLaunchScreen"));
        });
    }
}
