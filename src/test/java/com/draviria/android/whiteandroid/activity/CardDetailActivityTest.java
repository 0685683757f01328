/*
 * Exercises CardDetailActivity against the test server on a 360x640dp screen. The page is opened
 * either from user 1001's timeline in MainActivity or as the explore page opens it, with the card
 * list held in WhiteApplication.DataHolder. Tests register on the default EventBus to catch the
 * PublicStatus and DeleteCardEvent posts that tell the timeline about a change, and unregister
 * afterwards. Title-bar entries are reached by their text and dialogs through the latest one
 * shown, and results are confirmed by asking the server directly. SizedWebView lets the pager's
 * web views take a real size, so a card can be drawn to a picture.
 */
package com.draviria.android.whiteandroid.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.ServerTest;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.bean.DeleteCardEvent;
import com.draviria.android.whiteandroid.bean.Picture;
import com.draviria.android.whiteandroid.bean.PublicStatus;
import com.draviria.android.whiteandroid.bean.UserInfo;
import com.draviria.android.whiteandroid.utils.TimeUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jingchen.pulltorefresh.PullToRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import de.greenrobot.event.EventBus;

/** A card's detail, on a phone-sized screen (see downloadCardAndImage). */
@Config(qualifiers = "w360dp-h640dp", shadows = CardDetailActivityTest.SizedWebView.class)
public class CardDetailActivityTest extends ServerTest {
    /** Robolectric's WebView ignores measure and layout (0x0); share() snapshots it, so it sizes as a View. */
    @Implements(WebView.class)
    public static class SizedWebView extends ShadowWebView {
        /**
         * The WebView this shadow stands behind, which the reflector calls are made on.
         */
        @RealObject WebView real;

        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Runs View's own onMeasure past the shadow, so the web view takes the size its
            // parent's specs allow instead of staying 0x0.
            reflector(AsView.class, real).onMeasure(widthSpec, heightSpec);
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Likewise stores the bounds layout assigns, so getWidth and getHeight report them
            // when the card is snapshotted.
            return reflector(AsView.class, real).setFrame(left, top, right, bottom);
        }
    }

    @ForType(View.class)
    interface AsView {
        @Direct void onMeasure(int widthSpec, int heightSpec);

        @Direct boolean setFrame(int left, int top, int right, int bottom);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Posts are appended in arrival order, so tests index into it: events.get(0) is the first post
     * after registering.
     */
    public final List<Object> events = new ArrayList<>();
    private MainActivity main;

    /**
     * EventBus calls onEvent by parameter type once this test is registered; both kinds of post go
     * into the same list.
     */
    public void onEvent(PublicStatus e) {
        events.add(e);
    }

    public void onEvent(DeleteCardEvent e) {
        events.add(e);
    }

    @After
    public void unregister() {
        // Takes the test instance off the default bus, so a later test's posts do not reach it.
        EventBus.getDefault().unregister(this);
    }

    /** Alice's timeline in MainActivity; a tap on the card at index opens the detail. */
    private CardDetailActivity openFromTimeline(int index) throws Exception {
        // Signs in user 1001, whose cards fill the timeline.
        signIn("1001", "alice-token");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = timeline();
        // Adapter positions are shifted by one from card indexes, so the card at index sits at
        // position index + 1, and the wait needs that many rows plus one.
        waitFor(() -> list.getAdapter().getItemCount() > index + 1);
        list.scrollToPosition(index + 1);
        // RecyclerView binds a row only once it has been laid out near the screen, so the scroll
        // is followed by a wait for the holder to exist.
        waitFor(() -> list.findViewHolderForAdapterPosition(index + 1) != null);
        list.findViewHolderForAdapterPosition(index + 1).itemView.performClick();
        // Registered after the tap, so only posts from the detail page are collected.
        EventBus.getDefault().register(this);
        // The detail is built from the very intent the timeline started, with its extras.
        return Robolectric.buildActivity(CardDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private RecyclerView timeline() {
        // The timeline is the pullable view inside the PullToRefreshLayout.
        return (RecyclerView) ((PullToRefreshLayout) main.findViewById(R.id.ptrl)).getPullableView();
    }

    /** The plaza as Alice gets it, newest edit first: c2 Chen, a4 Alice, b3 Bob, a2 Alice, ... */
    private ArrayList<Picture> plaza() throws Exception {
        signIn("1001", "alice-token");
        // The plaza is fetched straight from the server and parsed with Gson into the same Picture
        // list the app uses, so indexes match the pager's pages.
        JSONArray pictures = call("GET", "/api/topic/plaza?take_id=1001&access_token=alice-access", null)
                .getJSONObject("data").getJSONArray("pictures");
        return new Gson().fromJson(pictures.toString(), new TypeToken<ArrayList<Picture>>() {}.getType());
    }

    /** The detail as ExploreFragment opens it. */
    private CardDetailActivity openFromExplore(ArrayList<Picture> list, int position) {
        // Explore passes the card list through DataHolder, not the intent; only the position and
        // the origin go into the extras.
        WhiteApplication.DataHolder.getInstance().setData(list);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardDetailActivity.class)
                .putExtra("current_position", position).putExtra("from", CardDetailActivity.FROM_EXPLORE);
        CardDetailActivity detail = Robolectric.buildActivity(CardDetailActivity.class, intent).setup().get();
        // One idle lets the pager lay out its pages before tests read the header or web views.
        shadowOf(Looper.getMainLooper()).idle(); // laid out
        return detail;
    }

    /** Taps the title bar's entry with this text (Share, More). */
    private static void tapTitle(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views by their text in the whole window; the first match is clicked, and an
        // empty result throws.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The status lookup's boolean is true when the card is public.
     */
    private boolean isPublicOnServer(String picid) throws Exception {
        return call("GET", "/api/status/show?take_id=1001&access_token=alice-access&picid=" + picid, null)
                .getJSONObject("data").getBoolean("status");
    }

    @Test
    public void headerShowsTheCurrentCardsOwnerAndOpensTheirPage() throws Exception {
        ArrayList<Picture> plaza = plaza();
        CardDetailActivity detail = openFromExplore(plaza, 1);
        // The pager has one page per plaza card, and page 1 is loaded with that card's HTML.
        assertEquals(plaza.size(), detail.mAdapter.getCount());
        assertEquals(plaza.get(1).html_picture, shadowOf(detail.mAdapter.getCurrentWebView(1)).getLastLoadDataWithBaseURL().data);
        assertEquals("Alice", detail.tv_username.getText().toString());

        // Paging updates the header to the owner and short edit time of the card now shown.
        detail.view_pager.setCurrentItem(2);
        assertEquals("Bob", detail.tv_username.getText().toString());
        assertEquals(TimeUtil.getShortTime(app, plaza.get(2).edit_time), detail.tv_time.getText().toString());

        detail.rl_info.performClick();
        // A tap on the header opens WhiteListActivity with the owner's UserInfo and the pager
        // position, here 2.
        Intent page = shadowOf(detail).getNextStartedActivity();
        assertEquals(WhiteListActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("1002", ((UserInfo) page.getSerializableExtra("user_info")).take_id);
        assertEquals(2, page.getIntExtra("position", -1));
    }

    @Test
    public void togglePublicAsksTheOppositeAndTellsTheCardList() throws Exception {
        CardDetailActivity detail = openFromTimeline(0); // a4, public
        // Timeline card 0 is public and card 1 private; the menu label shows the card's current
        // state, and the dialog asks for the opposite.
        detail.view_pager.setCurrentItem(1); // a3, private
        tapTitle(detail, R.string.more);
        assertTrue(detail.popupWindow_more_me.isShowing());
        assertEquals("Private", detail.tv_set_public_me.getText().toString());
        detail.tv_set_public_me.performClick();
        assertEquals(app.getString(R.string.card_detail_dialog_msg_private), message(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Public".equals(detail.tv_set_public_me.getText().toString()));
        assertTrue(isPublicOnServer("seed-a3"));
        // The post carries the timeline position, 1, and the new state, public.
        PublicStatus told = (PublicStatus) events.get(0);
        assertEquals(1, told.position);
        assertTrue(told.status);

        // paged on before the answer: the answer is the card's that was asked about
        detail.tv_set_public_me.performClick();
        // One idle shows the dialog before its button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = latestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        while (dialog.isShowing()) shadowOf(Looper.getMainLooper()).runOneTask(); // the click asks the server
        detail.view_pager.setCurrentItem(0); // a4, public
        // The second answer is applied to the card at position 1, not to the card now shown, whose
        // label stays Public.
        waitFor(() -> events.size() == 2);
        assertFalse(isPublicOnServer("seed-a3"));
        assertEquals(1, ((PublicStatus) events.get(1)).position);
        assertEquals("Public", detail.tv_set_public_me.getText().toString());
    }

    @Test
    public void toggleFromExploreTellsNoListAndShowsARefusal() throws Exception {
        ArrayList<Picture> plaza = plaza();
        EventBus.getDefault().register(this);
        // Plaza index 1 is user 1001's own card, which starts public.
        CardDetailActivity detail = openFromExplore(plaza, 1); // a4, Alice's own
        detail.tv_set_public_me.performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Private".equals(detail.tv_set_public_me.getText().toString()));
        assertFalse(isPublicOnServer("seed-a4"));
        // Opened from explore, the toggle posts nothing, since no timeline holds these positions.
        assertTrue(events.isEmpty());

        // Deletes plaza card 3 on the server without the page knowing.
        call("POST", "/api/status/delete", "take_id=1001&access_token=alice-access&picid=seed-a2");
        detail.view_pager.setCurrentItem(3); // a2, now gone from the server
        detail.tv_set_public_me.performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server refuses the toggle for the deleted card; its message is shown as a toast and
        // the label keeps its old state.
        waitFor(() -> "no such card".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Public", detail.tv_set_public_me.getText().toString());
    }

    @Test
    public void deleteRemovesTheCardFromTheTimelineAndCloses() throws Exception {
        // a3 edited now, so its creation time shows otherwise than its edit time
        call("POST", "/api/status/hide", "take_id=1001&access_token=alice-access&picid=seed-a3");
        // Timeline index 1 is the card just edited by the hide call.
        CardDetailActivity detail = openFromTimeline(1);
        // The header shows the seed's creation time, not the edit time the hide just set.
        assertEquals(TimeUtil.getShortTime(app, "2026-12-01 22:15:00"), detail.tv_time.getText().toString());
        // Row count before the delete, to check that exactly one row goes.
        int rows = timeline().getAdapter().getItemCount();

        tapTitle(detail, R.string.more);
        detail.tv_delete_me.performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(detail::isFinishing);
        // Asking for the deleted card now answers code 1005 instead of code 0.
        assertEquals(1005, call("GET", "/api/status/show?take_id=1001&access_token=alice-access&picid=seed-a3", null).getInt("code"));
        // The delete post names timeline position 1, and the timeline drops one row and its card
        // count.
        assertEquals(1, ((DeleteCardEvent) events.get(0)).position);
        assertEquals(rows - 1, timeline().getAdapter().getItemCount());
        assertEquals("3 cards", ((TextView) main.findViewById(R.id.tv_cards)).getText().toString());
    }

    @Test
    public void anotherUsersCardIsReportedOwnMenuForOwnCard() throws Exception {
        // Plaza index 1 is the signed-in user's own card, so More opens the own-card menu.
        CardDetailActivity detail = openFromExplore(plaza(), 1);
        tapTitle(detail, R.string.more);
        assertTrue(detail.popupWindow_more_me.isShowing());
        assertFalse(detail.popupWindow_more_other.isShowing());
        detail.popupWindow_more_me.dismiss();

        // Index 2 belongs to user 1002, so the menu for another user's card opens.
        detail.view_pager.setCurrentItem(2); // Bob's b3
        tapTitle(detail, R.string.more);
        assertFalse(detail.popupWindow_more_me.isShowing());
        assertTrue(detail.popupWindow_more_other.isShowing());
        detail.tv_report_other.performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        // The report screen gets the owner's take id; the reason and card id are checked as stored
        // on the server.
        assertEquals("1002", intent.getStringExtra("take_id"));
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        report.findViewById(R.id.rb_reason_spam).performClick();
        report.btn_report.performClick();
        waitFor(report::isFinishing);
        JSONObject stored = call("GET", "/app/status/reports", null).getJSONArray("data").getJSONObject(0);
        assertEquals("seed-b3", stored.getString("picid"));
        assertEquals(app.getString(R.string.report_reason_spam), stored.getString("reason"));
    }

    /**
     * The card is cut to 320:453 of the screen width out of the pager; on Robolectric's default
     * 320x470dp screen the pager (470 - 48dp title) is shorter than that, on a phone it is not.
     */
    @Test
    public void downloadCardAndImage() throws Exception {
        // Storage permission is granted up front so saving needs no prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CardDetailActivity detail = openFromExplore(plaza(), 2); // Bob's b3
        tapTitle(detail, R.string.more);
        detail.tv_download_other.performClick();
        // Confirming the dialog with its default choice saves the card; one file then appears in
        // WhiteCards.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Card saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "WhiteCards").listFiles().length);

        detail.tv_download_other.performClick();
        // Picks the dialog's second item, the picture, before confirming; it is saved under
        // WhiteImages.
        latestDialog().getListView().performItemClick(null, 1, 1);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Picture saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "WhiteImages").listFiles().length);
    }

    /** On a wide screen the pager is less high than 453/320 of the width: the card is all of it. */
    @Test
    @Config(qualifiers = "w640dp-h360dp")
    public void downloadCardOnAWideScreen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 640dp wide gives a card 640 * 453 / 320 = 906dp high, far above the 360 - 48 = 312dp
        // pager, so the whole pager is saved.
        CardDetailActivity detail = openFromExplore(plaza(), 2);
        tapTitle(detail, R.string.more);
        detail.tv_download_other.performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Card saved".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareMenuSendsTheCardPictureToWeChat() throws Exception {
        ArrayList<Picture> plaza = plaza();
        CardDetailActivity detail = openFromExplore(plaza, 2);
        tapTitle(detail, R.string.share);
        assertTrue(detail.popupWindow_share.isShowing());
        // The WeChat entry starts the share screen with platform 1, the card title and a saved
        // card file.
        detail.tv_share_wx.performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("platform", 0));
        assertEquals(plaza.get(2).title, intent.getStringExtra("content"));
        assertTrue(new File(intent.getStringExtra("card_path")).isFile());

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // ShareActivity finishes once it has sent the share, which the server records with its
        // image.
        waitFor(share::isFinishing);
        JSONObject shared = call("GET", "/umeng/shares", null).getJSONArray("data").getJSONObject(0);
        assertEquals("WEIXIN", shared.getString("platform"));
        byte[] png = new URL(shared.getString("image")).openStream().readAllBytes();
        // the card as the page shows it: the screen's width, 453/320 of it high
        assertEquals(360, ByteBuffer.wrap(png, 16, 4).getInt());
        assertEquals(509, ByteBuffer.wrap(png, 20, 4).getInt());
    }

    /** Sina in the China locale, Facebook elsewhere, WeChat and circle always, presents when open. */
    @Test
    public void shareMenuEntriesAndPlatformCodes() throws Exception {
        ArrayList<Picture> plaza = plaza();
        // Under the default locale Facebook is offered and Sina hidden.
        CardDetailActivity detail = openFromExplore(plaza, 0);
        assertEquals(View.VISIBLE, detail.tv_share_facebook.getVisibility());
        assertEquals(View.GONE, detail.tv_share_sina.getVisibility());
        assertEquals(View.VISIBLE, detail.tv_presents.getVisibility());
        int[] codes = new int[3];
        TextView[] entries = {detail.tv_share_wx, detail.tv_share_circle, detail.tv_share_facebook};
        for (int i = 0; i < 3; i++) {
            entries[i].performClick();
            codes[i] = shadowOf(detail).getNextStartedActivity().getIntExtra("platform", 0);
        }
        // WeChat, circle and Facebook start the share screen with platform codes 1, 2 and 4.
        assertArrayEquals(new int[]{1, 2, 4}, codes);

        Locale locale = Locale.getDefault();
        // Switched to the China locale before the page is built, so the menu is chosen again; Sina
        // then gives platform code 3.
        Locale.setDefault(Locale.CHINA);
        try {
            CardDetailActivity china = openFromExplore(plaza, 0);
            assertEquals(View.VISIBLE, china.tv_share_sina.getVisibility());
            assertEquals(View.GONE, china.tv_share_facebook.getVisibility());
            china.tv_share_sina.performClick();
            assertEquals(3, shadowOf(china).getNextStartedActivity().getIntExtra("platform", 0));
            china.tv_presents.performClick();
            PresentsActivity presents = Robolectric.buildActivity(PresentsActivity.class,
                    shadowOf(china).getNextStartedActivity()).setup().get();
            // The presents screen sets its pager adapter only after loading, so the page count is
            // read after that.
            waitFor(() -> presents.viewpager.getAdapter() != null);
            assertEquals(2, presents.viewpager.getAdapter().getCount());
        } finally {
            // The default locale is restored even when an assert fails, so later tests keep it.
            Locale.setDefault(locale);
        }
    }
}
