/*
 * Walks MainActivity's sliding menu for take_id 1001. The back key opens the menu, taps on the
 * navigation group switch between the timeline, explore, feed and setting pages, and a back key
 * with the menu already open finishes the activity. The timeline's six rows are counted before and
 * after switching away, which shows that pages are hidden and shown again rather than rebuilt.
 */
package com.draviria.android.whiteandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.draviria.android.whiteandroid.MainScreenTest;

import org.junit.Test;

/** MainActivity's menu and pages. */
public class MainActivityMenuTest extends MainScreenTest {

    /** The menu shows the user and switches pages, each kept; back opens it, then leaves. */
    @Test
    public void menuSwitchesPagesAndBackOpensIt() throws Exception {
        MainActivity a = main("1001", "alice-token");
        assertEquals("Alice", a.tv_username.getText().toString());
        assertEquals(View.GONE, a.rb_present.getVisibility());
        assertEquals(View.GONE, a.rb_live.getVisibility());
        // The timeline loads from the server asynchronously, and six items is its loaded state for
        // this user.
        waitFor(() -> list(a.mTimeLineFragment.getView()).getAdapter().getItemCount() == 6);

        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(a.mSlidingMenu.isMenuShowing());
        assertFalse(a.isFinishing());
        // a tap on an entry goes through the menu's group, which also closes the menu
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Raw down and up events at x 5, just below the explore entry's top, reach the radio
            // group itself, so the menu's own tap handling runs instead of a plain performClick.
            a.rg_navigate.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, a.rb_explore.getTop() + 5, 0));
        }
        // The pause gives the menu time to close before its state is read.
        settle(300);
        assertFalse(a.mSlidingMenu.isMenuShowing());
        assertTrue(a.mExploreFragment.isVisible());
        assertTrue(a.mTimeLineFragment.isHidden());

        a.rb_feed.performClick();
        settle(100);
        assertTrue(a.mFeedFragment.isVisible());
        a.rb_setting.performClick();
        settle(100);
        assertTrue(a.mSettingFragment.isVisible());
        a.rb_timeline.performClick();
        settle(100);
        assertTrue(a.mTimeLineFragment.isVisible());
        assertTrue(a.mExploreFragment.isHidden() && a.mFeedFragment.isHidden() && a.mSettingFragment.isHidden());
        // Still six rows after three page switches, so the timeline kept its loaded list.
        assertEquals(6, list(a.mTimeLineFragment.getView()).getAdapter().getItemCount());

        ((View) a.civ_avatar.getParent()).performClick();
        assertEquals(EditProfileActivity.class.getName(), nextStarted().getComponent().getClassName());

        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(a.mSlidingMenu.isMenuShowing());
        // With the menu already showing, this back key finishes the activity instead of opening
        // it.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(a.isFinishing());
    }
}
