/*
 * Drives the profile editor from the main screen's menu. Each test signs in and opens MainActivity
 * in mMain; openEditor taps it to start the editor, and the teardown passes it on. pickAvatar
 * chooses the gallery mode in the avatar dialog, builds the crop screen from the intent it starts
 * for result, and answers its gallery request with a PNG from the cache directory. It then taps
 * Done and feeds the crop result back to the editor. alice() reads the saved profile back from the
 * server to check names, gender, domain, the uploaded icon, and which domain changes are refused
 * or locked.
 */
package com.draviria.android.whiteandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.ServerTest;
import com.draviria.android.whiteandroid.WhiteApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import io.togoto.imagezoomcrop.ImageCropActivity;

/**
 * The profile editor.
 */
public class EditProfileActivityTest extends ServerTest {
    private MainActivity mMain;

    @Before
    public void openMain() throws Exception {
        signIn("1001", "alice-token");
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void unregister() {
        // Runs after every test, a failing one too, with the MainActivity opened for it.
        FollowingPeopleActivityTest.unregister(mMain);
    }

    /** The menu's user entry opens the editor. */
    private EditProfileActivity openEditor() {
        ((View) mMain.tv_username.getParent()).performClick();
        // The username view's parent is the menu entry; the intent it started is read and must
        // target the profile editor.
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
    }

    private JSONObject alice() throws Exception {
        // Returns the data object of user 1001 as the server shows it at that moment.
        return call("GET", "/api/user/show?take_id=1001&to_take_id=1001", null).getJSONObject("data");
    }

    /** Picks a picture from the gallery through the crop screen, as the avatar tap does. */
    private void pickAvatar(EditProfileActivity editor) throws Exception {
        editor.civ_avatar.performClick();
        settle(100);
        // The mode list is a framework AlertDialog, while the save confirmation below is the
        // support-library one; casting to the wrong class throws ClassCastException.
        android.app.AlertDialog modes = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is the entry that starts the crop screen with the gallery action checked next.
        shadowOf(modes).clickOnItem(1);
        ShadowActivity.IntentForResult toCrop = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals("action-gallery", toCrop.intent.getStringExtra("ACTION"));
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, toCrop.intent).setup().get();

        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The crop screen starts its own gallery request when set up; that request is answered
        // with RESULT_OK and the written file's Uri.
        ShadowActivity.IntentForResult toGallery = shadowOf(crop).getNextStartedActivityForResult();
        shadowOf(crop).receiveResult(toGallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        settle(200);
        ViewGroup root = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        // Done is found by position: the content root's first child, its third child, then that
        // group's third child; a layout change moves these indexes, hence the text check.
        Button done = (Button) ((ViewGroup) root.getChildAt(2)).getChildAt(2);
        assertEquals("Done", done.getText().toString());
        done.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The editor gets the crop result under the intent it started, so receiveResult can match
        // the request.
        shadowOf(editor).receiveResult(toCrop.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
    }

    @Test
    public void savesProfileWithNewAvatarAndLocksChangedDomain() throws Exception {
        EditProfileActivity editor = openEditor();
        assertEquals("Alice", editor.et_username.getText().toString());
        assertTrue(editor.tet_domain.isEnabled());
        editor.et_username.setText("Alice Sea");
        editor.et_description.setText("Notes from the pier");
        editor.spinner_gender.setSelection(0);
        editor.tet_domain.setText("alice2027");
        System.setProperty("white.server", "http://127.0.0.1:1"); // the upload fails: the screen is free again
        pickAvatar(editor);
        // The loading dialog closes after the failed upload too, and the error toast follows.
        waitFor(() -> !editor.mLoadingDialog.isShowing());
        assertEquals(editor.getString(R.string.happen_error), ShadowToast.getTextOfLatestToast());
        // Restored before the second pick, so that upload reaches the test server.
        System.setProperty("white.server", base);
        pickAvatar(editor);
        waitFor(() -> !editor.mLoadingDialog.isShowing());

        editor.tv_right_btn.performClick();
        // The domain was changed, so saving asks for confirmation first; an unchanged domain saves
        // without asking, as the last test shows.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(editor::isFinishing);

        JSONObject alice = alice();
        assertEquals("Alice Sea", alice.getString("username"));
        assertEquals("Notes from the pier", alice.getString("desc"));
        // Selection 0 of the gender spinner is saved as "m".
        assertEquals("m", alice.getString("gender"));
        assertEquals("alice2027", alice.getString("domain"));
        assertFalse(alice.getBoolean("domain_editable"));
        String icon = alice.getString("icon");
        // The icon URL lies under the test server's files path, and a failure message shows the
        // URL; the file is then fetched and must not be empty.
        assertTrue(icon, icon.startsWith(base + "/files/"));
        try (InputStream in = new URL(icon).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
        assertEquals(icon, WhiteApplication.mUserInfo.icon);
        // The menu and the timeline header show the new name.
        assertEquals("Alice Sea", mMain.tv_username.getText().toString());
        TextView header = (TextView) mMain.mTimeLineFragment.getView().findViewById(R.id.tv_username);
        assertEquals("Alice Sea", header.getText().toString());

        // The changed domain is locked from now on.
        assertFalse(openEditor().tet_domain.isEnabled());
    }

    @Test
    public void domainTakesOnlyLettersAndDigitsUpTo20() throws Exception {
        EditProfileActivity editor = openEditor();
        editor.tet_domain.setText("ab-c_d");
        // The filter drops the '-' and '_' from "ab-c_d", leaving "abcd", and shows the
        // invalid-type toast.
        assertEquals("abcd", editor.tet_domain.getText().toString());
        assertEquals(editor.getString(R.string.edit_profile_modify_domain_type_invalid), ShadowToast.getTextOfLatestToast());
        // 23 characters are cut to the first 20: ten letters and ten digits, with "xyz" dropped.
        editor.tet_domain.setText("abcdefghij0123456789xyz");
        assertEquals("abcdefghij0123456789", editor.tet_domain.getText().toString());
    }

    @Test
    public void refusesEmptyNameShortOrTakenDomain() throws Exception {
        EditProfileActivity editor = openEditor();
        editor.et_username.setText("  ");
        editor.tv_right_btn.performClick();
        assertEquals(editor.getString(R.string.edit_profile_modify_name_not_null), ShadowToast.getTextOfLatestToast());

        editor.et_username.setText("Al");
        editor.tet_domain.setText("abc");
        editor.tv_right_btn.performClick();
        assertEquals(editor.getString(R.string.edit_profile_modify_domain_invalid), ShadowToast.getTextOfLatestToast());
        // A domain refused on the device opens no confirmation dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // A domain the server already holds: it is refused after confirmation with the duplicate
        // toast, the editor stays open and the name on the server is unchanged.
        editor.tet_domain.setText("bobcards");
        editor.tv_right_btn.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> editor.getString(R.string.edit_profile_modify_domain_duplicate).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(editor.isFinishing());
        assertEquals("Alice", alice().getString("username"));

        // An unchanged domain saves without asking and stays editable.
        editor.tet_domain.setText("alice");
        // Clears the earlier confirmation dialog so the next check sees only a dialog opened by
        // this save.
        ShadowDialog.reset();
        editor.tv_right_btn.performClick();
        waitFor(editor::isFinishing);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Al", alice().getString("username"));
        assertTrue(alice().getBoolean("domain_editable"));
    }
}
