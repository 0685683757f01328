/*
 * Checks how MainActivity sends a card handed back by EditCardActivity for user 1004: a progress
 * strip appears, the photo is uploaded, the card is posted, and the timeline grows from empty to
 * one card. Each test signs in, builds MainActivity, writes a small PNG, opens the editor with the
 * card and the photo path, clicks its send button and passes the editor's next intent to
 * MainActivity. The failure cases route the app through a local MockWebServer proxy. The proxy
 * refuses the first request to chosen paths and forwards the rest, so retries, the request order
 * and the draft count can be checked.
 */
package com.draviria.android.whiteandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.ServerTest;
import com.draviria.android.whiteandroid.bean.CallHandlerParameter;
import com.draviria.android.whiteandroid.dao.DatabaseMaster;
import com.draviria.android.whiteandroid.utils.MessageDigestUtil;
import com.draviria.android.whiteandroid.utils.SharedPreferencesUtil;
import com.draviria.android.whiteandroid.widget.ShareDialog;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The editor's card sent by MainActivity, shown on the timeline (Dana starts with none). */
public class MainActivitySendTest extends ServerTest {
    /**
     * Controller of the MainActivity built in sendFromEditor; visible, rows and danasCard all read
     * from it.
     */
    private ActivityController<MainActivity> main;

    private void sendFromEditor(String text) throws Exception {
        sendFromEditor(text, false);
    }

    /** Sends a new card, or one first saved as a draft and reopened from Drafts. */
    private void sendFromEditor(String text, boolean fromDrafts) throws Exception {
        signIn("1004", "dana-token");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 60 by 40 PNG gives the upload real image bytes.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CallHandlerParameter card = new CallHandlerParameter();
        card.username = "Dana";
        card.themeName = "template1";
        card.textareas[0].content = text;
        if (fromDrafts) {
            card.imgUrl = photo.getPath();
            // In the drafts case the card carries the photo path and the id returned by saveDraft,
            // so the send works on an existing draft row.
            card.draftId = DatabaseMaster.saveDraft(main.get(), "1004", card, null);
        }
        EditCardActivity editor = Robolectric.buildActivity(EditCardActivity.class, new Intent()
                .putExtra(EditCardActivity.CALL_HANDLER_PARAMETER, card)
                .putExtra(EditCardActivity.IMAGE_PATH, photo.getPath())).setup().get();
        editor.findViewById(R.id.tv_right_btn).performClick();
        // The editor's started intent is delivered to the existing MainActivity as a new intent,
        // and that is what begins the send.
        main.newIntent(shadowOf(editor).getNextStartedActivity());
    }

    private boolean visible(int id) {
        return main.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The timeline's rows: header, cards, load-more footer. */
    private int rows() {
        PullToRefreshLayout ptrl = (PullToRefreshLayout) main.get().findViewById(R.id.ptrl);
        // The count includes the header and the footer, so 3 means exactly one card.
        return ((RecyclerView) ptrl.getPullableView()).getAdapter().getItemCount();
    }

    private JSONObject danasCard() throws Exception {
        // Reads the first picture in Dana's timeline directly from the server, using the access
        // token the app currently holds.
        return call("GET", "/api/status/user_timeline?take_id=1004&access_token=" + main.get().mApplication
                .mUserInfo.auth.access_token, null).getJSONObject("data").getJSONArray("pictures").getJSONObject(0);
    }

    @Test
    public void sendUploadsThePhotoPostsTheCardShowsItAndOffersSharing() throws Exception {
        // The card is made private first, so the posted card's status is expected to be false.
        SharedPreferencesUtil.setPublicCard(org.robolectric.RuntimeEnvironment.getApplication(), "1004", false);
        sendFromEditor("Hello there");
        assertTrue(visible(R.id.ll_send_card) && visible(R.id.cpb_progress));

        // Three rows and a hidden hint mean that the single card has replaced the empty-timeline
        // hint.
        waitFor(() -> 3 == rows() && !visible(R.id.tv_hint));
        JSONObject card = danasCard();
        assertEquals("Hello there", card.getString("title"));
        assertEquals("Dana", card.getString("by"));
        assertFalse(card.getBoolean("status"));
        // The card's src must point to a file the server actually serves.
        assertEquals(200, ((HttpURLConnection) new URL(card.getString("src")).openConnection()).getResponseCode());
        // the photo is named by an md5 in 32 hex digits, leading zeros kept
        assertTrue(card.getString("src"), card.getString("src").matches(".*/[0-9a-f]{32}\\.jpg"));
        // A fixed expected digest keeps MessageDigestUtil.md5 producing 32 lowercase hex digits,
        // the form the file-name pattern above relies on.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MessageDigestUtil.md5(""));

        // Advancing the main looper by two seconds lets the delayed share dialog appear and the
        // send strip hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        assertFalse(visible(R.id.ll_send_card));
    }

    @Test
    public void failedSendKeepsOneDraftAndResendAfterTheUploadOnlyPostsAgain() throws Exception {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        // Each path is refused once: the token fails the first send, and the post fails the first
        // retry.
        MockWebServer proxy = proxy(requests, "/app/cloud/token", "/app/status/upload");
        try {
            sendFromEditor("Try again"); // the upload token is refused
            waitFor(() -> visible(R.id.rl_send_fail));
            assertTrue(visible(R.id.iv_send_again) && visible(R.id.iv_cancel) && !visible(R.id.cpb_progress));
            assertEquals(1, DatabaseMaster.getDraftCount(main.get(), "1004"));

            main.get().findViewById(R.id.iv_send_again).performClick(); // uploaded, the post refused
            assertTrue(visible(R.id.cpb_progress));
            waitFor(() -> visible(R.id.rl_send_fail));
            // The second failure reuses the same draft rather than adding one.
            assertEquals(1, DatabaseMaster.getDraftCount(main.get(), "1004"));

            main.get().findViewById(R.id.iv_send_again).performClick();
            waitFor(() -> 3 == rows());
            assertEquals("Try again", danasCard().getString("title"));
            assertEquals(0, DatabaseMaster.getDraftCount(main.get(), "1004"));
            List<String> sending = new ArrayList<>(requests);
            // Keeps only the sending steps: token requests, the upload POST to the root and the
            // card posts.
            sending.removeIf(r -> !r.equals("POST /") && !r.endsWith("/cloud/token") && !r.endsWith("/status/upload"));
            // Traced: token refused; token again, upload to /, post refused; then post only. The
            // last retry reuses the earlier upload, so the photo goes up once.
            assertEquals(List.of("GET /app/cloud/token", "GET /app/cloud/token", "POST /",
                    "POST /app/status/upload", "POST /app/status/upload"), sending);
        } finally {
            proxy.shutdown();
        }
    }

    @Test
    public void reopenedDraftThatFailsKeepsItsOneRowUntilItIsSent() throws Exception {
        MockWebServer proxy = proxy(Collections.synchronizedList(new ArrayList<>()), "/app/cloud/token");
        try {
            // Only the token is refused here, so the retry goes through.
            sendFromEditor("From drafts", true);
            waitFor(() -> visible(R.id.rl_send_fail));
            assertEquals(1, DatabaseMaster.getDraftCount(main.get(), "1004"));
            main.get().findViewById(R.id.iv_send_again).performClick();
            waitFor(() -> 3 == rows());
            // Sending the reopened draft removes it, so no drafts remain.
            assertEquals(0, DatabaseMaster.getDraftCount(main.get(), "1004"));
        } finally {
            proxy.shutdown();
        }
    }

    /**
     * A proxy between the app and the stand-in server (white.server points at it): it logs
     * "METHOD path" of each request and refuses the first request to each of the refused paths.
     */
    private MockWebServer proxy(List<String> log, String... refused) throws Exception {
        // A mutable copy is taken so each path is refused only once: remove succeeds on its first
        // match and then the path is gone.
        List<String> refuse = Collections.synchronizedList(new ArrayList<>(List.of(refused)));
        MockWebServer proxy = new MockWebServer();
        proxy.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // The query string is dropped, so logging and refusal match on the path alone.
                String path = r.getPath().replaceAll("\\?.*", "");
                log.add(r.getMethod() + " " + path);
                // A refusal is an ordinary reply carrying a JSON error body, not an HTTP error
                // status.
                if (refuse.remove(path)) return new MockResponse().setBody("{\"code\":1006,\"message\":\"no\"}");
                try {
                    // Everything else is forwarded to base with the original path, query, method
                    // and body.
                    HttpURLConnection c = (HttpURLConnection) new URL(base + r.getPath()).openConnection();
                    c.setRequestMethod(r.getMethod());
                    if (r.getBodySize() > 0) {
                        c.setDoOutput(true);
                        c.setRequestProperty("Content-Type", r.getHeader("Content-Type"));
                        c.getOutputStream().write(r.getBody().readByteArray());
                    }
                    MockResponse answer = new MockResponse().setResponseCode(c.getResponseCode())
                            .setHeader("Content-Type", c.getContentType())
                            .setBody(new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), "UTF-8"));
                    // The X-Reqid header is carried over only when the server sent one.
                    if (c.getHeaderField("X-Reqid") != null) answer.setHeader("X-Reqid", c.getHeaderField("X-Reqid"));
                    return answer;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        java.util.logging.Logger.getLogger(MockWebServer.class.getName()).setLevel(java.util.logging.Level.WARNING);
        proxy.start();
        // Pointing white.server at the proxy routes the app's later requests through it.
        System.setProperty("white.server", "http://127.0.0.1:" + proxy.getPort());
        return proxy;
    }
}
