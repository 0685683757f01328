/*
 * Hosts either the camera page or the filter page in rl_container, chosen by the WHICH extra,
 * which defaults to the camera. The camera page is added only once the CAMERA permission is held,
 * either at once or after onRequestPermissionsResult grants it; a denial closes the screen. The
 * filter page works on a Bitmap given through setBitmap or taken from the application's
 * DataHolder. Fragments reach back into the activity through the public fragment fields,
 * getBitmap, setBitmap and removeCameraFragment.
 */
package com.draviria.android.whiteandroid.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.fragment.CameraFragment;
import com.draviria.android.whiteandroid.fragment.FilterFragment;

public class CameraFilterActivity extends BaseActivity {
	public static final String WHICH = "which";

	public static final int WHICH_CAMERA = 1;
	public static final int WHICH_FILTER = 2;

	private int mWhich;
	private Bitmap mBitmap;
	public CameraFragment mCameraFragment;
	public FilterFragment mFilterFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragments are not restored: initView adds the one that the intent asks for, so a
		// recreated screen starts that page again instead of stacking a second one on it.
		super.onCreate(null);
		setContentView(R.layout.activity_camera_filter);
		mWhich = getIntent().getIntExtra(WHICH, WHICH_CAMERA);
		initView();
	}

	/**
	 * Dark status bar for this screen; the base onCreate calls this during setup.
	 */
	@Override
	public void setStatusColor() {
		mStatusBarTintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bg_toolbar_black));
	}

	private void initView() {
		switch (mWhich) {
			case WHICH_CAMERA:
				// 检查相机权限
				int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
				if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
					toCamera();
				} else {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CODE_FOR_CAMERA_PERMISSION);
				}
				break;
			case WHICH_FILTER:
				toFilter();
				break;
			default:
				break;
		}
	}

	/**
	 * Request code for the camera permission; onRequestPermissionsResult ignores any other code.
	 */
	public static final int CODE_FOR_CAMERA_PERMISSION = 3;

	private void toCamera() {
		mCameraFragment = new CameraFragment();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(R.id.rl_container, mCameraFragment);
		ft.commit();
	}

	public void toFilter() {
		// A bitmap already set through setBitmap wins. Otherwise the DataHolder value is used only
		// if it is a Bitmap, and mBitmap may stay null.
		if (mBitmap == null) {
			Object obj = WhiteApplication.DataHolder.getInstance().getData();
			if (obj != null && obj instanceof Bitmap) {
				mBitmap = (Bitmap) obj;
			}
		}
		// Adds rather than replaces, so a camera fragment still in the container stays until
		// removeCameraFragment takes it out.
		mFilterFragment = new FilterFragment();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(R.id.rl_container, mFilterFragment);
		ft.commit();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != CODE_FOR_CAMERA_PERMISSION) {
			return;
		}
		// Only the first entry is checked, matching the single permission requested above. An
		// interrupted request comes with empty arrays and counts as a denial.
		if (grantResults.length > 0 && permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			toCamera();
		} else {
			// 权限被拒绝 提示后关闭页面
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
				AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.camera_permission_hint).setPositiveButton(R.string.confirm, new
						DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create();
				dialog.show();
			} else {
				finish();
			}
		}
	}

	public void removeCameraFragment() {
		// Does nothing when no camera fragment was created, e.g. in filter mode or while the
		// permission request is pending.
		if (mCameraFragment != null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.remove(mCameraFragment);
			ft.commit();
		}
	}

	public void setBitmap(Bitmap bitmap) {
		this.mBitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}
}
