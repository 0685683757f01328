/*
 * Shows and edits the signed-in user's account links: the main account's bound and activated
 * state, three third-party logins (Sina, WeChat, Facebook) and a hide-mode privacy switch.
 * onCreate wires the views once. Each onResume repaints everything from the application's cached
 * account data, then repaints again when getAccountStatus reports fresh data. Turning a bind
 * switch on starts LoginProxyActivity and keeps the switch off until onActivityResult reports
 * success. Turning it off posts an unbind request and restores the switch if the server refuses.
 * Hide mode goes through a confirm dialog and a privacy request, and the switch falls back to the
 * cached mPrivacy value.
 */
package com.draviria.android.whiteandroid.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.WhiteApplication;
import com.draviria.android.whiteandroid.bean.Account;
import com.draviria.android.whiteandroid.utils.HttpUtil;
import com.squareup.okhttp.Request;

import java.io.IOException;

import org.json.JSONObject;

public class AccountSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	public static final String TAG = AccountSettingActivity.class.getSimpleName();

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; REQUEST_BIND
	 * has no case there.
	 */
	public static final int REQUEST_SINA_BIND = 1;
	public static final int REQUEST_WEI_XIN_BIND = 2;
	public static final int REQUEST_FACEBOOK_BIND = 3;
	public static final int REQUEST_BIND = 4;

	/**
	 * Three panels of which only one is visible at a time; each show method hides all three and
	 * then reveals its own.
	 */
	LinearLayout ll_unbound;
	LinearLayout ll_inactive;
	LinearLayout ll_ok;

	SwitchCompat sc_bind_sina;
	SwitchCompat sc_bind_weixin;
	SwitchCompat sc_bind_facebook;
	SwitchCompat sc_hide_mode;

	Button btn_bind;
	Button btn_activate;

	TextView tv_title;
	TextView tv_success;
	TextView tv_inactive;
	TextView tv_sina;
	TextView tv_weixin;
	TextView tv_facebook;

	/**
	 * Raised before a switch is turned on in code, so the onCheckedChanged call that
	 * setChecked(true) triggers sees the account as bound and launches no second login. Cleared
	 * only after the server confirms an unbind.
	 */
	private boolean mBindSinaSuccess;
	private boolean mBindWeiXinSuccess;
	private boolean mBindFacebookSuccess;

	/**
	 * Rebuilt on every onResume; onCheckedChanged shows one of them depending on the new hide-mode
	 * state.
	 */
	private AlertDialog mOpenDialog;
	private AlertDialog mCloseDialog;

	/**
	 * Ids taken from the cached account list and sent in the matching unbind request; they stay
	 * null when no account of that type is cached.
	 */
	private String mSinaId;
	private String mWeChatUnionId;
	private String mFacebookId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_setting);
		initView();
	}

	private void initView() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(R.string.setting_account);

		ll_unbound = (LinearLayout) findViewById(R.id.ll_unbound);
		ll_inactive = (LinearLayout) findViewById(R.id.ll_inactive);
		ll_ok = (LinearLayout) findViewById(R.id.ll_ok);

		tv_success = (TextView) findViewById(R.id.tv_success);
		tv_inactive = (TextView) findViewById(R.id.tv_inactive);

		sc_bind_sina = (SwitchCompat) findViewById(R.id.sc_bind_sina);
		sc_bind_weixin = (SwitchCompat) findViewById(R.id.sc_bind_weixin);
		sc_bind_facebook = (SwitchCompat) findViewById(R.id.sc_bind_facebook);
		sc_hide_mode = (SwitchCompat) findViewById(R.id.sc_hide_mode);

		btn_bind = (Button) findViewById(R.id.btn_bind);
		btn_activate = (Button) findViewById(R.id.btn_activate);

		tv_sina = (TextView) findViewById(R.id.tv_sina);
		tv_weixin = (TextView) findViewById(R.id.tv_weixin);
		tv_facebook = (TextView) findViewById(R.id.tv_facebook);

		btn_bind.setOnClickListener(this);
		btn_activate.setOnClickListener(this);

		// The switch is set before its listener is attached, so this initial state opens no
		// hide-mode dialog.
		sc_hide_mode.setChecked(mApplication.mPrivacy != 0);

		sc_bind_sina.setOnCheckedChangeListener(this);
		sc_bind_weixin.setOnCheckedChangeListener(this);
		sc_bind_facebook.setOnCheckedChangeListener(this);
		sc_hide_mode.setOnCheckedChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first pass paints from cached data so the screen fills at once; the callback below
		// repeats the same steps once the account status has been fetched.
		initOtherAccountBindStatus();
		initOpenHideModeDialog();
		initCloseHideModeDialog();
		initActivateBtn();
		showBindActivateStatus();
		this.mApplication.getAccountStatus(this, new WhiteApplication.OnGetAccountInfoListener() {
			@Override
			public void onGetAccountInfo() {
				AccountSettingActivity.this.initOtherAccountBindStatus();
				AccountSettingActivity.this.initOpenHideModeDialog();
				AccountSettingActivity.this.initCloseHideModeDialog();
				AccountSettingActivity.this.initActivateBtn();
				AccountSettingActivity.this.showBindActivateStatus();
			}
		});
	}

	/**
	 * Activated wins; otherwise an unbound main account shows the bind prompt and a bound but
	 * inactive one shows the activate prompt.
	 */
	private void showBindActivateStatus() {
		if (WhiteApplication.mMainAccount.active) {
			showSuccessStatus();
		} else {
			if (!WhiteApplication.mMainAccount.has_binded) {
				showUnboundStatus();
			} else {
				showInactiveStatus();
			}
		}
	}

	/**
	 * Matches accounts by type: 0 drives the Sina switch, 2 WeChat and 4 Facebook. The id is
	 * stored even when unbound. The flag is raised before setChecked(true) so the listener does
	 * nothing.
	 */
	private void initOtherAccountBindStatus() {
		for (Account account : mApplication.mAccounts) {
			if (0 == account.account_type) {
				mSinaId = account.account_id;
				if (account.has_binded) {
					mBindSinaSuccess = true;
					sc_bind_sina.setChecked(true);
					tv_sina.setText(account.username);
				}
			}
			if (2 == account.account_type) {
				mWeChatUnionId = account.account_id;
				if (account.has_binded) {
					mBindWeiXinSuccess = true;
					sc_bind_weixin.setChecked(true);
					tv_weixin.setText(account.username);
				}
			}
			if (4 == account.account_type) {
				mFacebookId = account.account_id;
				if (account.has_binded) {
					mBindFacebookSuccess = true;
					sc_bind_facebook.setChecked(true);
					tv_facebook.setText(account.username);
				}
			}
		}
	}

	/**
	 * Once the activation-mail flag is set, the button says so and stays disabled; nothing here
	 * enables it again.
	 */
	private void initActivateBtn() {
		if (mApplication.mSendActivateEmail) {
			btn_activate.setText(R.string.account_activate_sent_email);
			btn_activate.setEnabled(false);
		}
	}

	private void initOpenHideModeDialog() {
		String confirmMsg = getString(R.string.account_setting_hide_mode_open2);
		String openMsg = getString(R.string.account_setting_hide_mode_open1) + confirmMsg;
		SpannableString ss = new SpannableString(openMsg);
		ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.whiteGreen));
		// The confirm text sits at the end of the message and is coloured green; e.g. with a
		// six-character lead-in and a two-character confirm text, start is 6 and end 8.
		int start = openMsg.indexOf(confirmMsg);
		int end = start + confirmMsg.length();
		ss.setSpan(fcs, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		// Not cancelable, so the dialog ends only through a button: confirm posts privacy 1,
		// cancel reverts the switch.
		mOpenDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.notice)).setMessage(ss).setPositiveButton(R.string.confirm, new DialogInterface
				.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setHideStatus(1);
			}

		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel puts the switch back with the listener detached, so the revert does not
				// open the close dialog.
				sc_hide_mode.setOnCheckedChangeListener(null);
				sc_hide_mode.setChecked(false);
				sc_hide_mode.setOnCheckedChangeListener(AccountSettingActivity.this);
			}
		}).setCancelable(false).create();
	}

	/**
	 * Mirror of the open dialog: confirm posts privacy 0, and cancel turns the switch back on with
	 * the listener detached.
	 */
	private void initCloseHideModeDialog() {
		String confirmMsg = getString(R.string.account_setting_hide_mode_close2);
		String closeMsg = getString(R.string.account_setting_hide_mode_close1) + confirmMsg;
		SpannableString ss = new SpannableString(closeMsg);
		ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.whiteGreen));
		int start = closeMsg.indexOf(confirmMsg);
		int end = start + confirmMsg.length();
		ss.setSpan(fcs, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		mCloseDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.notice)).setMessage(ss)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setHideStatus(0);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sc_hide_mode.setOnCheckedChangeListener(null);
						sc_hide_mode.setChecked(true);
						sc_hide_mode.setOnCheckedChangeListener(AccountSettingActivity.this);
					}
				}).setCancelable(false).create();
	}

	/**
	 * Called first by each show method so that exactly one panel is visible afterwards.
	 */
	private void hideAllStatus() {
		ll_unbound.setVisibility(View.GONE);
		ll_inactive.setVisibility(View.GONE);
		ll_ok.setVisibility(View.GONE);
	}

	private void showSuccessStatus() {
		hideAllStatus();
		ll_ok.setVisibility(View.VISIBLE);
		String msg = String.format(getString(R.string.account_setting_ok), WhiteApplication.mMainAccount.username);
		SpannableString ss = new SpannableString(msg);
		ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.whiteGreen));
		// Colours from the first to the last line break of the formatted text; for "X\nbob\nY"
		// start is 1 and end 5, covering the line break and "bob".
		int start = msg.indexOf("\n");
		int end = msg.lastIndexOf("\n");
		ss.setSpan(fcs, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		tv_success.setText(ss);
	}

	private void showUnboundStatus() {
		hideAllStatus();
		ll_unbound.setVisibility(View.VISIBLE);
	}

	private void showInactiveStatus() {
		hideAllStatus();
		ll_inactive.setVisibility(View.VISIBLE);
		String msg = String.format(getString(R.string.account_setting_inactive), WhiteApplication.mMainAccount.username);
		SpannableString ss = new SpannableString(msg);
		ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.whiteGreen));
		// Same colouring as the success panel, between the first and the last line break.
		int start = msg.indexOf("\n");
		int end = msg.lastIndexOf("\n");
		ss.setSpan(fcs, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		tv_inactive.setText(ss);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_bind:
				Intent intent = new Intent(this, LoginRegisterBindActivity.class);
				intent.putExtra("action", 3);
				startActivityForResult(intent, REQUEST_BIND);
				break;
			case R.id.btn_activate:
				activate();
				break;
			default:
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The login intent is built only when a switch turns on; each case reads it only under
		// isChecked, so it is never used while null.
		Intent intent = null;
		if (isChecked) {
			intent = new Intent(this, LoginProxyActivity.class);
			intent.putExtra(LoginProxyActivity.TYPE, LoginProxyActivity.TYPE_BIND);
		}
		switch (buttonView.getId()) {
			case R.id.sc_bind_sina:
				// Starts the third-party login, then flips the switch back off with the listener
				// detached; it turns on only when onActivityResult reports success. An account
				// that is already bound gets no new login.
				if (isChecked && !mBindSinaSuccess) {
					intent.putExtra(LoginProxyActivity.ACTION, LoginProxyActivity.ACTION_SINA);
					startActivityForResult(intent, REQUEST_SINA_BIND);
					sc_bind_sina.setOnCheckedChangeListener(null);
					sc_bind_sina.setChecked(false);
					sc_bind_sina.setOnCheckedChangeListener(this);
				}
				// Turning a switch off sends the unbind at once; the switch stays off unless the
				// request fails or is refused.
				if (!isChecked) {
					unbindSina();
				}
				break;
			case R.id.sc_bind_weixin:
				// Same flow as Sina, with the WeChat login action and request code.
				if (isChecked && !mBindWeiXinSuccess) {
					intent.putExtra(LoginProxyActivity.ACTION, LoginProxyActivity.ACTION_WECHAT);
					startActivityForResult(intent, REQUEST_WEI_XIN_BIND);
					sc_bind_weixin.setOnCheckedChangeListener(null);
					sc_bind_weixin.setChecked(false);
					sc_bind_weixin.setOnCheckedChangeListener(this);
				}
				if (!isChecked) {
					unbindWeiXin();
				}
				break;
			case R.id.sc_bind_facebook:
				// Same flow as Sina, with the Facebook login action and request code.
				if (isChecked && !mBindFacebookSuccess) {
					intent.putExtra(LoginProxyActivity.ACTION, LoginProxyActivity.ACTION_FACEBOOK);
					startActivityForResult(intent, REQUEST_FACEBOOK_BIND);
					sc_bind_facebook.setOnCheckedChangeListener(null);
					sc_bind_facebook.setChecked(false);
					sc_bind_facebook.setOnCheckedChangeListener(this);
				}
				if (!isChecked) {
					unbindFacebook();
				}
				break;
			case R.id.sc_hide_mode:
				// The switch has already moved; the dialog either keeps the change by posting it
				// or reverts it.
				if (isChecked) {
					mOpenDialog.show();
				} else {
					mCloseDialog.show();
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other results leave the switch off. REQUEST_BIND falls to default; its outcome is picked
		// up by the refresh in onResume.
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
				// The flag is set first so that setChecked(true), which runs with the listener
				// attached, starts no other login. updateAccount keeps the cached list in step for
				// the next onResume.
				case REQUEST_SINA_BIND:
					mBindSinaSuccess = true;
					updateAccount(0, true);
					sc_bind_sina.setChecked(true);
					break;
				case REQUEST_WEI_XIN_BIND:
					mBindWeiXinSuccess = true;
					updateAccount(2, true);
					sc_bind_weixin.setChecked(true);
					break;
				case REQUEST_FACEBOOK_BIND:
					mBindFacebookSuccess = true;
					updateAccount(4, true);
					sc_bind_facebook.setChecked(true);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Posts the unbind with the user id, token, kind and stored Sina id. Code 1 clears the flag
	 * and the cached bind state. Any other code, or a network failure, turns the switch back on;
	 * since the flag is still true, the listener then starts nothing.
	 */
	private void unbindSina() {
		HttpUtil.Parameters parameters = new HttpUtil.Parameters();
		parameters.put("take_id", WhiteApplication.mUserInfo.take_id);
		parameters.put("access_token", WhiteApplication.mUserInfo.auth.access_token);
		parameters.put("kind", "sina");
		parameters.put("bind_sina_id", mSinaId);
		HttpUtil http = new HttpUtil(this);
		http.post("https://service.example/app/account/unbind", parameters, new HttpUtil.HttpCallback() {
			@Override
			public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
				if (1 == response.code) {
					mBindSinaSuccess = false;
					updateAccount(0, false);
					showToast(getString(R.string.account_setting_unbind_success));
				} else {
					sc_bind_sina.setChecked(true);
				}
			}

			@Override
			public void onFailure(Request request, IOException e) {
				sc_bind_sina.setChecked(true);
			}
		});
	}

	/**
	 * Same request as unbindSina, with kind wechat and the stored union id; the same rules restore
	 * the switch.
	 */
	private void unbindWeiXin() {
		HttpUtil.Parameters parameters = new HttpUtil.Parameters();
		parameters.put("take_id", WhiteApplication.mUserInfo.take_id);
		parameters.put("access_token", WhiteApplication.mUserInfo.auth.access_token);
		parameters.put("kind", "wechat");
		parameters.put("bind_wechat_unionid", mWeChatUnionId);
		HttpUtil http = new HttpUtil(this);
		http.post("https://service.example/app/account/unbind", parameters, new HttpUtil.HttpCallback() {
			@Override
			public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
				if (1 == response.code) {
					mBindWeiXinSuccess = false;
					updateAccount(2, false);
					showToast(getString(R.string.account_setting_unbind_success));
				} else {
					sc_bind_weixin.setChecked(true);
				}
			}

			@Override
			public void onFailure(Request request, IOException e) {
				sc_bind_weixin.setChecked(true);
			}
		});
	}

	/**
	 * Same request as unbindSina, with kind facebook and the stored Facebook id.
	 */
	private void unbindFacebook() {
		HttpUtil.Parameters parameters = new HttpUtil.Parameters();
		parameters.put("take_id", WhiteApplication.mUserInfo.take_id);
		parameters.put("access_token", WhiteApplication.mUserInfo.auth.access_token);
		parameters.put("kind", "facebook");
		parameters.put("bind_facebook_id", mFacebookId);
		HttpUtil http = new HttpUtil(this);
		http.post("https://service.example/app/account/unbind", parameters, new HttpUtil.HttpCallback() {
			@Override
			public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
				if (1 == response.code) {
					mBindFacebookSuccess = false;
					updateAccount(4, false);
					showToast(getString(R.string.account_setting_unbind_success));
				} else {
					sc_bind_facebook.setChecked(true);
				}
			}

			@Override
			public void onFailure(Request request, IOException e) {
				sc_bind_facebook.setChecked(true);
			}
		});
	}

	/**
	 * Sets has_binded on every cached account of the given type, so a later
	 * initOtherAccountBindStatus sees the change.
	 */
	private void updateAccount(int type, boolean status) {
		for (Account account : mApplication.mAccounts) {
			if (type == account.account_type) {
				account.has_binded = status;
			}
		}
	}

	/**
	 * Posts the privacy value as a string: "1" from the open dialog, "0" from the close dialog.
	 */
	private void setHideStatus(final int status) {
		HttpUtil.Parameters parameters = new HttpUtil.Parameters();
		parameters.put("take_id", WhiteApplication.mUserInfo.take_id);
		parameters.put("access_token", WhiteApplication.mUserInfo.auth.access_token);
		parameters.put("privacy", status + "");
		HttpUtil http = new HttpUtil(this);
		http.post("https://service.example/app/account/privacy", parameters, new HttpUtil.HttpCallback() {
			@Override
			public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
				// The cached privacy value follows status only once the server took it (code 1);
				// otherwise the switch goes back to the cached value.
				if (1 == response.code) {
					mApplication.mPrivacy = status;
				} else {
					showToast(response.message);
					// Reuses the failure branch to revert the switch; its arguments are not read
					// there.
					onFailure(null, null);
				}
			}

			@Override
			public void onFailure(Request request, IOException e) {
				// The listener is detached so the revert does not reopen a dialog; the switch goes
				// back to the last value the server accepted.
				sc_hide_mode.setOnCheckedChangeListener(null);
				sc_hide_mode.setChecked(mApplication.mPrivacy != 0);
				sc_hide_mode.setOnCheckedChangeListener(AccountSettingActivity.this);
			}
		});
	}

	/**
	 * Asks the server to send the activation mail. On code 1 the flag is stored in the application
	 * and the button is disabled; a failure leaves the button enabled so it can be pressed again.
	 */
	private void activate() {
		HttpUtil.Parameters parameters = new HttpUtil.Parameters();
		parameters.put("take_id", WhiteApplication.mUserInfo.take_id);
		parameters.put("access_token", WhiteApplication.mUserInfo.auth.access_token);
		HttpUtil http = new HttpUtil(this);
		http.post("https://service.example/app/v2/account/requestActivateEmail", parameters, new HttpUtil.HttpCallback() {
			@Override
			public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
				if (1 == response.code) {
					mApplication.mSendActivateEmail = true;
					initActivateBtn();
				}
			}

			@Override
			public void onFailure(Request request, IOException e) {
			}
		});
	}
}
