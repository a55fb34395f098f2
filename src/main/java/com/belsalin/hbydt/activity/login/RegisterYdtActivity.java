/*
 * Drives a sign-up screen where the user enters a mobile number or e-mail address, asks for a
 * check code, sets a password and registers. Three text watchers copy the fields into mAddress,
 * mAuthCode and mPassword, and each change re-evaluates whether the register button may be
 * enabled. Network calls run on Account's thread pool and hand results back through
 * mAccount.runOnUiThread, while a one-second timer counts the re-request delay down on the
 * get-code button. Registering checks the code and logs in, sets the password, then logs in again
 * with the new credentials and opens the main or login screen.
 */
package com.belsalin.hbydt.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.activity.me.ActivityFAQHtml2;
import com.belsalin.hbydt.activity.me.ServerAgreeActivity;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.account.AccountInfo;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.widget.PromptDialog;
import com.belsalin.ydtsdk.YdtCheckCodeInfo;
import com.belsalin.ydtsdk.YdtNetSDK;
import com.belsalin.ydtsdk.YdtUserInfo;

import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RegisterYdtActivity extends BaseActivity implements View.OnClickListener,View.OnFocusChangeListener{
	static final String TAG = RegisterYdtActivity.class.getSimpleName();
	
	/**
	 * Seconds between countdown ticks; it is passed with TimeUnit.SECONDS to scheduleAtFixedRate.
	 */
	static final int TIMER_UPDATE_INTERVAL = 1;
	/**
	 * Seconds to wait before another code may be requested. mnRegetInterval equal to this value is
	 * the idle state that onEnableGetAuthcode reads as no countdown running.
	 */
	static final int REGET_AUTHCODE_INTERVAL = 60;

	static final int MSG_FINISH_GET_AUTHCODE = 0x0200;
	static final int MSG_UPDATE_BUTTON_GET_AUTHCODE = 0x0201;
	
	static final int MSG_FINISH_REGISTER = 0x0202;

	/**
	 * Whether the password field shows plain text; flipped by the password_switch button.
	 */
	private boolean mShowPasswrod = false;
	/**
	 * Starts true to match the radio image selected in init; register stays disabled while it is
	 * false.
	 */
	private boolean mAgreeService = true;

	/**
	 * Handle of the running countdown, null when none runs. It is cleared when the countdown ends,
	 * when a code request fails and in onDestroy, and each queued UI tick checks it before
	 * updating.
	 */
	private ScheduledFuture<?> mUpdateBtnTimer;
	/**
	 * Prompt shown while registering; non-null also marks a registration in progress.
	 */
	private PromptDialog mTipDlg;
	
	private TextView mGetAuthcode;
	/**
	 * Remaining countdown seconds, decremented on the timer thread and reset to
	 * REGET_AUTHCODE_INTERVAL when the countdown ends or the request fails.
	 */
	private int mnRegetInterval = REGET_AUTHCODE_INTERVAL;//s

	private ImageView mRadioImage;
	
	/**
	 * Current field contents, written by RegisterTextWatcher.afterTextChanged; they start empty so
	 * the isEmpty checks hold before any typing.
	 */
	private String mAddress = "";
	private String mAuthCode = "";
	private String mPassword = "";
	/**
	 * Address the last code request went to, appended to the success toast.
	 */
	private String mSendToAddr = "";
	View mDeleteAddressBtn;
	View mDeletePwdBtn;
	View mDeleteVersionBtn;
	EditText mAddressEdit;
	EditText mVersionEdit;
	EditText mPwdEdit;
	/**
	 * Focus flags kept by onFocusChange and read by the watchers to decide whether a non-empty
	 * field shows its clear button; the address field starts as focused.
	 */
	boolean mHasFocusName = true;
	boolean mHasFocusVersion = false;
	boolean mHasFocusPassword = false;
	InputMethodManager mManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_ydt);

		// Kept for onTouchEvent, which hides the keyboard on a touch outside the fields.
		mManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
		init();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
        // Plays the reverse of the slide_in_right transition used when this screen opens others.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	protected void onDestroy() {
		if(null != mTipDlg) {
			mTipDlg.dismiss();
			mTipDlg = null;
		}
		
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		// cancel(false) stops further ticks without interrupting one in progress; nulling the
		// field makes any tick already queued on the UI thread skip its update.
		if (null != mUpdateBtnTimer) {
			mUpdateBtnTimer.cancel(false);
			mUpdateBtnTimer = null;
		}
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");

		super.onResume();
	}

	/**
	 * Each EditText gets a RegisterTextWatcher with its own type code (1 address, 2 code, 3
	 * password) and this activity as focus listener. The three clear buttons set their field to
	 * empty text, which fires the watcher and so updates the stored value and the register button.
	 */
	void init() {
		View menuBack = findViewById(R.id.menu_back);
		menuBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mAddressEdit = (EditText) findViewById(R.id.register_address);

		mAddressEdit.addTextChangedListener(new RegisterTextWatcher(1));
		mAddressEdit.setOnFocusChangeListener(RegisterYdtActivity.this);
		
		mVersionEdit = (EditText)findViewById(R.id.register_authcode);
		mVersionEdit.addTextChangedListener(new RegisterTextWatcher(2));
		mVersionEdit.setOnFocusChangeListener(RegisterYdtActivity.this);
		
		mPwdEdit = (EditText)findViewById(R.id.register_password);
		mPwdEdit.addTextChangedListener(new RegisterTextWatcher(3));
		mPwdEdit.setOnFocusChangeListener(RegisterYdtActivity.this);
		
		mGetAuthcode = (TextView) findViewById(R.id.get_authcode);
		
		mGetAuthcode.setOnClickListener(this);
		
		findViewById(R.id.password_switch).setOnClickListener(this);
		findViewById(R.id.register).setOnClickListener(this);
		mRadioImage = (ImageView) findViewById(R.id.radio_register_service);
		// The selected state mirrors mAgreeService, which starts true.
		mRadioImage.setSelected(true);
		mRadioImage.setOnClickListener(this);

		findViewById(R.id.text_register_service).setOnClickListener(this);
		
		mDeleteAddressBtn = findViewById(R.id.delete_btn);
		mDeletePwdBtn = findViewById(R.id.delete_pwd_btn);
		mDeleteVersionBtn = findViewById(R.id.delete_version_btn);
		mDeleteVersionBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mVersionEdit.setText("");
				
			}
		});
		
		mDeleteAddressBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mAddressEdit.setText("");
			}
		});
		
		mDeletePwdBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPwdEdit.setText("");				
			}
		});
		
		findViewById(R.id.login_help).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterYdtActivity.this, ActivityFAQHtml2.class);
				intent.putExtra("index", "guide_me_login");
				intent.putExtra("title", getString(R.string.login_help));
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				
			}
		});
	}

	/**
	 * Validates the address, starts the countdown, then queries the server on a pool thread. An
	 * address for which getAccountInfo returns error code 0 is rejected; otherwise a code is
	 * requested and its result passed to handleGetAuthcodeResult on the UI thread.
	 */
	private void onGetAuthCode() {
		// 1: mobile number, 2: e-mail address
		int type;
		// Mobile form is '1' followed by ten digits: 13800000000 (11 digits) matches, 1380000000
		// (10 digits) does not.
		if (mAddress.matches("^1\\d{10}$")) 
		{
			type = 1;
		}
		else if (mAddress.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) 
		{
			type = 2;
		}else{
			// Neither form matched, so no timer is started and no request is sent.
			Toast.makeText(this, getString(R.string.login_input_correct_address), Toast.LENGTH_SHORT).show();
			
			return;
		}

		// The countdown starts before the request with zero delay, so the first tick runs at once:
		// mnRegetInterval drops from 60 to 59, the button shows 59 plus the repeat text, and it is
		// disabled because onEnableGetAuthcode needs the value to equal 60.
		mUpdateBtnTimer = Account.getTimerPool().scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				mnRegetInterval--;
				mAccount.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A tick queued before the timer was cancelled does nothing.
						if (null != mUpdateBtnTimer) {
							updateGetAuthcodeUI();
						}
					}
				});
			}
		}, 0, TIMER_UPDATE_INTERVAL, TimeUnit.SECONDS);
		
		// Copies captured for the pool thread, so the request uses the address as it was at the
		// click.
		final int registerType = type;
		final String address = mAddress;
		Account.getThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				YdtNetSDK ydtSdk = mAccount.getYdtNetInstance();
				final YdtUserInfo userInfo = ydtSdk.getAccountInfo(address);
				if (0 == userInfo.nErrorCode) {
					// the address is already registered
					mAccount.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (1 == registerType) {
								// -1009 and -1010 go through the error branch of
								// handleGetAuthcodeResult, so their ManagerError message is shown
								// and the countdown is reset.
								handleGetAuthcodeResult(-1009, 0);
							}else{
								handleGetAuthcodeResult(-1010, 0);
							}
						}
					});
					return;
				}
				
				mSendToAddr = address;
				// zh_CN is used only when the default locale string is exactly zh_CN; every other
				// locale, zh_TW included, gets en_US.
				String language = "zh_CN";
				if (!Locale.getDefault().toString().equals(language)) {
					language = "en_US";
				}
				final YdtCheckCodeInfo info = ydtSdk.getMessageCheckCode(address, language);
				
				mAccount.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// nRecvAddrType from the server decides which destination wording the
						// toast uses.
						handleGetAuthcodeResult(info.nErrorCode, info.nRecvAddrType);
					}
				});
			}
		});
	}

	/**
	 * Runs on the UI thread for each tick. After 60 ticks the value reaches 0: the timer is
	 * cancelled, the value goes back to 60, the original label returns, and the button is enabled
	 * again if an address is entered.
	 */
	private void updateGetAuthcodeUI() {
		if (mnRegetInterval <= 0) {
			if (null != mUpdateBtnTimer) {
				mUpdateBtnTimer.cancel(false);
				mUpdateBtnTimer = null;
			}

			mnRegetInterval = REGET_AUTHCODE_INTERVAL;
			mGetAuthcode.setText(R.string.login_get_authcode);
		} else {
			mGetAuthcode.setText(mnRegetInterval + getResources().getString(R.string.login_register_repeat));
		}
		// Disabled while counting; enabled once the value is back at its full size and the address
		// is non-empty.
		onEnableGetAuthcode();
	}
	
	/**
	 * Shows one long toast. On success it names the destination by nSendToAddrType (1 mobile, 2
	 * e-mail) and moves focus to the code field while the countdown keeps running; any other type
	 * leaves the toast text empty.
	 */
	private void handleGetAuthcodeResult(int nErrorCode, int nSendToAddrType) {
		StringBuilder tipTextBuilder = new StringBuilder();
		if (0 == nErrorCode) {
			if (1 == nSendToAddrType) {
				tipTextBuilder.append(getResources().getString(R.string.login_authcode_sendto_mobile));
				tipTextBuilder.append(mSendToAddr);
			} else if (2 == nSendToAddrType) {
				tipTextBuilder.append(getResources().getString(R.string.login_authcode_sendto_email));
				tipTextBuilder.append(mSendToAddr);
			}
			
			mVersionEdit.requestFocus();
		} else {			
			// On failure the countdown stops and the button is re-enabled directly, so the user
			// can ask again at once. mnRegetInterval goes back to REGET_AUTHCODE_INTERVAL.
			tipTextBuilder.append(ManagerError.getErrorMessage(this, nErrorCode));
			mnRegetInterval = REGET_AUTHCODE_INTERVAL;
			mGetAuthcode.setEnabled(true);
			mGetAuthcode.setText(R.string.login_get_authcode);
			if (null != mUpdateBtnTimer) {
				mUpdateBtnTimer.cancel(false);
				mUpdateBtnTimer = null;
			}
		}
		
		Toast.makeText(this, tipTextBuilder, Toast.LENGTH_LONG).show();
	}

	/**
	 * After the length check it shows a prompt and runs three steps on a pool thread:
	 * registerCheckAndLogin with address and code, setPassword, then loginAccount. A failure in
	 * either of the first two reaches handleRegisterResult on the UI thread; the login result goes
	 * to handleLoginResult.
	 */
	private void onRegisterAccount() {
		// Six characters minimum: "abc12" (5) is refused with a toast, "abc123" passes.
		if(mPassword.length() < 6) {
			Toast.makeText(this, getString(R.string.login_register_password_too_short), Toast.LENGTH_SHORT).show();
			return;
		}
		// A second click while a request is running is ignored.
		if (null != mTipDlg) {
			return;
		}
		// Non-cancelable prompt; handleRegisterResult or handleLoginResult dismisses it and clears
		// mTipDlg.
		mTipDlg = PromptDialog.show(this, R.string.login_register_commiting, false);
		Account.getThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				YdtNetSDK ydtSdk = mAccount.getYdtNetInstance();
				final YdtUserInfo userInfo = ydtSdk.registerCheckAndLogin(mAddress, mAuthCode, "");
				if (0 == userInfo.nErrorCode) {
					int error = ydtSdk.setPassword(mPassword);
					if (0 == error) {
						// Logs in with the newly set password as an ACCOUNT_TYPE_HB_YDT account;
						// the callback passes only the error code on.
						mAccount.loginAccount(mAddress, mPassword, AccountInfo.ACCOUNT_TYPE_HB_YDT, "", new FinishCallback() {
							@Override
							public void onFinish(final int errorCode, Object tag) {
								handleLoginResult(errorCode);
							}
						}, null);
					} 
					else {
						// Final copy of the code so the Runnable can capture it.
						final int finalError = error;
						mAccount.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								handleRegisterResult(finalError);
							};
						});
						
					}

				} else {
					mAccount.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							handleRegisterResult(userInfo.nErrorCode);
						};
					});
				}
			}
		});
	}
	
	/**
	 * Clearing mTipDlg lets a new attempt start; the screen stays open with a toast of the error's
	 * message, so the user can correct the input.
	 */
	private void handleRegisterResult(int errorCode) {	    	
		if (null != mTipDlg) {
			mTipDlg.dismiss();
			mTipDlg = null;
		}
		
		String tipText = ManagerError.getErrorMessage(this, errorCode);
		Toast.makeText(this, tipText, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The registration screen finishes either way: code 0 opens MainActivity, any other code opens
	 * LoginYdtActivity with a bottom slide-in.
	 */
	private void handleLoginResult(int errorCode) {
		if (null != mTipDlg) {
			mTipDlg.dismiss();
			mTipDlg = null;
		}
		
		if (0 == errorCode) {
			Intent intent = new Intent(RegisterYdtActivity.this, MainActivity.class);
			finish();
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		} else {
			Intent intent = new Intent(RegisterYdtActivity.this, LoginYdtActivity.class);
			finish();
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
		}
	}
	
	/**
	 * Register is enabled only when address, code and password are all non-empty and the agreement
	 * is ticked; clearing the code field, for example, disables it again. The state is written
	 * only when it changes.
	 */
	private void onEnableRegister() {
		boolean bEnable = false;

		if (!mAddress.isEmpty() && !mAuthCode.isEmpty() && !mPassword.isEmpty() && mAgreeService) {
			bEnable = true;
		}
		
		TextView registerView = (TextView)findViewById(R.id.register);

		if(registerView.isEnabled() != bEnable) {
			registerView.setEnabled(bEnable);
		}
	}
	/**
	 * The get-code button needs a non-empty address and no running countdown, meaning
	 * mnRegetInterval at its full value; the state is written only when it changes.
	 */
	private void onEnableGetAuthcode()
	{
		boolean enable = false;
		if (!mAddress.isEmpty() && REGET_AUTHCODE_INTERVAL == mnRegetInterval)
		{
			enable = true;
		}
		if (mGetAuthcode.isEnabled() != enable)
		{
			mGetAuthcode.setEnabled(enable);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register:
			if (mAccount.getCurrentAccount().isLogined()) {
				// log out the current account first; registration starts once it is done
		
				// The main thread does not wait here. Registration starts from the logout callback,
				// on the UI thread, only after the current account has been logged out.
				
				mAccount.logoutAccount(new FinishCallback(){

					@Override
					public void onFinish(int errorCode,
							Object tag) {
						mAccount.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onRegisterAccount();
							}
						});
	
						
					}

				}, null);
				// The break skips the direct call below; onRegisterAccount runs from the logout
				// callback instead, whatever errorCode the logout reported.
				break;
				
			}
			onRegisterAccount();
			break;
		case R.id.get_authcode:
			onGetAuthCode();
			break;

		case R.id.password_switch:
			// Changing the input type moves the cursor, so it is put back at the end of the text
			// and focus returned to the field.
			mShowPasswrod = !mShowPasswrod;
			EditText editPassword = (EditText) findViewById(R.id.register_password);
			if (mShowPasswrod) {
				editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				((ImageView) findViewById(R.id.password_switch)).setImageResource(R.drawable.buttn_password_cansee);
			} else {
				editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				((ImageView) findViewById(R.id.password_switch)).setImageResource(R.drawable.buttn_password_notcansee);
			}
			editPassword.setSelection(mPassword.length());
			editPassword.requestFocus();
			break;
			
		case R.id.radio_register_service:
			// The agreement tick feeds straight into the register button's enabled state.
			mAgreeService = !mAgreeService;
			mRadioImage.setSelected(mAgreeService);
			onEnableRegister();
			break;
		
		case R.id.text_register_service:
			// Opens the service agreement page, passing its title and URL from string resources.
			Intent intent = new Intent(this, ServerAgreeActivity.class);
			intent.putExtra("html_title", getString(R.string.me_service_agreement));
			intent.putExtra("html_url", getString(R.string.me_service_agreement_url));
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		boolean bLight = true;
		switch (v.getId()) {
		case R.id.register_address:
			mHasFocusName = hasFocus;
			if(!hasFocus && mAddress.isEmpty()) {
					bLight = false;
			}
			((ImageView)findViewById(R.id.image_register_address)).setSelected(bLight);
			((ImageView)findViewById(R.id.underline_account)).setSelected(bLight);
			if(hasFocus) {
				if(mAddressEdit.getText().toString().isEmpty()) {
					mDeleteAddressBtn.setVisibility(View.GONE);
				} else {
					mDeleteAddressBtn.setVisibility(View.VISIBLE);
				}
				
			} else {
				mDeleteAddressBtn.setVisibility(View.GONE);
			}
			
			break;
		case R.id.register_authcode:
			mHasFocusVersion = hasFocus;
			if(!hasFocus && mAuthCode.isEmpty()) {
					bLight = false;
			}
			((ImageView)findViewById(R.id.image_register_authcode)).setSelected(bLight);
			((ImageView)findViewById(R.id.underline_authcode)).setSelected(bLight);
			if(hasFocus) {
				if(mVersionEdit.getText().toString().isEmpty()) {
					mDeleteVersionBtn.setVisibility(View.GONE);
				} else {
					mDeleteVersionBtn.setVisibility(View.VISIBLE);
				}
			
			} else {
				mDeleteVersionBtn.setVisibility(View.GONE);
			}
			break;
			
		case R.id.register_password:
			mHasFocusPassword = hasFocus;
			if(!hasFocus && mPassword.isEmpty()) {
					bLight = false;
			}
			((ImageView)findViewById(R.id.image_register_password)).setSelected(bLight);
			((ImageView)findViewById(R.id.underline_password)).setSelected(bLight);
			if(hasFocus) {
				if(mPwdEdit.getText().toString().isEmpty()) {
					mDeletePwdBtn.setVisibility(View.GONE);
				} else {
					mDeletePwdBtn.setVisibility(View.VISIBLE);
				}
			
			} else {
				mDeletePwdBtn.setVisibility(View.GONE);
			}
			
			break;
		}
		
	}	

	/**
	 * One instance per field; watcherType 1, 2 or 3 picks which stored string to update and which
	 * clear button to manage. onTextChanged sets clear-button visibility and afterTextChanged
	 * stores the text and refreshes the register button.
	 */
	private class RegisterTextWatcher implements TextWatcher {
		private int watcherType;

		public RegisterTextWatcher(int type) {
			watcherType = type;
		}

		@Override
		public void afterTextChanged(Editable s) {
			switch (watcherType) {
			case 1:
				mAddress = s.toString();
				break;
			case 2:
				mAuthCode = s.toString();
				break;
			case 3:
				mPassword = s.toString();
				break;
			}
			onEnableRegister();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
			switch (watcherType) {
			case 1:
				// Same rule as onFocusChange: the clear button shows only when the field has text
				// and has focus.
				if(RegisterYdtActivity.this.mAddressEdit.getText().toString().isEmpty()) {
					RegisterYdtActivity.this.mDeleteAddressBtn.setVisibility(View.GONE);
				} else {
					if(RegisterYdtActivity.this.mHasFocusName) {
						RegisterYdtActivity.this.mDeleteAddressBtn.setVisibility(View.VISIBLE);
					} else {
						RegisterYdtActivity.this.mDeleteAddressBtn.setVisibility(View.GONE);
					}
					
				}
				
				break;
				
			case 2:
				if(RegisterYdtActivity.this.mVersionEdit.getText().toString().isEmpty()) {
					RegisterYdtActivity.this.mDeleteVersionBtn.setVisibility(View.GONE);
				} else {
					if(RegisterYdtActivity.this.mHasFocusVersion) {
						RegisterYdtActivity.this.mDeleteVersionBtn.setVisibility(View.VISIBLE);
					} else {
						RegisterYdtActivity.this.mDeleteVersionBtn.setVisibility(View.GONE);
					}
					
				}
				
				break;
				
				
				
			case 3:
				if(RegisterYdtActivity.this.mPwdEdit.getText().toString().isEmpty()) {
					RegisterYdtActivity.this.mDeletePwdBtn.setVisibility(View.GONE);
				} else {
					
					if(RegisterYdtActivity.this.mHasFocusPassword) {
						RegisterYdtActivity.this.mDeletePwdBtn.setVisibility(View.VISIBLE);
					} else {
						RegisterYdtActivity.this.mDeletePwdBtn.setVisibility(View.GONE);
					}
					
				}
				
				break;
		}
			
		}
	}
	
	// hide the soft keyboard when touching outside the input fields
	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) {
		// Activity.onTouchEvent receives only touches no view consumed, so this reacts to presses
		// outside the fields; only the initial press is handled and the event still goes to the
		// base class.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			  
			// Both checks guard against having no focused view or one not attached to a window,
			// since the token names the window whose keyboard is hidden.
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				mManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),  
				                          InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return  super.onTouchEvent(event);
	};

}
