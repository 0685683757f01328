/*
 * Tests ExploreFragment in MainActivity, both the topic list chosen by customTopic and the plaza.
 * It also covers the grid spans, the intent a card opens and paging by edit_time. explore() signs
 * in and switches to the explore tab. cards() reads the list the fragment hands to the detail
 * through the DataHolder singleton, and rows() counts card rows without the header and footer.
 * Each server-side change is followed by a wait on the row count before any list contents are
 * checked.
 */
package com.draviria.android.whiteandroid.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.draviria.android.whiteandroid.MainScreenTest;
import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.activity.CardDetailActivity;
import com.draviria.android.whiteandroid.activity.MainActivity;
import com.draviria.android.whiteandroid.bean.Picture;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExploreFragmentTest extends MainScreenTest {

    private ExploreFragment explore(String takeId, String token) throws Exception {
        MainActivity a = main(takeId, token);
        a.findViewById(R.id.rb_explore).performClick();
        // The fragment is made on the tab switch, so the wait polls until page() finds it.
        waitFor(() -> page(a, ExploreFragment.class) != null);
        return page(a, ExploreFragment.class);
    }

    /** The cards of the list, as a tap on its first card hands them to the detail. */
    private List<String> cards(ExploreFragment e) throws InterruptedException {
        // Tapping the first card makes the fragment put its whole list in DataHolder; nextStarted
        // then consumes the detail intent, so later checks see only their own.
        tap(row(e.recycler_view, 1));
        nextStarted();
        List<String> ids = new ArrayList<>();
        for (Object p : (List<?>) WhiteApplication.DataHolder.getInstance().getData()) ids.add(((Picture) p).picid);
        return ids;
    }

    private static int rows(ExploreFragment e) {
        // Subtracts the header and footer rows: 9 items mean 7 cards.
        return e.recycler_view.getAdapter().getItemCount() - 2;
    }

    /**
     * customTopic "YES": the topic CustomTopic names, its title bar below the status bar and its
     * title clear of the switches; its switch goes to the plaza; a card opens the detail.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text of its real width
    public void showsTopicThenPlazaAndOpensCard() throws Exception {
        // The status bar is turned off again in finally, so later tests never inherit it.
        statusBar(true);
        ExploreFragment e;
        try {
            e = explore("1001", "alice-token");
            waitFor(() -> rows(e) == 3);
            row(e.recycler_view, 0); // laid out
            int[] bar = new int[2];
            ((View) e.tv_title.getParent()).getLocationInWindow(bar);
            // A positive y for the title bar means it starts below the window's top, under the
            // status bar.
            assertTrue(bar[1] > 0);
            // The title's right edge may not pass the left edge of the switches' container.
            assertTrue(e.tv_title.getRight() <= ((View) e.cb_switch_topic.getParent()).getLeft());
        } finally {
            statusBar(false);
        }
        assertEquals("Winter letters", e.tv_title.getText().toString());
        assertEquals("Write to someone far away", e.tv_theme.getText().toString());
        assertEquals(View.VISIBLE, e.cb_switch_topic.getVisibility());
        assertTrue(e.cb_switch_topic.isChecked());
        assertEquals(List.of("seed-c2", "seed-a2", "seed-a1"), cards(e));

        // Unchecking the switch loads the plaza, seven cards instead of the topic's three.
        tap(e.cb_switch_topic);
        waitFor(() -> rows(e) == 7);
        assertFalse(e.cb_switch_topic.isChecked());
        assertEquals("Explore", e.tv_title.getText().toString());
        assertEquals(List.of("seed-c2", "seed-a4", "seed-b3", "seed-a2", "seed-c1", "seed-b1", "seed-a1"), cards(e));

        // The scan box switches the list to a grid whose spans are read from its
        // GridLayoutManager.
        e.cb_scan.performClick();
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) e.recycler_view.getLayoutManager()).getSpanSizeLookup();
        // Header at 0 and footer at 8 span both columns; cards at 1 and 7 take one each.
        assertEquals(List.of(2, 1, 1, 2), List.of(spans.getSpanSize(0), spans.getSpanSize(1), spans.getSpanSize(7), spans.getSpanSize(8)));
        // Row 3 is the third card, so the detail opens at index 2 of the list.
        tap(row(e.recycler_view, 3));
        Intent detail = nextStarted();
        assertEquals(CardDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("current_position", -1));
        assertEquals(CardDetailActivity.FROM_EXPLORE, detail.getIntExtra("from", -1));
    }

    /** Pages by edit_time: older ones appended through the footer, newly edited ones on top by a pull. */
    @Test
    public void pagesByEditTime() throws Exception {
        config("customTopic", "NO");
        String[] images = {"seed/a1", "seed/a2", "seed/a3", "seed/a4", "seed/b1", "seed/b2", "seed/b3", "seed/c1"};
        // Eight cards by user 1002 join the plaza's seven, fifteen in all, more than the first
        // page of ten.
        for (String image : images) addCard("1002", "bob-access", image, "New " + image);
        ExploreFragment e = explore("1001", "alice-token");
        waitFor(() -> rows(e) == 10);
        assertEquals(View.INVISIBLE, e.cb_switch_topic.getVisibility());

        List<String> said = footerTexts(e.recycler_view, 11);
        // Binding the footer row at 11 loads the older five.
        row(e.recycler_view, 11);
        waitFor(() -> rows(e) == 15);
        List<String> cards = cards(e);
        assertEquals("seed-a4", cards.get(9));
        assertEquals(List.of("seed-b3", "seed-a2", "seed-c1", "seed-b1", "seed-a1"), cards.subList(10, 15));
        TextView footer = row(e.recycler_view, 16).findViewById(R.id.tv_load_more);
        waitFor(() -> "No more".equals(footer.getText().toString()));
        assertEquals(1, Collections.frequency(said, "No more")); // not after the page with cards

        // Waits more than a second so the card published next gets a later edit_time than any the
        // list already holds.
        Thread.sleep(1100);
        // Publishing user 1001's card seed-a3 edits it, so the next pull brings it on top.
        call("POST", "/api/status/public", "take_id=1001&access_token=alice-access&picid=seed-a3");
        // Binding row 0 scrolls the list to its top, where the pull gesture works.
        row(e.recycler_view, 0);
        pull(e.ptrl);
        waitFor(() -> rows(e) == 16);
        assertEquals("seed-a3", cards(e).get(0));
        row(e.recycler_view, 0);
        // A second pull finds nothing newer, so the count stays at 16 with no card repeated.
        pull(e.ptrl);
        settle(500);
        assertEquals(16, rows(e));
    }
}
