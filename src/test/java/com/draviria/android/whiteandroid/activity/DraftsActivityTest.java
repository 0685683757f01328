/*
 * Checks the drafts list for user 1001 and a draft reopened in the editor. Rows go in straight
 * through the card DAO, one more goes in through saveDraft, and the activity is then built again
 * so it reads them. The test checks which rows are listed and in what order, and that a rebound
 * row drops its photo. It also checks what the editor intent carries for a photo present, absent
 * or missing on disk, and that leaving the reopened draft adds no row.
 */
package com.draviria.android.whiteandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.ServerTest;
import com.draviria.android.whiteandroid.bean.CallHandlerParameter;
import com.draviria.android.whiteandroid.dao.Card;
import com.draviria.android.whiteandroid.dao.DatabaseMaster;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

/** The drafts list, and a draft reopened in the editor. */
public class DraftsActivityTest extends ServerTest {

    /**
     * A null id lets the DAO assign one; the returned id is the new row's, matched later against
     * the card's draftId.
     */
    private static long insert(DraftsActivity drafts, String takeId, String content, String imgUrl, String time) {
        return DatabaseMaster.getCardDao(drafts).insert(new Card(null, takeId, "Alice", "template3", imgUrl,
                null, null, "Bob", "2026-01-02", content, "1002", time));
    }

    private static String row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row not laid out, so this relies on
        // the rows fitting on screen.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.tv_content)).getText().toString();
    }

    private static CallHandlerParameter open(DraftsActivity drafts, RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(drafts).getNextStartedActivity();
        return (CallHandlerParameter) intent.getSerializableExtra(EditCardActivity.CALL_HANDLER_PARAMETER);
    }

    @Test
    public void listsTheUsersDraftsNewestFirstAndReopensOneWithItsContent() throws Exception {
        signIn("1001", "alice-token");
        DraftsActivity drafts = Robolectric.buildActivity(DraftsActivity.class).setup().get();
        // A real image file, unlike the missing path of the middle draft, so this row's photo can
        // load.
        String photo = File.createTempFile("draft", ".png").getPath();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        insert(drafts, "1001", "oldest", photo, "2026-01-01 08:00:00");
        long missing = insert(drafts, "1001", "middle", "/gone/photo.png", "2026-06-01 08:00:00");
        // Owned by user 1002, so it must not appear in user 1001's list.
        insert(drafts, "1002", "Bob's own", null, "2026-07-01 08:00:00");
        CallHandlerParameter textOnly = new CallHandlerParameter();
        textOnly.themeName = "template1";
        textOnly.textareas[0].content = "newest";
        DatabaseMaster.saveDraft(drafts, "1001", textOnly, null);

        // Built again because the first instance was created before these rows existed.
        drafts = Robolectric.buildActivity(DraftsActivity.class).setup().get();
        RecyclerView list = (RecyclerView) drafts.findViewById(R.id.recycle_view);
        // Three draft rows of user 1001 plus one more item that is not a draft; user 1002's row is
        // left out.
        assertEquals(3 + 1, list.getAdapter().getItemCount());
        assertEquals("newest", row(list, 0));
        assertEquals("middle", row(list, 1));
        assertEquals("oldest", row(list, 2));
        // the row that shows the photo, bound again to a draft without one, shows none
        RecyclerView.ViewHolder photoRow = list.findViewHolderForAdapterPosition(2);
        ImageView image = photoRow.itemView.findViewById(R.id.iv_image);
        waitFor(() -> image.getDrawable() != null);
        // Binding the holder to the text-only draft at 0 must clear the image the row still shows;
        // binding it back to 2 restores the row before it is tapped.
        list.getAdapter().bindViewHolder(photoRow, 0);
        assertNull(image.getDrawable());
        list.getAdapter().bindViewHolder(photoRow, 2);

        // A draft without a photo opens with an empty imgUrl, not null.
        assertEquals("", open(drafts, list, 0).imgUrl);
        assertEquals(photo, open(drafts, list, 2).imgUrl);
        // The middle draft's file does not exist, so its imgUrl comes back empty while draftId
        // still names its row.
        CallHandlerParameter card = open(drafts, list, 1);
        assertEquals("", card.imgUrl);
        assertEquals(missing, card.draftId);

        EditCardActivity editor = Robolectric.buildActivity(EditCardActivity.class,
                new Intent().putExtra(EditCardActivity.CALL_HANDLER_PARAMETER, card)).setup().get();
        assertEquals("middle", ((TextView) editor.findViewById(R.id.et_content)).getText().toString());
        assertEquals("Bob", ((TextView) editor.findViewById(R.id.tv_to)).getText().toString());
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(editor.isFinishing());
        // Back from the reopened draft finishes without a dialog and leaves the count at three.
        assertEquals(3, DatabaseMaster.getDraftCount(editor, "1001"));
    }
}
