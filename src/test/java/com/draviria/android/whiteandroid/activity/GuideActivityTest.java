/*
 * Tests the guide screen under a Japanese locale. Each of its three pages shows the Japanese text
 * image, and a back press does not close it. A drag on the middle page opens nothing, and neither
 * does reaching the last page. Only a drag onward from the last page starts login and finishes the
 * guide. The default locale is restored after the test.
 */
package com.draviria.android.whiteandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.draviria.android.whiteandroid.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/**
 * The guide: three pages in the locale's text; scrolling on past the last opens login.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
    /**
     * Captured when the test instance is built and restored afterwards, so the Japanese default
     * does not carry into other tests.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void threePagesThenScrollingPastTheLastOpensLogin() {
        // Set before the screen is built so that it picks the _jp text drawables.
        Locale.setDefault(Locale.JAPAN);
        GuideActivity a = Robolectric.buildActivity(GuideActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        int[] texts = {R.drawable.pic_guide_text1_jp, R.drawable.pic_guide_text2_jp, R.drawable.pic_guide_text3_jp};
        for (int i = 0; i < 3; i++) {
            ImageView text = (ImageView) a.mViews.get(i).findViewById(R.id.iv_text);
            // getCreatedFromResId shows which drawable resource the page's image was made from.
            assertEquals(texts[i], shadowOf(text.getDrawable()).getCreatedFromResId());
        }

        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back is swallowed; the guide stays open.
        assertFalse(a.isFinishing());

        // dragging on the middle page, then arriving at the last, opens nothing yet
        pager.setCurrentItem(1, false);
        // A drag before reaching the last page must not count as passing it.
        drag(pager, -40);
        pager.setCurrentItem(2, false);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Dragging onward while already on the last page opens login and finishes the guide.
        drag(pager, -40);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /** A finger drag across the pager (negative: towards the next page). */
    private void drag(ViewPager pager, float dx) {
        pager.beginFakeDrag();
        pager.fakeDragBy(dx);
        pager.endFakeDrag();
        // Idling lets the pager's scroll and page callbacks run.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
