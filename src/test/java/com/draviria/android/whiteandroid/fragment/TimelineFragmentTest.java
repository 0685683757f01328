package com.draviria.android.whiteandroid.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.draviria.android.whiteandroid.MainScreenTest;
import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.activity.CardDetailActivity;
import com.draviria.android.whiteandroid.activity.MainActivity;
import com.draviria.android.whiteandroid.activity.ShareActivity;
import com.draviria.android.whiteandroid.bean.Picture;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class TimelineFragmentTest extends MainScreenTest {

    private static List<String> titles(List<Picture> pictures) {
        return pictures.stream().map(p -> p.title).collect(Collectors.toList());
    }

    /** The header and the user's own cards, hidden ones too; a card opens the detail at its place. */
    @Test
    public void showsOwnCardsAndOpensOne() throws Exception {
        TimelineFragment t = page(main("1001", "alice-token"), TimelineFragment.class);
        waitFor(() -> t.mData.size() == 4);
        assertEquals("Alice", t.tv_username.getText().toString());
        assertEquals("Letters from the coast", t.tv_desc.getText().toString());
        assertEquals("4 cards", t.tv_cards.getText().toString());
        assertEquals(List.of("Lighthouse", "Only for me", "First snow", "The sea was grey and kind today"), titles(t.mData));
        assertEquals(View.GONE, t.tv_hint.getVisibility());

        tap(row(t.recycler_view, 2));
        Intent detail = nextStarted();
        assertEquals(CardDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("current_position", -1));
        assertSame(t.mData, WhiteApplication.DataHolder.getInstance().getData());
    }

    /**
     * The first page sets both create_time cursors; the footer asks for older cards, appended, until
     * none come; a pull asks for newer ones, put on top.
     */
    @Test
    public void pagesByCreateTime() throws Exception {
        String[] images = {"seed/a1", "seed/a2", "seed/a3", "seed/a4", "seed/b1", "seed/b2", "seed/b3", "seed/c1"};
        for (String image : images) addCard("1001", "alice-access", image, "New " + image);
        TimelineFragment t = page(main("1001", "alice-token"), TimelineFragment.class);
        waitFor(() -> t.mData.size() == 10);
        assertEquals("Only for me", t.mData.get(9).title);

        List<String> said = footerTexts(t.recycler_view, 11);
        row(t.recycler_view, 11);
        waitFor(() -> t.mData.size() == 12);
        assertEquals(List.of("First snow", "The sea was grey and kind today"), titles(t.mData.subList(10, 12)));
        TextView footer = row(t.recycler_view, 13).findViewById(R.id.tv_load_more);
        waitFor(() -> "No more".equals(footer.getText().toString()));
        settle(300);
        assertEquals(12, t.mData.size());
        assertEquals(1, Collections.frequency(said, "No more")); // not after the page with cards

        Thread.sleep(1100);
        addCard("1001", "alice-access", "seed/c2", "Newest");
        row(t.recycler_view, 0);
        pull(t.ptrl);
        waitFor(() -> t.mData.size() == 13);
        assertEquals("Newest", t.mData.get(0).title);
    }

    /** A double tap on the title goes to the top; in the grid the header and footer span the row. */
    @Test
    public void doubleTapGoesToTopAndGridSpans() throws Exception {
        TimelineFragment t = page(main("1001", "alice-token"), TimelineFragment.class);
        waitFor(() -> t.mData.size() == 4);
        LinearLayoutManager linear = (LinearLayoutManager) t.recycler_view.getLayoutManager();
        row(t.recycler_view, 5);
        waitFor(() -> linear.findFirstVisibleItemPosition() > 0);
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            touch(t.tv_double_tap, time + 150 * i, MotionEvent.ACTION_DOWN, 0);
            touch(t.tv_double_tap, time + 150 * i + 50, MotionEvent.ACTION_UP, 0);
        }
        waitFor(() -> linear.findFirstVisibleItemPosition() == 0);

        t.cb_scan.performClick();
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) t.recycler_view.getLayoutManager()).getSpanSizeLookup();
        assertEquals(List.of(2, 1, 1, 2), List.of(spans.getSpanSize(0), spans.getSpanSize(1), spans.getSpanSize(4), spans.getSpanSize(5)));
        assertTrue(row(t.recycler_view, 1).findViewById(R.id.civ_avatar) == null);
        t.cb_scan.performClick();
        assertSame(linear, t.recycler_view.getLayoutManager());
        assertTrue(row(t.recycler_view, 1).findViewById(R.id.civ_avatar) != null);
    }

    /** A user with no cards sees the hint. */
    @Test
    public void emptyTimelineShowsHint() throws Exception {
        TimelineFragment t = page(main("1004", "dana-token"), TimelineFragment.class);
        waitFor(() -> t.tv_hint.getVisibility() == View.VISIBLE);
        assertEquals(0, t.mData.size());
    }

    /** broadcast "YES": the newest online, unexpired broadcast; a tap opens Explore. "NO": no bar. */
    @Test
    public void broadcastBarFollowsConfig() throws Exception {
        MainActivity a = main("1001", "alice-token");
        TimelineFragment t = page(a, TimelineFragment.class);
        waitFor(() -> t.ll_broadcast_bar.getVisibility() == View.VISIBLE);
        assertEquals("Winter letters: write one today", t.tv_msg_broadcast.getText().toString());
        tap(t.ll_broadcast_bar);
        settle(100);
        assertEquals(View.GONE, t.ll_broadcast_bar.getVisibility());
        assertTrue(t.isHidden() && page(a, ExploreFragment.class).isVisible());

        config("broadcast", "NO");
        TimelineFragment off = page(main("1001", "alice-token"), TimelineFragment.class);
        waitFor(() -> off.mData.size() == 4);
        settle(500);
        assertEquals(View.GONE, off.ll_broadcast_bar.getVisibility());
    }

    private boolean hasEvents() throws Exception {
        return call("GET", "/api/event/notification?take_id=1001&access_token=alice-access", null)
                .getJSONObject("data").getBoolean("has_events");
    }

    private static boolean frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return true;
    }

    /** The recommendation from the events opens that card; once it fades the events are reset. */
    @Test
    public void recommendationOpensCardThenResets() throws Exception {
        // The hint lasts 5 s of the app's clock, which frames would move on by themselves: here
        // they run only as the test moves the clock, about as fast as real time.
        ShadowChoreographer.setPaused(true);
        TimelineFragment t = page(opened("1001", "alice-token"), TimelineFragment.class);
        waitFor(() -> frame() && t.ll_recommend_hint.getVisibility() == View.VISIBLE);
        frame(); // lays it out
        WhiteApplication.DataHolder.getInstance().setData(null);
        tap(t.ll_recommend_hint);
        waitFor(() -> frame() && WhiteApplication.DataHolder.getInstance().getData() != null);
        assertEquals(CardDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
        List<?> cards = (List<?>) WhiteApplication.DataHolder.getInstance().getData();
        assertEquals("seed-c2", ((Picture) cards.get(0)).picid);
        assertTrue(hasEvents());

        // the hint fades (1 s in, 3 s shown, 1 s out) as the clock runs on
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return t.fl_notification.getVisibility() == View.GONE;
        });
        settle(300);
        assertFalse(hasEvents());
    }

    /** The share button shares the user's page, named by the bound Sina account. */
    @Test
    public void shareButtonSharesUserPage() throws Exception {
        TimelineFragment t = page(main("1001", "alice-token"), TimelineFragment.class);
        tap(t.iv_share);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.ibtn_facebook));
        Intent share = nextStarted();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(4, share.getIntExtra("platform", 0));
        assertEquals("@alice_wb WHITE page ", share.getStringExtra("title"));
        assertEquals("https://share-host.example/alice", share.getStringExtra("target_url"));
    }
}
