package com.draviria.android.whiteandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.draviria.android.whiteandroid.activity.MainActivity;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.WrapRecyclerView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import whiteserver.WhiteServer;

/**
 * Base of the main screen's tests: a signed-in MainActivity as LaunchActivity leaves it, and the
 * user's gestures on its lists.
 */
public abstract class MainScreenTest extends ServerTest {

    /**
     * Signs the user in, opens MainActivity (storage allowed) and fetches the account status, as
     * LaunchActivity does.
     */
    protected MainActivity main(String takeId, String token) throws Exception {
        MainActivity a = opened(takeId, token);
        a.mApplication.getAccountStatus(a, null);
        waitFor(() -> WhiteApplication.mMainAccount != null);
        return a;
    }

    /** Signs the user in and opens MainActivity (storage allowed), waiting for nothing more. */
    protected MainActivity opened(String takeId, String token) throws Exception {
        signIn(takeId, token);
        WhiteApplication.mMainAccount = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The page of that class in MainActivity's container. */
    protected static <T extends Fragment> T page(MainActivity a, Class<T> type) {
        for (Fragment f : a.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    protected static WrapRecyclerView list(View page) {
        return (WrapRecyclerView) ((PullToRefreshLayout) page.findViewById(R.id.ptrl)).getPullableView();
    }

    /** The row shown at that list position (header rows count), laid out first. */
    protected View row(WrapRecyclerView rv, int position) throws InterruptedException {
        rv.scrollToPosition(position);
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** What the load-more footer (one view, the row at that position) says from now on, in order. */
    protected static List<String> footerTexts(WrapRecyclerView rv, int position) {
        RecyclerView.Adapter<?> rows = rv.getAdapter();
        TextView footer = rows.createViewHolder(rv, rows.getItemViewType(position)).itemView.findViewById(R.id.tv_load_more);
        List<String> texts = new ArrayList<>();
        footer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        return texts;
    }

    /** A finger's tap (down, up) on the view. */
    protected static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        touch(v, t, MotionEvent.ACTION_DOWN, 0);
        touch(v, t + 50, MotionEvent.ACTION_UP, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void touch(View v, long time, int action, float dy) {
        MotionEvent e = MotionEvent.obtain(time - 50, time, action, v.getWidth() / 2f, 10 + dy, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger pulling the list down past the refresh header and letting go. */
    protected static void pull(View ptrl) {
        long t = SystemClock.uptimeMillis();
        touch(ptrl, t, MotionEvent.ACTION_DOWN, 0);
        touch(ptrl, t + 20, MotionEvent.ACTION_MOVE, 40);
        touch(ptrl, t + 40, MotionEvent.ACTION_MOVE, 600);
        touch(ptrl, t + 60, MotionEvent.ACTION_UP, 600);
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Adds a public card of the user, its photo one of the seed's images (the server's upload). */
    protected void addCard(String takeId, String access, String image, String title) throws Exception {
        call("POST", "/app/status/upload", "take_id=" + takeId + "&access_token=" + access + "&picid="
                + enc(image) + "&title=" + enc(title) + "&theme_name=template1&status=1");
    }

    /** Restarts the server from the seed file with that online config value. */
    protected void config(String key, String value) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8));
        seed.getJSONObject("leancloud").getJSONObject("config").put(key, value);
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = WhiteServer.start(0, file);
        base = "http://127.0.0.1:" + server.port();
        System.setProperty("white.server", base);
        Files.delete(file);
    }
}
