/*
 * Runs the album path from a photo in the media store to the filter screen. A 400×300 PNG is
 * written under DCIM/Camera, and the editor's add-photo tap lists it as a one-photo folder. The
 * folder tap's intent builds the grid, and the grid's first image hands its file path to the crop
 * screen. Each next screen is built by hand from the intent the previous one started, since
 * Robolectric launches none itself. After a 3:4 ratio, a rotation and confirm, the filter intent
 * carries WHICH_FILTER and the cropped bitmap is left in DataHolder.
 */
package com.draviria.android.whiteandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore.Images.Media;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.ServerTest;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.bean.CallHandlerParameter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;

/**
 * The album: a photo in the media store, the editor's folders, the folder's grid, the crop,
 * then the filter screen.
 */
public class CropActivityTest extends ServerTest {

    @Test
    public void albumPhotoIsCroppedAtTheChosenRatioAndHandedToTheFilter() throws Exception {
        signIn("1001", "alice-token");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues photo = new ContentValues();
        photo.put(Media.DISPLAY_NAME, "beach.png");
        // The relative path puts the file in a folder named Camera: the name the folder row shows,
        // and the parent directory checked after the grid tap.
        photo.put(Media.RELATIVE_PATH, "DCIM/Camera");
        photo.put(Media.MIME_TYPE, "image/png");
        // insert returns the new row's content Uri; the image bytes are written through an output
        // stream on it, which try-with-resources closes.
        try (OutputStream out = resolver.openOutputStream(resolver.insert(Media.EXTERNAL_CONTENT_URI, photo))) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        CallHandlerParameter card = new CallHandlerParameter();
        card.themeName = "template1";
        EditCardActivity editor = Robolectric.buildActivity(EditCardActivity.class,
                new Intent().putExtra(EditCardActivity.CALL_HANDLER_PARAMETER, card)).setup().get();
        editor.findViewById(R.id.tv_add_photo).performClick();
        RecyclerView folders = (RecyclerView) editor.findViewById(R.id.recycle_view);
        // Waits until the folder list shows exactly one row.
        waitFor(() -> folders.getChildCount() == 1);
        assertEquals("Camera", ((TextView) folders.getChildAt(0).findViewById(R.id.tv_album_name)).getText().toString());
        assertEquals("1", ((TextView) folders.getChildAt(0).findViewById(R.id.tv_pics)).getText().toString());
        folders.getChildAt(0).performClick();

        ImageGridViewActivity grid = Robolectric.buildActivity(ImageGridViewActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        ((RecyclerView) grid.findViewById(R.id.recycle_view)).getChildAt(0).findViewById(R.id.iv_image).performClick();
        Intent toCrop = shadowOf(grid).getNextStartedActivity();
        assertEquals("Camera", new File(toCrop.getStringExtra(CropActivity.IMAGE)).getParentFile().getName());

        CropActivity crop = Robolectric.buildActivity(CropActivity.class, toCrop).setup().get();
        // Lets pending work run before the crop controls are used.
        settle(100);
        crop.findViewById(R.id.rb_3_4).performClick();
        crop.findViewById(R.id.iv_rotate).performClick();
        crop.findViewById(R.id.iv_confirm).performClick();
        Intent toFilter = shadowOf(crop).getNextStartedActivity();
        assertEquals(CameraFilterActivity.class.getName(), toFilter.getComponent().getClassName());
        assertEquals(CameraFilterActivity.WHICH_FILTER, toFilter.getIntExtra(CameraFilterActivity.WHICH, 0));
        Bitmap cropped = (Bitmap) WhiteApplication.DataHolder.getInstance().getData();
        // Width times 4 equals height times 3 only for a 3:4 width-to-height bitmap, e.g. 300×400
        // gives 1200 = 1200; the size itself is not fixed.
        assertEquals(cropped.getWidth() * 4, cropped.getHeight() * 3);
    }
}
