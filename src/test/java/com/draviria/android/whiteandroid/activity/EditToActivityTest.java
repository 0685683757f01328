/*
 * Tests the recipient screen that the card editor opens for a result. Each test first builds a
 * card for Alice, then taps its "to" field to start the recipient screen. The recipient's result
 * is passed back to the card the way the system would, and the card's shown recipient is checked.
 * The first test covers the field's buttons, search, choosing and clearing; the second runs
 * against a server seeded with many people to check paging.
 */
package com.draviria.android.whiteandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.ServerTest;
import com.draviria.android.whiteandroid.bean.CallHandlerParameter;
import com.draviria.android.whiteandroid.config.Constants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import whiteserver.WhiteServer;

/**
 * The card's recipient.
 */
public class EditToActivityTest extends ServerTest {
    /**
     * Built anew before each test from an intent that carries a CallHandlerParameter for Alice
     * with the first template as its theme.
     */
    private EditCardActivity mCard;

    @Before
    public void openCard() throws Exception {
        // Signs in before the card is built, so the card and the screens it starts run as user
        // 1001.
        signIn("1001", "alice-token");
        CallHandlerParameter parameter = new CallHandlerParameter();
        parameter.username = "Alice";
        parameter.themeName = Constants.TEMPLATES[0];
        mCard = Robolectric.buildActivity(EditCardActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                EditCardActivity.class).putExtra(EditCardActivity.CALL_HANDLER_PARAMETER, parameter)).setup().get();
    }

    /** Taps the card's "to" and opens the recipient screen it asks for. */
    private EditToActivity openTo() {
        mCard.tv_to.performClick();
        // Checks that the tap asked for EditToActivity and builds that screen from the same
        // intent, so any extras the card sent arrive with it; the field prefilled with "Bob" later
        // relies on this.
        ShadowActivity.IntentForResult next = shadowOf(mCard).getNextStartedActivityForResult();
        assertEquals(EditToActivity.class.getName(), next.intent.getComponent().getClassName());
        return Robolectric.buildActivity(EditToActivity.class, next.intent).setup().get();
    }

    /** Hands the recipient screen's result back to the card as the system does. */
    private Intent giveBack(EditToActivity to) {
        ShadowActivity shadow = shadowOf(to);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Passes the recipient screen's code and data to the card's result handling, which updates
        // tv_to; RESULT_OK is asserted first, so a cancelled screen fails here.
        shadowOf(mCard).receiveResult(new Intent(mCard, EditToActivity.class), shadow.getResultCode(),
                shadow.getResultIntent());
        return shadow.getResultIntent();
    }

    /**
     * With text in the field, the close and search buttons show and finish is gone; with an empty
     * field it is the reverse.
     */
    private static void assertButtons(EditToActivity to, boolean text) {
        assertEquals(text ? View.VISIBLE : View.GONE, to.iv_close.getVisibility());
        assertEquals(text ? View.VISIBLE : View.GONE, to.tv_search.getVisibility());
        assertEquals(text ? View.GONE : View.VISIBLE, to.tv_finish.getVisibility());
    }

    @Test
    public void choosesClearsAndFollowsTheText() throws Exception {
        EditToActivity to = openTo();
        assertButtons(to, false);
        to.et_to.setText("b");
        assertButtons(to, true);
        to.tv_search.performClick();
        // The search answer comes from the server asynchronously; two rows means the typed "b"
        // heading the list plus the one match, Bob.
        waitFor(() -> to.mData.size() == 2);
        assertEquals(List.of("b", "Bob"), FollowingPeopleActivityTest.names(to.recycler_view));

        FollowingPeopleActivityTest.row(to.recycler_view, "Bob").performClick();
        Intent result = giveBack(to);
        assertEquals("Bob", result.getStringExtra(EditToActivity.TO));
        assertEquals("1002", result.getStringExtra(EditToActivity.TO_TAKE_ID));
        assertEquals("Bob", mCard.tv_to.getText().toString());

        // Clear, then finish with the empty field: the recipient goes.
        EditToActivity again = openTo();
        // Reopening shows the current recipient in the field, so the card passes it on to the new
        // screen.
        assertEquals("Bob", again.et_to.getText().toString());
        again.iv_close.performClick();
        assertEquals("", again.et_to.getText().toString());
        assertButtons(again, false);
        again.tv_finish.performClick();
        result = giveBack(again);
        // Finishing with an empty field returns an empty id, not null, and the card's recipient
        // becomes empty.
        assertEquals("", result.getStringExtra(EditToActivity.TO_TAKE_ID));
        assertEquals("", mCard.tv_to.getText().toString());
    }

    @Test
    public void typedNameHeadsTheFirstPageOnlyAndPagingEnds() throws Exception {
        // Replaces the shared server with one seeded by ManySeed and points the app at its port
        // through the "white.server" property.
        server.stop();
        server = WhiteServer.start(0, ManySeed.write(25));
        System.setProperty("white.server", "http://127.0.0.1:" + server.port());
        EditToActivity to = openTo();
        to.et_to.setText("fan");
        to.tv_search.performClick();
        // 21 is the typed name plus a first page of 20 people; scrolling to row 21, the footer,
        // loads the remaining 5, giving 26.
        waitFor(() -> to.mData.size() == 21);
        to.recycler_view.scrollToPosition(21);
        waitFor(() -> to.mData.size() == 26);
        to.recycler_view.scrollToPosition(0);
        assertEquals("fan", FollowingPeopleActivityTest.names(to.recycler_view).get(0));
        to.recycler_view.scrollToPosition(26);
        // Paging has ended once the footer shows the "no more" text.
        waitFor(() -> to.getString(R.string.load_more_no_more).equals(FollowingPeopleActivityTest.footer(to)));
        assertEquals(26, to.mData.size());
        // Only one row has no take_id, so the typed name heads the first page and is not added
        // again on page 2.
        assertEquals(1, to.mData.stream().filter(u -> u.take_id == null).count());

        // The typed name itself is a recipient without an id.
        to.recycler_view.scrollToPosition(0);
        FollowingPeopleActivityTest.row(to.recycler_view, "fan").performClick();
        Intent result = giveBack(to);
        assertEquals("fan", result.getStringExtra(EditToActivity.TO));
        // Choosing the typed name returns it as the recipient with no id extra at all.
        assertNull(result.getStringExtra(EditToActivity.TO_TAKE_ID));
    }
}
