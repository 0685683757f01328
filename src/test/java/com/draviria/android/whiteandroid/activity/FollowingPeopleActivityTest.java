/*
 * Tests the list of people Alice follows against the test server, along with its rows and the
 * people search that can follow from another screen. Each screen is opened through open(), which
 * records its controller and waits until the main account has loaded. After each test, EventBus
 * registrations of those screens and their fragments are removed. names() and row() lay out the
 * RecyclerView and read its visible rows; EditToActivityTest reuses them along with footer().
 */
package com.draviria.android.whiteandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.ServerTest;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.bean.UserInfo;
import com.draviria.android.whiteandroid.widget.SwitchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import whiteserver.WhiteServer;

/**
 * The following list, its rows and the people search.
 */
public class FollowingPeopleActivityTest extends ServerTest {
    /**
     * Controllers of every screen opened through open(), so that unregister() can reach them after
     * the test.
     */
    private final List<ActivityController<?>> mOpened = new ArrayList<>();

    @Before
    public void signInAlice() throws Exception {
        signIn("1001", "alice-token");
        // Cleared so that the first open() waits for a fresh account load; the field is static and
        // would otherwise keep a value from an earlier test.
        WhiteApplication.mMainAccount = null;
    }

    @After
    public void unregister() {
        // The default EventBus is process-wide, so registrations left here would still receive
        // events in later tests.
        for (ActivityController<?> c : mOpened) unregister(c.get());
    }

    /** Ends the EventBus registrations of a screen and its pages with the test. */
    public static void unregister(android.app.Activity activity) {
        // Copies the fragment list before adding the activity. Only objects still registered are
        // unregistered.
        List<Object> registered = new ArrayList<Object>(activity.getFragmentManager().getFragments());
        registered.add(activity);
        for (Object o : registered) {
            if (EventBus.getDefault().isRegistered(o)) EventBus.getDefault().unregister(o);
        }
    }

    private <T extends BaseActivity> T open(Class<T> type, Intent intent) throws Exception {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        mOpened.add(c);
        T activity = c.get();
        // Requests the account status and waits for mMainAccount. After the first load it is
        // already set, so later opens in the same test return at once.
        activity.mApplication.getAccountStatus(activity, null);
        waitFor(() -> WhiteApplication.mMainAccount != null);
        return activity;
    }

    /** Lays the list out and answers its shown names, top first. */
    static List<String> names(RecyclerView list) {
        // Running the main looper for 100 ms applies pending adapter and layout work. Only rows
        // that are laid out are read, and rows without a tv_username, such as the footer, are
        // skipped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.tv_username);
            if (tv != null) names.add(tv.getText().toString());
        }
        return names;
    }

    static View row(RecyclerView list, String name) {
        // Called for its layout effect. The name must match a laid-out row exactly, otherwise the
        // test fails with an AssertionError.
        names(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.tv_username);
            if (tv != null && name.contentEquals(tv.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private boolean follows(String takeId) throws Exception {
        // Asks the server directly for user 1001's friends and looks for the take_id as text in
        // the returned data.
        return call("GET", "/api/friendships/friends?take_id=1001&access_token=alice-access", null)
                .getJSONObject("data").toString().contains("\"take_id\":\"" + takeId + "\"");
    }

    @Test
    public void listsFollowedPeopleOpensUnfollowsAndSearches() throws Exception {
        // The feed's people button opens the list.
        MainActivity main = open(MainActivity.class, new Intent(getContext(), MainActivity.class));
        main.rg_navigate.check(R.id.rb_feed);
        // Idling lets the feed tab show before its header's right button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.iv_right_btn).performClick();
        Intent toList = shadowOf(main).getNextStartedActivity();
        assertEquals(FollowingPeopleActivity.class.getName(), toList.getComponent().getClassName());

        FollowingPeopleActivity activity = open(FollowingPeopleActivity.class, toList);
        waitFor(() -> activity.mData.size() == 2);
        // Chen comes before Bob in the list.
        assertEquals(List.of("Chen", "Bob"), names(activity.recycler_view));

        // A row opens that user's page.
        row(activity.recycler_view, "Chen").findViewById(R.id.ll_avatar_username).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WhiteListActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("1003", ((UserInfo) page.getSerializableExtra(WhiteListActivity.USER_INFO)).take_id);

        // Unfollow from a row, after the confirm.
        SwitchButton bob = (SwitchButton) row(activity.recycler_view, "Bob").findViewById(R.id.sb_follow);
        bob.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !bob.isSelected());
        assertFalse(follows("1002"));

        // The search follows Dana, who then heads the list.
        activity.findViewById(R.id.iv_right_btn).performClick();
        Intent toSearch = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchPeopleActivity.class.getName(), toSearch.getComponent().getClassName());
        SearchPeopleActivity search = open(SearchPeopleActivity.class, toSearch);
        search.et_keyword.setText("dan");
        search.tv_search.performClick();
        waitFor(() -> search.mData.size() == 1);
        SwitchButton dana = (SwitchButton) row(search.recycler_view, "Dana").findViewById(R.id.sb_follow);
        assertFalse(dana.isSelected());
        dana.performClick();
        waitFor(dana::isSelected);
        assertTrue(follows("1004"));
        // The list screen that is still open now shows Dana first, after a follow made from the
        // search screen.
        assertEquals(List.of("Dana", "Chen", "Bob"), names(activity.recycler_view));
    }

    @Test
    public void followFromSearchAddsNoDuplicate() throws Exception {
        FollowingPeopleActivity activity = open(FollowingPeopleActivity.class,
                new Intent(getContext(), FollowingPeopleActivity.class));
        waitFor(() -> activity.mData.size() == 2);
        SearchPeopleActivity search = open(SearchPeopleActivity.class, new Intent(getContext(), SearchPeopleActivity.class));
        search.et_keyword.setText("b");
        search.tv_search.performClick();
        waitFor(() -> search.mData.size() == 1);
        SwitchButton bob = (SwitchButton) row(search.recycler_view, "Bob").findViewById(R.id.sb_follow);
        // Bob is already followed, so his switch starts selected.
        assertTrue(bob.isSelected());

        // Unfollowed and followed again from the search: Bob stays listed once.
        bob.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !bob.isSelected());
        bob.performClick();
        waitFor(bob::isSelected);
        // After the unfollow and follow again, the open list still has two rows with Bob once.
        assertEquals(List.of("Chen", "Bob"), names(activity.recycler_view));
    }

    @Test
    public void pagesUntilAnEmptyPage() throws Exception {
        server.stop();
        // Fourteen followed people in total: the twelve seeded ones plus Chen and Bob.
        server = WhiteServer.start(0, ManySeed.write(12));
        System.setProperty("white.server", "http://127.0.0.1:" + server.port());
        FollowingPeopleActivity activity = open(FollowingPeopleActivity.class,
                new Intent(getContext(), FollowingPeopleActivity.class));
        // The first page holds 10 rows; scrolling to position 10, the footer, loads page 2 with
        // the other 4.
        waitFor(() -> activity.mData.size() == 10);
        // Scrolling to the footer loads page 2, then page 3 is empty and ends the paging.
        activity.recycler_view.scrollToPosition(10);
        waitFor(() -> activity.mData.size() == 14);
        activity.recycler_view.scrollToPosition(0);
        names(activity.recycler_view);
        activity.recycler_view.scrollToPosition(14);
        waitFor(() -> activity.getString(R.string.load_more_no_more).equals(footer(activity)));
        assertEquals(14, activity.mData.size());
        // The newest follow, "Fan 12", is first and Bob is last.
        assertEquals("Fan 12", activity.mData.get(0).username);
        assertEquals("Bob", activity.mData.get(13).username);
    }

    /** The load-more footer's text while it is in view, else "". */
    static String footer(BaseActivity activity) {
        TextView tv = (TextView) activity.findViewById(R.id.tv_load_more);
        // Null when the footer is not in the layout.
        return tv == null || tv.getVisibility() != View.VISIBLE ? "" : tv.getText().toString();
    }

    private static Context getContext() {
        return RuntimeEnvironment.getApplication();
    }
}
