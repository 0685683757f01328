/*
 * Lets the user edit their name, description, gender, domain and avatar, then saves the changes to
 * the server and to the shared user info in mApplication. The avatar flow goes from
 * toChangeAvatar's picker dialog to onPicModeSelected, which starts the crop screen, and then to
 * onActivityResult, which uploads the cropped image and sets mIsIconChanged on success. The finish
 * button runs finishEditding, which validates the fields and, for a changed domain, asks for
 * confirmation before calling commit. On a success code, commit copies the values into
 * mApplication.mUserInfo, posts a UserInfoChangeEvent and closes the screen.
 */
package com.draviria.android.whiteandroid.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.bean.UserInfoChangeEvent;
import com.draviria.android.whiteandroid.config.Constants;
import com.draviria.android.whiteandroid.factory.DisplayImageOptionsFactory;
import com.draviria.android.whiteandroid.utils.CustomLengthFilter;
import com.draviria.android.whiteandroid.utils.HttpUtil;
import com.draviria.android.whiteandroid.utils.ImageUploadUtil;
import com.draviria.android.whiteandroid.utils.LBitmapUtil;
import com.draviria.android.whiteandroid.widget.LoadingDialog;
import com.draviria.android.whiteandroid.widget.TextEditText;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.squareup.okhttp.Request;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import io.togoto.imagezoomcrop.ImageCropActivity;
import io.togoto.imagezoomcrop.PicModeSelectDialogFragment;

import java.io.IOException;

import org.json.JSONObject;

public class EditProfileActivity extends BaseActivity implements View.OnClickListener, PicModeSelectDialogFragment.IPicModeSelectListener {
	/**
	 * Passed to startActivityForResult in onPicModeSelected and matched again in onActivityResult.
	 */
	public static final int REQUEST_CODE_UPDATE_PIC = 1;
	
	CircleImageView civ_avatar;
	TextView tv_title;
	TextView tv_right_btn;
	EditText et_username;
	EditText et_description;
	TextEditText tet_domain;
	Spinner spinner_gender;
	
	/**
	 * Always "m" or "f", kept in step with the spinner; it is sent in commit and copied into the
	 * user info on success.
	 */
	private String mGender;
	/**
	 * Starts as the current avatar URL and is replaced by the upload URL when a new image is
	 * picked; commit sends it only when mIsIconChanged is true.
	 */
	private String mIcon;
	/**
	 * mDomainEditable keeps the domain as loaded, so later code can tell whether the user changed
	 * it; mDomainUneditable holds the domain prefix text.
	 */
	private String mDomainEditable, mDomainUneditable;
	/**
	 * Set only when an upload's completion handler reports success.
	 */
	private boolean mIsIconChanged;
	
	String[] mStrArray;
	ArrayAdapter mAdapter;

	LoadingDialog mLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);
		initView();
	}
	
	private void initView() {
		
		mLoadingDialog = LoadingDialog.getInstance(this);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_right_btn = (TextView) findViewById(R.id.tv_right_btn);
		civ_avatar = (CircleImageView) findViewById(R.id.civ_avatar);
		spinner_gender = (Spinner) findViewById(R.id.spinner_gender);
		et_username = (EditText) findViewById(R.id.et_username);
		et_description = (EditText) findViewById(R.id.et_description);
		tet_domain = (TextEditText) findViewById(R.id.tet_domain);

		tv_right_btn.setOnClickListener(this);

		tv_title.setText(R.string.edit_profile_title);
		tv_right_btn.setText(R.string.finish);
		
		// Each field gets its own length filter; the domain limit of 20 matches the upper bound
		// finishEditding checks.
		et_username.setFilters(new InputFilter[]{new CustomLengthFilter(32)});
		et_description.setFilters(new InputFilter[]{new CustomLengthFilter(100)});
		tet_domain.setFilters(new InputFilter[]{new CustomLengthFilter(20)});

		mStrArray = getResources().getStringArray(R.array.gender);
		mAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, mStrArray);
		spinner_gender.setAdapter(mAdapter);

		// Spinner index 0 is taken as "m" and index 1 as "f"; any stored value other than "m",
		// including null, selects "f".
		if ("m".equals(mApplication.mUserInfo.gender)) {
			mGender = "m";
			spinner_gender.setSelection(0);
		} else {
			mGender = "f";
			spinner_gender.setSelection(1);
		}
		
		spinner_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Any position other than 0 maps to "f".
				if (position == 0) {
					mGender = "m";
				} else {
					mGender = "f";
				}
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		tv_right_btn.setTextColor(getResources().getColor(R.color.edit_profile_green));
		// The finish button's click starts validation and submission.
		tv_right_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishEditding();
			}
		});
		
		mIcon = mApplication.mUserInfo.icon;
		ImageLoader.getInstance().displayImage(mIcon, civ_avatar, DisplayImageOptionsFactory.getDisplayImageOptionsNoAnim(R.drawable.ic_default_avatar));
		et_username.setText(mApplication.mUserInfo.username);
		et_description.setText(mApplication.mUserInfo.desc);
		// The loaded domain is kept for comparison before the field can change.
		mDomainEditable = mApplication.mUserInfo.domain;
		mDomainUneditable = getResources().getString(R.string.edit_profile_domain_prefix);
		
		tet_domain.setText(mDomainEditable);
		tet_domain.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String content = s.toString();
				// Empty text or text of only ASCII letters and digits is left alone; otherwise
				// every other character is stripped, so "ab-c_1" becomes "abc1". The stripped text
				// is written back with the cursor at the end, and the watcher fires again, but it
				// stops because the new text now matches.
				if (content.length() == 0 || content.matches("^[A-Za-z0-9]+$")) {
					return;
				} else {
					content = content.replaceAll("[^A-Za-z0-9]", "");
					tet_domain.setText(content);
					tet_domain.setSelection(content.length());
					showToast(getString(R.string.edit_profile_modify_domain_type_invalid));
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		// The domain can be edited only while the user info flag allows it; commit clears the flag
		// after a successful domain change.
		tet_domain.setEnabled(mApplication.mUserInfo.domain_editable);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}
	
	/**
	 * Takes a View so it can act as a click handler; the choice made in the dialog comes back
	 * through onPicModeSelected.
	 */
	public void toChangeAvatar(View v){
		PicModeSelectDialogFragment dialogFragment = new PicModeSelectDialogFragment();
		dialogFragment.setiPicModeSelectListener(this);
		dialogFragment.show(getFragmentManager(), "picModeSelector");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		switch (requestCode) {
		case REQUEST_CODE_UPDATE_PIC:
			if (resultCode == RESULT_OK) { //  RESULT_OK = -1，RESULT_CANCEL = 0
				// The crop screen returns the file path under "image-path"; a null path skips the
				// upload without any message.
				String imagePath = result.getStringExtra("image-path");
				if(imagePath!=null){
					mLoadingDialog.show();
					final Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
					// The upload key comes from the access token, and the icon URL is built from
					// that key with a .png suffix. mIcon is assigned before the upload finishes,
					// but it reaches the server only after a successful upload.
					String key = ImageUploadUtil.genarateToken(mApplication.mUserInfo.auth.access_token);
					mIcon = "http://cdn.service.example/"+key+".png";
					ImageUploadUtil.uploadImage(this, "white-ic", LBitmapUtil.toBytes(bitmap), mIcon, new UpCompletionHandler() {
						@Override
						public void complete(String key, ResponseInfo info, JSONObject response) {
							// The loading dialog closes on both outcomes; the new bitmap is shown
							// only after success.
							mLoadingDialog.dismiss();
							if(info.isOK()){
								mIsIconChanged = true;
								civ_avatar.setImageBitmap(bitmap);
							} else {
								showToast(getString(R.string.happen_error));
							}
						}
					});
				}
			} else if(resultCode != RESULT_CANCELED){
				// Any result code other than OK or CANCELED is treated as an error whose text
				// comes in "error_msg".
				String errorMsg = result.getStringExtra("error_msg");
				showToast(errorMsg);
			}
		}
	}
	
	private final void finishEditding() {
		// Values are trimmed and final so the confirm dialog's callback can pass them to commit.
		final String username = et_username.getText().toString().trim();
		final String desc = et_description.getText().toString().trim();
		final String domain = tet_domain.getText().toString().trim();
		if(TextUtils.isEmpty(username)) {
			showToast(getString(R.string.edit_profile_modify_name_not_null));
		} else if(TextUtils.isEmpty(domain) || domain.length() < 4 || domain.length() > 20) {
			showToast(getString(R.string.edit_profile_modify_domain_invalid));
		} else {
			// A changed domain needs confirmation, because a successful change clears
			// domain_editable.
			if(!mDomainEditable.equals(domain)) {
				String msg = String.format(getString(R.string.edit_profile_modify_domain_dialog_message), domain);
				SpannableString ss = new SpannableString(msg);
				ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.whiteGreen));
				String wholeDomain = getString(R.string.edit_profile_domain_prefix) + domain;
				// Finds the prefix plus the domain inside the formatted message and colors that
				// range; for example, a 10-character wholeDomain found at index 5 is colored from
				// 5 to 15.
				int start = msg.indexOf(wholeDomain);
				int end   = start + wholeDomain.length();
				ss.setSpan(fcs, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				AlertDialog dialog = new AlertDialog.Builder(mContext)
				.setMessage(ss)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button commits; the negative button just closes the
						// dialog.
						commit(username, desc, domain);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
				dialog.show();
			} else {
				commit(username, desc, domain);
			}
		}
	}
	
	private void commit(final String username, final String desc, final String domain) {
		HttpUtil.Parameters parameters = new HttpUtil.Parameters();
		parameters.put("take_id", mApplication.mUserInfo.take_id);
		parameters.put("username", username);
		// The icon is included only after a successful upload, so without one the server keeps the
		// old icon.
		if (mIsIconChanged)
			parameters.put("icon", mIcon);
		parameters.put("desc", desc);
		parameters.put("gender", mGender);
		parameters.put("domain", domain);
		parameters.put("device",  "Android");
		parameters.put("device_token", mApplication.mInstallationId);
		parameters.put("language", Constants.LANGGUAGE);
		parameters.put("access_token", mApplication.mUserInfo.auth.access_token);
		parameters.put("version", mApplication.mVersion);
		HttpUtil http = new HttpUtil(this);
		http.post("https://api.service.example/app/user/update", parameters, new HttpUtil.HttpCallback() {
			@Override
			public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
				switch (response.code) {
				// Code 1 means success; the icon is read back from the response's data object
				// rather than taken from mIcon.
				case 1:
					JSONObject data = obj.optJSONObject("data");
					mApplication.mUserInfo.icon = data.optString("icon");
					mApplication.mUserInfo.username = username;
					mApplication.mUserInfo.gender = mGender;
					mApplication.mUserInfo.desc = desc;
					mApplication.mUserInfo.domain = domain;
					// domain_editable is cleared only when the domain actually changed.
					if (!mDomainEditable.equals(domain))
						mApplication.mUserInfo.domain_editable = false;
					// Posted before finish so other screens can refresh from the updated shared
					// user info.
					EventBus.getDefault().post(new UserInfoChangeEvent());
					showToast(getString(R.string.edit_profile_modify_success));
					finish();
					break;
				// Codes 1003 and 1004 get local domain messages; any other code shows the server's
				// message.
				case 1003:
					showToast(getString(R.string.edit_profile_modify_domain_invalid));
					break;
				case 1004:
					showToast(getString(R.string.edit_profile_modify_domain_duplicate));
					break;
				default:
					showToast(response.message);
					break;
				}
			}
			@Override
			public void onFailure(Request request, final IOException e) {
				// A network failure shows the exception message and leaves the screen open.
				showToast(e.getMessage());
			}
		});
	}

	@Override
	public void onPicModeSelected(String mode) {
		// "Camera" in any letter case selects the camera; any other mode selects the gallery.
		String action = mode.equalsIgnoreCase("Camera") ? "action-camera" : "action-gallery";
		Intent intent = new Intent(this, ImageCropActivity.class);
		intent.putExtra("ACTION", action);
		startActivityForResult(intent, REQUEST_CODE_UPDATE_PIC);
	}
}
