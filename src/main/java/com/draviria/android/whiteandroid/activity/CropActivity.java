/*
 * Shows a picked image in a zoomable view under a crop overlay, lets the user choose an aspect
 * ratio and rotate, then passes the cropped bitmap on to the filter screen. The source bitmap is
 * loaded in onCreate, wrapped in a drawable for the PhotoView, and recycled in onDestroy. The
 * PhotoView asks the overlay for its image bounds, so pan and zoom limits follow the crop window.
 * On confirm the result is handed over through the shared DataHolder, not through the intent.
 */
package com.draviria.android.whiteandroid.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.utils.LBitmapUtil;
import com.draviria.android.whiteandroid.utils.LogUtil;

import io.togoto.imagezoomcrop.cropoverlay.CropOverlayView;
import io.togoto.imagezoomcrop.photoview.IGetImageBounds;
import io.togoto.imagezoomcrop.photoview.PhotoView;

public class CropActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = CropActivity.class.getSimpleName();

    /**
     * Intent extra key holding the file path of the image to crop.
     */
    public static final String IMAGE = "image";

    ImageView iv_cancel, iv_confirm, iv_rotate;

    PhotoView mPhotoView;

    CropOverlayView mCropOverlayView;

    RadioGroup rg_ratio;

    private Bitmap mBitmap;

    private Drawable mDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        String path = getIntent().getStringExtra(IMAGE);

        try {
            // Loads the image at that path through the helper with 1280 by 1280 as the target
            // size.
            mBitmap = LBitmapUtil.getScaledBitmap(path, 1280, 1280);
        } catch (Exception e) {
            // **********bitmap maybe null**********
            e.printStackTrace();
            finish();
        }

        initView();
    }

    @Override
    protected void onDestroy() {
        // The isRecycled check and the null assignment keep the bitmap from being recycled twice.
        if (null != mBitmap && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        super.onDestroy();
    }

    @Override
    public void setStatusColor() {
        // Gives the crop screen a dark status bar in place of the default tint.
        mStatusBarTintManager.setStatusBarTintColor(getResources().getColor(
                R.color.status_bg_toolbar_black));
    }

    private void initView() {

        rg_ratio = (RadioGroup) findViewById(R.id.rg_ratio);
        iv_cancel = (ImageView) findViewById(R.id.iv_cancel);
        iv_confirm = (ImageView) findViewById(R.id.iv_confirm);
        iv_rotate = (ImageView) findViewById(R.id.iv_rotate);

        mPhotoView = (PhotoView) findViewById(R.id.iv_photo);
        mCropOverlayView = (CropOverlayView) findViewById(R.id.crop_overlay);
        mCropOverlayView.setCropCircle(false);

        mDrawable = new BitmapDrawable(getResources(), mBitmap);
        mPhotoView.setImageDrawable(mDrawable);
        mPhotoView.setMinimumScaleToFit();
        mPhotoView.setImageBoundsListener(new IGetImageBounds() {
            @Override
            public Rect getImageBounds() {
                return mCropOverlayView.getImageBounds();
            }
        });

        iv_cancel.setOnClickListener(this);
        iv_confirm.setOnClickListener(this);
        iv_rotate.setOnClickListener(this);

        ((RadioButton)findViewById(R.id.rb_1_1)).setChecked(true);
        rg_ratio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                float ratio = 0;
                switch (checkedId) {
                    case R.id.rb_3_4:
                        // Float division is needed here: 3 / 4 in integers would be 0, which the
                        // check below treats as no ratio; 3f / 4 gives 0.75.
                        ratio = 3f / 4;
                        break;
                    case R.id.rb_4_5:
                        ratio = 4f / 5;
                        break;
                    case R.id.rb_1_1:
                        ratio = 1f / 1;
                        break;
                    case R.id.rb_5_4:
                        ratio = 5f / 4;
                        break;
                    case R.id.rb_4_3:
                        ratio = 4f / 3;
                        break;

                    default:
                        break;
                }

                // unknown buttons keep the current ratio
                if (ratio != 0) {
                    mCropOverlayView.setRatio(ratio);
                }
                // After a ratio change the photo is refitted and reset so it fills the new crop
                // window.
                mPhotoView.setMinimumScaleToFit();
                mPhotoView.reset();
            }
        });
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.iv_cancel:
                back(view);
                break;

            case R.id.iv_confirm:

                Bitmap bitmap = mPhotoView.getCroppedImage();
                LogUtil.i(TAG, "bitmapW:" + bitmap.getWidth() + " bitmapH:" + bitmap.getHeight());

                // The cropped bitmap goes into the shared DataHolder singleton, which the next
                // screen reads.
                WhiteApplication.DataHolder.getInstance().setData(bitmap);

                Intent intent = new Intent(mContext, CameraFilterActivity.class);
                // WHICH_FILTER opens CameraFilterActivity in its filter mode for the cropped
                // image.
                intent.putExtra(CameraFilterActivity.WHICH, CameraFilterActivity.WHICH_FILTER);
                startActivity(intent);

                break;

            case R.id.iv_rotate:
                // Each tap turns the image a further 90 degrees counterclockwise.
                mPhotoView.setRotationBy(-90);

                break;
        }
    }
}
