package com.draviria.android.whiteandroid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draviria.android.whiteandroid.bean.UserInfo;
import com.draviria.android.whiteandroid.utils.CacheUtil;
import com.draviria.android.whiteandroid.utils.HttpUtil;
import com.google.gson.Gson;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import whiteserver.WhiteServer;

/**
 * Base of the tests that run the app against the stand-in server: each test gets a fresh server
 * from the seed file, with white.server pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected WhiteServer server;
    protected String base;
    private MockWebServer notJson;

    @Before
    public void startServer() throws Exception {
        server = WhiteServer.start(0, Paths.get("stubs/server/seed.json"));
        base = "http://127.0.0.1:" + server.port();
        System.setProperty("white.server", base);
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("white.server");
        server.stop();
        if (notJson != null) notJson.shutdown();
    }

    /** Points white.server at a server that answers every request with a page that is not JSON. */
    protected void answerNotJson() throws Exception {
        notJson = new MockWebServer();
        notJson.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(502).setBody("<html>Bad gateway</html>");
            }
        });
        notJson.start();
        System.setProperty("white.server", notJson.url("/").toString());
    }

    /** Restarts the server from the seed file as edited by edit (e.g. another online config). */
    protected void restartServer(SeedEdit edit) throws Exception {
        JSONObject seed = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
        edit.apply(seed);
        java.nio.file.Path file = java.nio.file.Files.createTempFile("seed", ".json");
        java.nio.file.Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = WhiteServer.start(0, file);
        base = "http://127.0.0.1:" + server.port();
        System.setProperty("white.server", base);
    }

    protected interface SeedEdit {
        void apply(JSONObject seed) throws Exception;
    }

    /** Runs the main looper, for real time, until the condition holds (10 s at most). */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for the given real time, for answers that change nothing visible. */
    protected void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Shows a status bar as a device does, or takes it away again (Robolectric's default, which it
     * keeps between tests): Robolectric's SystemUi, which sets it, is not public yet.
     */
    public static void statusBar(boolean shown) throws Exception {
        Class<?> ui = Class.forName("org.robolectric.shadows.SystemUi");
        Method display = ui.getDeclaredMethod("systemUiForDefaultDisplay");
        Method set = ui.getDeclaredMethod("setStatusBarBehavior", Class.forName("org.robolectric.shadows.SystemUi$StatusBarBehavior"));
        Field behavior = ui.getDeclaredField(shown ? "STANDARD_STATUS_BAR" : "NO_STATUS_BAR");
        display.setAccessible(true);
        set.setAccessible(true);
        behavior.setAccessible(true);
        set.invoke(display.invoke(null), behavior.get(null));
    }

    /** Signs the seed user in as LaunchActivity does: the login cache and mUserInfo. */
    protected UserInfo signIn(String takeId, String token) throws Exception {
        HttpUtil.Parameters param = new HttpUtil.Parameters();
        param.put(CacheUtil.TAKE_ID, takeId);
        param.put(CacheUtil.ACCESS_TOKEN, token);
        param.put(CacheUtil.DEVICE, "android");
        param.put(CacheUtil.DEVICE_TOKEN, "");
        param.put(CacheUtil.LANGUAGE, "en");
        JSONObject answer = call("POST", "/account/login", "take_id=" + takeId + "&token=" + token);
        CacheUtil.saveLoginCache(RuntimeEnvironment.getApplication(), param);
        WhiteApplication.mUserInfo = new Gson().fromJson(answer.getJSONObject("data").toString(), UserInfo.class);
        return WhiteApplication.mUserInfo;
    }

    /** A plain request to the stand-in server (form body for POST), answering its JSON. */
    protected JSONObject call(String method, String pathAndQuery, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(body);
        }
        return new JSONObject(body.toString("UTF-8"));
    }

    protected static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
