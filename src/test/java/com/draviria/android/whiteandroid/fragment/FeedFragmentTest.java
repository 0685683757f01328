/*
 * Tests FeedFragment in MainActivity: the cards of the people the user follows, paging through the
 * footer with failed loads and a retry, and the empty feed's hint. feed() switches to the feed tab
 * and waits until the fragment exists. The paging test points the app at an unreachable server
 * through a system property, then at a reply that is not JSON, before setting the real base back
 * and letting the retry succeed. The empty-feed test uses user 1004, who follows no one.
 */
package com.draviria.android.whiteandroid.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.draviria.android.whiteandroid.MainScreenTest;
import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.activity.CardDetailActivity;
import com.draviria.android.whiteandroid.activity.ChooseTemplateActivity;
import com.draviria.android.whiteandroid.activity.MainActivity;

import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class FeedFragmentTest extends MainScreenTest {

    private FeedFragment feed(MainActivity a) throws Exception {
        a.findViewById(R.id.rb_feed).performClick();
        // The feed fragment is made on the tab click, so page() is polled until it returns it.
        waitFor(() -> page(a, FeedFragment.class) != null);
        return page(a, FeedFragment.class);
    }

    /** The public cards of the people followed, newest first; a card opens the detail at its place. */
    @Test
    public void showsFollowedCardsAndOpensOne() throws Exception {
        FeedFragment f = feed(main("1001", "alice-token"));
        // User 1001 follows people with four public cards in the server's data.
        waitFor(() -> f.mData.size() == 4);
        assertEquals(List.of("seed-c2", "seed-b3", "seed-c1", "seed-b1"),
                f.mData.stream().map(p -> p.picid).collect(Collectors.toList()));
        assertEquals(View.GONE, f.ll_no_following_hint.getVisibility());

        // The feed has no header row, so row 1 is the second card and opens the detail at index 1.
        tap(row(f.recycler_view, 1));
        Intent detail = nextStarted();
        assertEquals(CardDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("current_position", -1));
        // The detail gets the fragment's own list object through DataHolder, not a copy.
        assertSame(f.mData, WhiteApplication.DataHolder.getInstance().getData());
    }

    /** Older cards through the footer until an empty page says "No more"; a failed load offers a retry. */
    @Test
    public void pagesToTheEndAndRetriesAFailedLoad() throws Exception {
        String[] images = {"seed/a1", "seed/a2", "seed/a3", "seed/a4", "seed/b1", "seed/b2", "seed/b3", "seed/c1"};
        // User 1002's eight new cards bring the feed to twelve, past the first page of ten.
        for (String image : images) addCard("1002", "bob-access", image, "New " + image);
        FeedFragment f = feed(main("1001", "alice-token"));
        waitFor(() -> f.mData.size() == 10);
        System.setProperty("white.server", "http://127.0.0.1:1"); // the server is down
        // With ten cards and no header, position 10 is the footer; binding it starts the failing
        // load.
        View failed = row(f.recycler_view, 10);
        TextView text = failed.findViewById(R.id.tv_load_more);
        waitFor(() -> "Loading failed. Tap to retry".equals(text.getText().toString()));

        answerNotJson(); // a page that is not JSON fails too
        // A tap on the failed footer retries the load.
        failed.performClick();
        waitFor(() -> "Loading failed. Tap to retry".equals(text.getText().toString()));

        // Recording starts only now, so it covers the successful loads to the end.
        List<String> said = footerTexts(f.recycler_view, 10);
        // Points the app back at the running test server before the last retry.
        System.setProperty("white.server", base);
        failed.performClick();
        waitFor(() -> f.mData.size() == 12);
        // After twelve cards the footer is at position 12.
        TextView footer = row(f.recycler_view, 12).findViewById(R.id.tv_load_more);
        waitFor(() -> "No more".equals(footer.getText().toString()));
        settle(300);
        // The empty page that says "No more" added no cards.
        assertEquals(12, f.mData.size());
        assertEquals(1, Collections.frequency(said, "No more")); // not after the page with cards
    }

    /** Following no one: the hint, whose button finds people in Explore; the + button makes a card. */
    @Test
    public void emptyFeedLeadsToExploreOrNewCard() throws Exception {
        MainActivity a = main("1004", "dana-token");
        FeedFragment f = feed(a);
        waitFor(() -> f.ll_no_following_hint.getVisibility() == View.VISIBLE);
        // The + button is tested first, while the feed tab is still showing.
        tap(f.float_btn);
        assertEquals(ChooseTemplateActivity.class.getName(), nextStarted().getComponent().getClassName());

        tap(f.tv_to_explore);
        settle(100);
        // The hint's button hides the feed and shows the explore page.
        assertTrue(f.isHidden() && page(a, ExploreFragment.class).isVisible());
    }
}
