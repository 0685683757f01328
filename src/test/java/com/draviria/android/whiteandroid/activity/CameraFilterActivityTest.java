package com.draviria.android.whiteandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.fragment.CameraFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The camera: once the permission is granted the camera page previews and takes a
 * picture. Robolectric's camera delivers an empty picture, so the step ends in the "could not be
 * read" notice here instead of going on to the filter screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraFilterActivityTest {

    private static ActivityController<CameraFilterActivity> camera() {
        return Robolectric.buildActivity(CameraFilterActivity.class,
                new Intent().putExtra(CameraFilterActivity.WHICH, CameraFilterActivity.WHICH_CAMERA)).setup();
    }

    @Test
    public void cameraOpensOnceAllowedAndTakesAPicture() {
        CameraFilterActivity camera = camera().get();
        assertNull(camera.findViewById(R.id.iv_shutter));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        camera.onRequestPermissionsResult(CameraFilterActivity.CODE_FOR_CAMERA_PERMISSION,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        SurfaceView preview = (SurfaceView) camera.findViewById(R.id.sv_preview);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        camera.findViewById(R.id.iv_shutter).performClick();
        assertEquals("The picture could not be read, please try again", ShadowToast.getTextOfLatestToast());
    }

    /** Refused with no hint to show, or the prompt cut short: the empty page closes. */
    @Test
    public void refusedOrInterruptedPermissionClosesThePage() {
        CameraFilterActivity refused = camera().get();
        refused.onRequestPermissionsResult(CameraFilterActivity.CODE_FOR_CAMERA_PERMISSION,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());

        CameraFilterActivity interrupted = camera().get();
        interrupted.onRequestPermissionsResult(CameraFilterActivity.CODE_FOR_CAMERA_PERMISSION, new String[0], new int[0]);
        assertTrue(interrupted.isFinishing());
    }

    /** Turned (recreated), the page holds one camera, not the old one under a new one. */
    @Test
    public void recreatedPageHoldsOneCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<CameraFilterActivity> c = camera();
        ShadowLooper.idleMainLooper();
        c.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(1, c.get().getFragmentManager().getFragments().stream().filter(f -> f instanceof CameraFragment).count());
    }
}
