/*
 * Checks the template chooser by leaving a card in the shared DataHolder before the activity is
 * built, so the chooser starts with that card's text. Helper next moves the pager and taps the
 * right title button. Helper opened reads the theme from the editor intent the chooser started, or
 * returns null when it started none. The tests cover the page-to-theme mapping, a tap on a page,
 * the refusal of English text by some templates, and the draft offered when backing out with text.
 */
package com.draviria.android.whiteandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.ServerTest;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.bean.CallHandlerParameter;
import com.draviria.android.whiteandroid.dao.DatabaseMaster;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Choosing one of the nine templates; leaving with text offers a draft. */
public class ChooseTemplateActivityTest extends ServerTest {

    /** The chooser, handed a card with this text as the editor's "change template" does. */
    private ChooseTemplateActivity chooser(String text) throws Exception {
        signIn("1001", "alice-token");
        CallHandlerParameter card = new CallHandlerParameter();
        card.username = "Alice";
        card.textareas[0].content = text;
        // Set before buildActivity, so the card is already in place when setup() runs the creation
        // callbacks.
        WhiteApplication.DataHolder.getInstance().setData(card);
        return Robolectric.buildActivity(ChooseTemplateActivity.class).setup().get();
    }

    /** Moves to the page and taps next; the theme of the editor opened, null when none opened. */
    private static String next(ChooseTemplateActivity chooser, int page) {
        ((ViewPager) chooser.findViewById(R.id.svp)).setCurrentItem(page);
        chooser.findViewById(R.id.tv_right_btn).performClick();
        return opened(chooser);
    }

    private static String opened(ChooseTemplateActivity chooser) {
        // getNextStartedActivity removes the intent it returns, so each read sees only what was
        // started since the previous read.
        Intent intent = shadowOf(chooser).getNextStartedActivity();
        return intent == null ? null : ((CallHandlerParameter) intent
                .getSerializableExtra(EditCardActivity.CALL_HANDLER_PARAMETER)).themeName;
    }

    @Test
    public void nextOrATapOpensTheEditorWithThePagesTemplate() throws Exception {
        ChooseTemplateActivity chooser = chooser("");
        ViewPager pager = (ViewPager) chooser.findViewById(R.id.svp);
        assertEquals(9, pager.getAdapter().getCount());
        // Page index 3 opens template4: the theme number is the page index plus one.
        assertEquals("template4", next(chooser, 3));

        pager.setCurrentItem(6);
        // Relies on each page view being tagged with its position as an Integer.
        View page = pager.findViewWithTag(6);
        // A down and an up a couple of pixels apart, so the page sees a tap rather than a drag.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 11, 0));
        assertEquals("template7", opened(chooser));
    }

    @Test
    public void verticalTextTemplatesRefuseEnglishText() throws Exception {
        ChooseTemplateActivity chooser = chooser("Hello");
        // With English text, pages 1, 4 and 8 (template2, template5, template9) open nothing,
        // while page 2 opens template3.
        assertNull(next(chooser, 1));
        assertNull(next(chooser, 4));
        assertNull(next(chooser, 8));
        assertEquals("template3", next(chooser, 2));
        // A fresh chooser with Chinese text opens template2, so the refusal depends on the text,
        // not on the page.
        assertEquals("template2", next(chooser("你好"), 1));
    }

    @Test
    public void backWithTextOffersToSaveADraft() throws Exception {
        ChooseTemplateActivity chooser = chooser("Dear Bob");
        chooser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back with text does not finish at once; it shows the draft dialog instead.
        assertFalse(chooser.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_alert_positive).performClick();
        assertTrue(chooser.isFinishing());
        // The draft is stored under the signed-in id with the card's text.
        assertEquals("Dear Bob", DatabaseMaster.getDrafts(chooser, "1001").get(0).getContent());
    }
}
