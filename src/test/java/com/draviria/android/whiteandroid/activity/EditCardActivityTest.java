/*
 * Drives the card editor from text to the send intent. The editor helper signs in, hands over a
 * card with only a name and a theme, and writes a 50×50 PNG whose path it keeps in photo. It
 * returns the controller so a test can later deliver that path as a new intent. The "to" and "by"
 * screens are built from the intents the editor starts, and their results are fed back with
 * receiveResult. Sending starts MainActivity with ACTION_SEND_CARD and the card; a vertical
 * template with English text refuses to send, and backing out saves a draft.
 */
package com.draviria.android.whiteandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.ServerTest;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.bean.CallHandlerParameter;
import com.draviria.android.whiteandroid.dao.Card;
import com.draviria.android.whiteandroid.dao.DatabaseMaster;
import com.jingchen.pulltorefresh.PullToRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The editor gathers text, "to" (a found user), "by" (confirmed only when not blank, then
 * trimmed) and photo, and hands the card to MainActivity.
 */
public class EditCardActivityTest extends ServerTest {
    /**
     * Path of the PNG written by editor(), later sent as IMAGE_PATH and expected as the card's
     * imgUrl.
     */
    private String photo;

    /** The editor as the chooser opens it, then given a photo as the filter screen hands it back. */
    private ActivityController<EditCardActivity> editor(String theme) throws Exception {
        signIn("1001", "alice-token");
        CallHandlerParameter card = new CallHandlerParameter();
        card.username = "Alice";
        card.themeName = theme;
        File file = File.createTempFile("filtered", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        photo = file.getPath();
        // Returns the controller, not the activity, because newIntent is called on it.
        return Robolectric.buildActivity(EditCardActivity.class,
                new Intent().putExtra(EditCardActivity.CALL_HANDLER_PARAMETER, card)).setup();
    }

    @Test
    public void textToByAndPhotoMakeTheCardThatIsSent() throws Exception {
        ActivityController<EditCardActivity> controller = editor("template1");
        EditCardActivity editor = controller.get();
        ((EditText) editor.findViewById(R.id.et_content)).setText("Happy birthday");

        editor.findViewById(R.id.tv_to).performClick();
        // Kept so receiveResult can match the returned result to this started intent.
        Intent toIntent = shadowOf(editor).getNextStartedActivity();
        EditToActivity to = Robolectric.buildActivity(EditToActivity.class, toIntent).setup().get();
        ((EditText) to.findViewById(R.id.et_to)).setText("bo");
        to.findViewById(R.id.tv_search).performClick();
        RecyclerView found = (RecyclerView) ((PullToRefreshLayout) to.findViewById(R.id.ptrl)).getPullableView();
        // Waits until the search list has more than two children; the row at adapter position 1 is
        // the one whose result names the recipient with take id 1002.
        waitFor(() -> found.getChildCount() > 2);
        found.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(editor).receiveResult(toIntent, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
        assertEquals("Bob", ((TextView) editor.findViewById(R.id.tv_to)).getText().toString());

        editor.findViewById(R.id.tv_by).performClick();
        Intent byIntent = shadowOf(editor).getNextStartedActivity();
        EditByActivity by = Robolectric.buildActivity(EditByActivity.class, byIntent).setup().get();
        ((EditText) by.findViewById(R.id.tet_by)).setText("   ");
        // Input of spaces only keeps the confirm button disabled.
        assertFalse(by.findViewById(R.id.tv_right_btn).isEnabled());
        ((EditText) by.findViewById(R.id.tet_by)).setText("  Alice and Bob ");
        by.findViewById(R.id.tv_right_btn).performClick();
        shadowOf(editor).receiveResult(byIntent, shadowOf(by).getResultCode(), shadowOf(by).getResultIntent());
        // The editor shows the trimmed text after a "By " prefix, while the card at send carries
        // it without the prefix.
        assertEquals("By Alice and Bob", ((TextView) editor.findViewById(R.id.tv_by)).getText().toString());

        editor.findViewById(R.id.tv_right_btn).performClick();
        // Without a photo, send only shows this toast; the photo arrives next.
        assertEquals("Please add a photo first", ShadowToast.getTextOfLatestToast());
        // Delivers the photo path through onNewIntent, as the filter screen hands it back.
        controller.newIntent(new Intent().putExtra(EditCardActivity.IMAGE_PATH, photo));
        assertNotNull(((ImageView) editor.findViewById(R.id.iv_photo)).getDrawable());
        editor.findViewById(R.id.tv_right_btn).performClick();

        Intent send = shadowOf(editor).getNextStartedActivity();
        assertEquals(MainActivity.ACTION_SEND_CARD, send.getIntExtra(MainActivity.ACTION, 0));
        CallHandlerParameter card = (CallHandlerParameter) send.getSerializableExtra(MainActivity.CALL_HANDLER_PARAMETER);
        assertEquals("Happy birthday", card.textareas[0].content);
        assertEquals("Bob", card.assignTo);
        assertEquals("1002", card.assignToTakeId);
        assertEquals("Alice and Bob", card.username);
        assertEquals("template1", card.themeName);
        assertEquals(photo, card.imgUrl);
        // The send also leaves a Bitmap in DataHolder.
        assertTrue(WhiteApplication.DataHolder.getInstance().getData() instanceof Bitmap);
    }

    @Test
    public void verticalTemplateRefusesEnglishAtSendAndBackOffersADraft() throws Exception {
        ActivityController<EditCardActivity> controller = editor("template5");
        EditCardActivity editor = controller.get();
        // The photo is given first, so the refused send is due to the English text and not to a
        // missing photo.
        controller.newIntent(new Intent().putExtra(EditCardActivity.IMAGE_PATH, photo));
        ((EditText) editor.findViewById(R.id.et_content)).setText("Snow");
        editor.findViewById(R.id.tv_right_btn).performClick();
        // Null means the send started no activity.
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertEquals(editor.getString(R.string.edit_card_et_virtical_english_hint), ShadowToast.getTextOfLatestToast());

        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_alert_positive).performClick();
        assertTrue(editor.isFinishing());
        Card draft = DatabaseMaster.getDrafts(editor, "1001").get(0);
        assertEquals("Snow", draft.getContent());
        assertEquals("template5", draft.getThemeName());
        assertEquals(photo, draft.getImgUrl());
    }
}
