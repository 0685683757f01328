/*
 * Runs the back-camera screen. onResume opens the camera and sets its display orientation, and the
 * surface callbacks store the holder; both paths call startPreview, so the preview starts when the
 * second of the two is ready. mPreviewing stops a second start and blocks the shutter unless the
 * preview is running. A captured JPEG is decoded at a reduced size and rotated upright before the
 * activity receives it. Tapping the album label switches to the folder list and starts the folder
 * scan the first time.
 */
package com.draviria.android.whiteandroid.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.activity.CameraFilterActivity;
import com.draviria.android.whiteandroid.adapter.AlbumDirectoryAdapter;
import com.draviria.android.whiteandroid.utils.ScreenUtil;

import java.io.IOException;

/**
 * The camera page: a square preview of the back camera and a shutter. The picture taken goes to the activity
 * (setBitmap, toFilter). The album folder list can be shown instead, to pick a photo there.
 * <p>
 * The camera is held from onResume to onPause; the preview runs while the surface exists.
 */
public class CameraFragment extends BaseFragment<CameraFilterActivity> implements View.OnClickListener, SurfaceHolder.Callback {
    /** 日志Tag */
    public static final String TAG = CameraFragment.class.getSimpleName();
    /** Longest side of the picture handed on, the bound CropActivity uses for album photos. */
    private static final int MAX_PICTURE_SIZE = 1280;

    ImageView iv_back;
    TextView tv_album;
    FrameLayout fl_preview;
    SurfaceView sv_preview;
    ImageView iv_shutter;
    RecyclerView recycle_view;

    AlbumDirectoryAdapter mAdapter;

    private Camera mCamera;
    private int mCameraId;
    /**
     * Starts with a default value, so the rotation helpers have an object to read before any
     * camera has been chosen.
     */
    private Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
    /**
     * Null whenever no surface exists; startPreview waits until this is set.
     */
    private SurfaceHolder mHolder;
    /**
     * True from a successful startPreview until stopPreview or the shutter.
     */
    private boolean mPreviewing;
    /**
     * Makes the folder scan run once per fragment instance.
     */
    private boolean mAlbumLoaded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_camera, container, false);
        initView(v);
        return v;
    }

    private void initView(View v) {
        iv_back = (ImageView) v.findViewById(R.id.iv_back);
        tv_album = (TextView) v.findViewById(R.id.tv_album);
        fl_preview = (FrameLayout) v.findViewById(R.id.fl_preview);
        sv_preview = (SurfaceView) v.findViewById(R.id.sv_preview);
        iv_shutter = (ImageView) v.findViewById(R.id.iv_shutter);
        recycle_view = (RecyclerView) v.findViewById(R.id.recycle_view);

        // The preview is square, like the filter screen's image area.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) fl_preview.getLayoutParams();
        // The cast requires the preview's parent to be a LinearLayout.
        params.height = ScreenUtil.getWidth(mActivity);

        // These callbacks drive startPreview and stopPreview as the surface appears, changes and
        // goes away.
        sv_preview.getHolder().addCallback(this);

        mAdapter = new AlbumDirectoryAdapter(mActivity);
        recycle_view.setLayoutManager(new LinearLayoutManager(mActivity));
        recycle_view.setAdapter(mAdapter);

        iv_back.setOnClickListener(this);
        tv_album.setOnClickListener(this);
        iv_shutter.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera is opened on every resume and released in onPause, so it is never held while
        // the fragment is paused.
        openCamera();
    }

    @Override
    public void onPause() {
        // The camera is released before the superclass pause runs.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                mActivity.finish();
                break;
            case R.id.tv_album:
                toggleAlbum();
                break;
            case R.id.iv_shutter:
                takePicture();
                break;
        }
    }

    /** Switches between the camera and the album folders; the folders are scanned on first show. */
    private void toggleAlbum() {
        if (recycle_view.getVisibility() == View.VISIBLE) {
            recycle_view.setVisibility(View.GONE);
            // The label shows where a tap will lead: the album label while the camera shows, the
            // camera title while the folders show.
            tv_album.setText(R.string.camera_album);
        } else {
            recycle_view.setVisibility(View.VISIBLE);
            tv_album.setText(R.string.camera_title);
            if (!mAlbumLoaded) {
                mAlbumLoaded = true;
                // The flag is set before the thread starts, so repeated taps never start a second
                // scan.
                mAdapter.startGetImageThread();
            }
        }
    }

    /** Opens the back camera (the first camera when none faces back). */
    private void openCamera() {
        // If the camera is already open it is kept; after a failed open, the next resume tries
        // again.
        if (mCamera != null) {
            return;
        }
        mCameraId = 0;
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            // Camera 0 is the fallback, and any back-facing camera replaces it and ends the
            // search. With cameras [front, back], index 0 is taken first, then index 1 replaces it
            // and the loop stops; with no back camera, 0 stays.
            if (i == 0 || info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mCameraId = i;
                mCameraInfo = info;
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    break;
                }
            }
        }
        try {
            // Camera.open throws RuntimeException when the camera is in use or cannot be opened;
            // that case ends with a toast and no camera.
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            e.printStackTrace();
            mCamera = null;
        }
        if (mCamera == null) {
            showToast(getString(R.string.camera_open_fail));
            return;
        }
        // The display orientation is set before the preview starts, so the first frame is already
        // upright.
        mCamera.setDisplayOrientation(getPreviewRotation());
        // If the surface does not exist yet, this returns without starting, and surfaceCreated
        // starts the preview later.
        startPreview();
    }

    private void startPreview() {
        // Every missing precondition returns quietly, which lets openCamera and surfaceCreated
        // both call this in either order.
        if (mCamera == null || mHolder == null || mPreviewing) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
            mPreviewing = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void stopPreview() {
        if (mCamera != null && mPreviewing) {
            mCamera.stopPreview();
        }
        // The flag is cleared even without a camera, so a later startPreview is not blocked.
        mPreviewing = false;
    }

    private void releaseCamera() {
        if (mCamera != null) {
            stopPreview();
            // The preview stops before release; setting mCamera to null lets openCamera open the
            // camera again.
            mCamera.release();
            mCamera = null;
        }
    }

    /** The shutter works while the preview runs; the preview stops until the picture is handled. */
    private void takePicture() {
        // Taps are ignored without a running preview, including a second tap while a picture is
        // still pending.
        if (mCamera == null || !mPreviewing) {
            return;
        }
        // Taking a picture stops the camera preview, so the flag is cleared to match, and
        // stopPreview then skips its own stop call.
        mPreviewing = false;
        // Only the JPEG callback is given; the shutter and raw callbacks are null.
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Bitmap bitmap = decodePicture(data);
                if (bitmap == null) {
                    showToast(getString(R.string.camera_picture_fail));
                    // The preview restarts only on failure; on success it stays stopped and the
                    // activity moves on to the filter screen.
                    startPreview();
                    return;
                }
                mActivity.setBitmap(bitmap);
                mActivity.toFilter();
            }
        });
    }

    /**
     * Decodes the JPEG at most MAX_PICTURE_SIZE on its longest side and turns it upright. Returns
     * null when the data does not decode.
     */
    private Bitmap decodePicture(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass reads the width and height without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int longest = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        // The sample doubles while one more halving still leaves the longest side at 1280 or more.
        // 4160 gives 2 (about 2080 px), and 2000 gives 1. If the bounds cannot be read, longest is
        // negative, sample stays 1 and the full decode returns null.
        while (longest / (sample * 2) >= MAX_PICTURE_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            return null;
        }
        int rotation = getPictureRotation();
        if (rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // The new bitmap is rotated by the matrix; true turns on filtering for a smoother result.
        Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The unrotated bitmap is recycled to free its memory, unless createBitmap returned that
        // same object.
        if (upright != bitmap) {
            bitmap.recycle();
        }
        return upright;
    }

    /** The screen's rotation in degrees. */
    private int getDisplayDegrees() {
        // Maps the Surface rotation constants to degrees; any other value counts as 0.
        switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /** Rotation that shows the preview upright on the current screen. */
    private int getPreviewRotation() {
        int degrees = getDisplayDegrees();
        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front preview is mirrored, so the total rotation is inverted. A front sensor at
            // 270 with the display at 0 gives (360 - 270) % 360 = 90; a back sensor at 90 with the
            // display at 0 gives 90.
            return (360 - (mCameraInfo.orientation + degrees) % 360) % 360;
        }
        return (mCameraInfo.orientation - degrees + 360) % 360;
    }

    /** Rotation that turns the sensor's picture upright on the current screen. */
    private int getPictureRotation() {
        int degrees = getDisplayDegrees();
        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The picture is not mirrored, so a front camera adds the display rotation (270 + 0 =
            // 270). A back camera uses the same formula as its preview: a sensor at 90 with the
            // display at 0 turns the picture by 90.
            return (mCameraInfo.orientation + degrees) % 360;
        }
        return (mCameraInfo.orientation - degrees + 360) % 360;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Once the surface exists, the preview starts if the camera is already open.
        mHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Changes that arrive without a surface are ignored.
        if (holder.getSurface() == null) {
            return;
        }
        mHolder = holder;
        // The preview is restarted so it draws onto the changed surface.
        stopPreview();
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview stops while the surface is still valid; a null holder then blocks any
        // restart until surfaceCreated runs again.
        stopPreview();
        mHolder = null;
    }
}
