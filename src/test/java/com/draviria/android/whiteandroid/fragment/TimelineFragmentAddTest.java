/*
 * Tests the timeline's add button in MainActivity for user 1001 against the server and draft
 * store. With no new draft the button goes straight to the template chooser. Once a draft is saved
 * it first shows a dialog counting the unfinished cards, whose positive button opens the drafts
 * and whose negative button goes on to the chooser. A second press after the dialog goes straight
 * to the chooser again.
 */
package com.draviria.android.whiteandroid.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.ServerTest;
import com.draviria.android.whiteandroid.activity.ChooseTemplateActivity;
import com.draviria.android.whiteandroid.activity.DraftsActivity;
import com.draviria.android.whiteandroid.activity.MainActivity;
import com.draviria.android.whiteandroid.bean.CallHandlerParameter;
import com.draviria.android.whiteandroid.dao.DatabaseMaster;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The timeline's add button. */
public class TimelineFragmentAddTest extends ServerTest {

    @Test
    public void addButtonOpensTheChooserOrAfterANewDraftTheDraftDialog() throws Exception {
        signIn("1001", "alice-token");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No drafts exist yet, so the button opens the chooser directly.
        main.findViewById(R.id.float_btn).performClick();
        assertEquals(ChooseTemplateActivity.class.getName(), next(main));

        CallHandlerParameter draft = new CallHandlerParameter();
        draft.textareas[0].content = "unfinished";
        // Saving a draft for user 1001 makes the next press ask about unfinished cards.
        DatabaseMaster.saveDraft(main, "1001", draft, null);
        main.findViewById(R.id.float_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("You have 1 unfinished cards. Continue one of them?",
                ((TextView) dialog.findViewById(R.id.tv_alert_message)).getText().toString());
        // The positive button leads to the drafts screen.
        dialog.findViewById(R.id.tv_alert_positive).performClick();
        assertEquals(DraftsActivity.class.getName(), next(main));

        // The dialog comes once per new draft.
        main.findViewById(R.id.float_btn).performClick();
        assertEquals(ChooseTemplateActivity.class.getName(), next(main));

        // Saving the same parameter again counts as a new draft, so the dialog comes back; its
        // negative button goes on to the chooser.
        DatabaseMaster.saveDraft(main, "1001", draft, null);
        main.findViewById(R.id.float_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_alert_negative).performClick();
        assertEquals(ChooseTemplateActivity.class.getName(), next(main));
    }

    private static String next(MainActivity main) {
        // Consumes the next started activity and returns its class name.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }
}
