/*
 * Tests WhiteListActivity opened from a card avatar in the explore plaza and opened for the
 * signed-in user's own page. Helpers from MainScreenTest start the main screen, bind rows, tap
 * views, read started intents and add cards on the server. The first test follows the intent from
 * the plaza into the page, then drives the follow switch and checks the server's following flag
 * after each step. The second fills the user's timeline past one page and checks footer paging and
 * the hidden switch.
 */
package com.draviria.android.whiteandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.draviria.android.whiteandroid.MainScreenTest;
import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.bean.UserInfo;
import com.jingchen.pulltorefresh.WrapRecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.List;

public class WhiteListActivityTest extends MainScreenTest {

    private boolean aliceFollowsChen() throws Exception {
        // Reads the following flag that user/show gives viewer 1001 for user 1003, straight from
        // the server rather than from the switch.
        return call("GET", "/api/user/show?take_id=1001&to_take_id=1003", null).getJSONObject("data").getBoolean("following");
    }

    /**
     * From a card's avatar in a list (not the user's own, even in a row shown before for another
     * user): that user's cards and the follow switch, which unfollows and follows.
     */
    @Test
    public void userPageFromListRowFollowsAndUnfollows() throws Exception {
        // With customTopic NO, explore opens on the plaza rather than a topic.
        config("customTopic", "NO");
        MainActivity a = main("1001", "alice-token");
        a.rb_explore.performClick();
        // Nine items are the plaza's seven cards plus its header and footer rows.
        waitFor(() -> a.mExploreFragment != null && list(a.mExploreFragment.getView()).getAdapter().getItemCount() == 9);
        WrapRecyclerView plaza = list(a.mExploreFragment.getView());
        // Binds each card row once, so the taps below hit rows that have already been bound.
        for (int i = 1; i <= 7; i++) row(plaza, i);
        tap(row(plaza, 7).findViewById(R.id.civ_avatar));
        // The avatar of row 7 starts nothing, the own-card case of the doc comment; row 5's opens
        // the user page.
        assertNull(nextStarted());
        tap(row(plaza, 5).findViewById(R.id.civ_avatar));
        Intent intent = nextStarted();
        assertEquals(WhiteListActivity.class.getName(), intent.getComponent().getClassName());

        WhiteListActivity w = Robolectric.buildActivity(WhiteListActivity.class, intent).setup().get();
        assertEquals("Chen", w.tv_title.getText().toString());
        // The page holds two cards, and the switch shows once the follow state has come.
        waitFor(() -> w.mData.size() == 2 && w.sb_follow.getVisibility() == View.VISIBLE);
        assertEquals("seed-c2", w.mData.get(0).picid);
        assertTrue(w.sb_follow.isSelected());
        settle(500); // the follow state fetched again with the page answers before the switch is used

        w.sb_follow.performClick();
        // Unfollowing asks first: the switch stays selected while the activity's confirm dialog
        // shows.
        assertTrue(w.sb_follow.isSelected() && w.mDialog.isShowing());
        w.mDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !w.sb_follow.isSelected());
        assertFalse(aliceFollowsChen());

        // Following again needs no dialog; the switch turns on once the server accepts.
        w.sb_follow.performClick();
        waitFor(() -> w.sb_follow.isSelected());
        assertTrue(aliceFollowsChen());

        // Row 0 is the header, so row 2 is the second card and opens the detail at index 1.
        tap(row(w.recycler_view, 2));
        Intent detail = nextStarted();
        assertEquals(CardDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("current_position", -1));
    }

    /** One's own page has no follow switch; its footer loads older cards until "No more". */
    @Test
    public void ownPageHidesFollowSwitchAndPagesToTheEnd() throws Exception {
        String[] images = {"seed/a1", "seed/a2", "seed/a3", "seed/a4", "seed/b1", "seed/b2", "seed/b3", "seed/c1"};
        // Eight more cards for user 1001 push the timeline past its first page of ten.
        for (String image : images) addCard("1001", "alice-access", image, "New " + image);
        UserInfo me = signIn("1001", "alice-token");
        WhiteListActivity w = Robolectric.buildActivity(WhiteListActivity.class,
                new Intent().putExtra(WhiteListActivity.USER_INFO, me)).setup().get();
        waitFor(() -> w.mData.size() == 10);
        // Records what the footer at position 11 shows while the pages load, for the check below.
        List<String> said = footerTexts(w.recycler_view, 11);
        // Binding the footer row asks for the next page of older cards.
        row(w.recycler_view, 11);
        waitFor(() -> w.mData.size() == 12);
        // After twelve cards plus the header, the footer sits at position 13.
        TextView footer = row(w.recycler_view, 13).findViewById(R.id.tv_load_more);
        waitFor(() -> "No more".equals(footer.getText().toString()));
        settle(300);
        // The empty page that ends paging added nothing.
        assertEquals(12, w.mData.size());
        assertEquals(1, Collections.frequency(said, "No more")); // not after the page with cards
        // On one's own page the follow switch is gone.
        assertEquals(View.GONE, w.sb_follow.getVisibility());
    }
}
