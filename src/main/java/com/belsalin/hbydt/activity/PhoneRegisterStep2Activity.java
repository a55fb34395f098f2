/*
 * Handles the second step of phone registration or password recovery: the user enters the
 * verification code sent to the number passed in the Intent. A Timer counts down from 60 once a
 * second and keeps the resend button disabled until it reaches 0. Resend and submit each run their
 * SDK call on a worker thread and parse the XML reply by its tags. Each then reports back through
 * one Handler, which dismisses the progress dialog and either shows a toast or restarts the
 * countdown. A successful submit stores user id, name and token from the reply and passes them,
 * with the phone number, to the third step.
 */
package com.belsalin.hbydt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.widget.PromptDialog;
import com.belsalin.ydtsdk.CommonMethod;
import com.belsalin.ydtsdk.YdtSDK;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.Timer;
import java.util.TimerTask;

public class PhoneRegisterStep2Activity extends Activity implements View.OnClickListener {

	private final String TAG = "PhoneRegisterStep2Activity";
	private LinearLayout mBack;
	private TextView mTitle;
	private EditText mAuthcode;
	private Button mReGetAuthcode;
	private Button mNext;
	private TextView mInputAuthcodeTip;

	private String mPhoneNum;
	private String mRegetAuthcode;
	private PromptDialog mProgressDialog;
	/**
	 * Seconds left in the countdown. It is static, so it is shared by every instance of this
	 * activity, and it is reset to 60 in onCreate and after each successful request.
	 */
	private static int mInterval;
	private boolean mIsRegister;
	/**
	 * Replaced by a new Timer whenever the countdown restarts, since a cancelled java.util.Timer
	 * cannot schedule again.
	 */
	private Timer mUpdateTextTimer;
	/**
	 * Created on the main thread; timer ticks and worker threads post all view changes through it.
	 */
	private Handler mUpdateTextHandler;
	/**
	 * Filled by parseRegisterXMLRet on success and forwarded to the third step.
	 */
	private String mUserName;
	private String mUserId;
	private String mToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ydt_phone_register_step2);

		PushAgent.getInstance(this).onAppStart();

		mInterval = 60;
		mUpdateTextHandler = new Handler();
		mPhoneNum = getIntent().getStringExtra("register_phone");
		// Defaults to true, so a missing extra is treated as registration.
		mIsRegister = getIntent().getBooleanExtra("is_register", true);
		initUI();
		mUpdateTextTimer = new Timer();
		// The first tick runs at once, then every 1000 ms.
		mUpdateTextTimer.schedule(new UpdateTextTimerTask(), 0, 1000);
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
	}

	protected void onResume() {

		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	protected void onPause() {

		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	protected void onDestroy() {

		// Stops the countdown so no further ticks post view updates after the activity is gone.
		mUpdateTextTimer.cancel();
		super.onDestroy();
	}

	private void initUI() {

		mProgressDialog = new PromptDialog(PhoneRegisterStep2Activity.this);
		mBack = (LinearLayout) findViewById(R.id.back_layout);
		mTitle = (TextView) findViewById(R.id.title);
		mAuthcode = (EditText) findViewById(R.id.input_authcode);
		mReGetAuthcode = (Button) findViewById(R.id.reget_auth_code);
		mNext = (Button) findViewById(R.id.next2);
		mInputAuthcodeTip = (TextView) findViewById(R.id.description);

		if (mIsRegister == true) {
			
			mTitle.setText(getResources().getString(R.string.title_register));
		} else {
			
			mTitle.setText(getResources().getString(R.string.title_find_password));
		}
		
		// Kept as a format string; each countdown tick fills in the remaining seconds.
		mRegetAuthcode = getResources().getString(R.string.reget_authcode);
		mReGetAuthcode.setText(mRegetAuthcode);
		// Stays disabled until the countdown reaches 0.
		mReGetAuthcode.setEnabled(false);

		String tip = getResources().getString(R.string.input_autocode_description);
		// Puts the target phone number into the instruction text.
		mInputAuthcodeTip.setText(String.format(tip, mPhoneNum));
		
		mAuthcode.addTextChangedListener(new TextChangedWatcher());
		mBack.setOnClickListener(this);
		mReGetAuthcode.setOnClickListener(this);
		mNext.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back_layout:
			finish();
			break;
		case R.id.reget_auth_code:
			regetAuthcode();
			break;
		case R.id.next2:
			inputAuthcode(mAuthcode.getText().toString());
		default:
			break;
		}
	}

	/**
	 * Requests a new code for the same number; on success, closePromptDialog restarts the
	 * 60-second countdown.
	 */
	private void regetAuthcode() {

		mProgressDialog.setPromptText(getResources().getString(R.string.geting_authcode));
		mProgressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					
					String xmlRet = YdtSDK.getInstance().getRegisterCheckCode(mPhoneNum);
					
					if (parseGetAuthCodeXMLRet(xmlRet)) {

						// The resource id is only read on failure, so 0 is never used here.
						closePromptDialog(true, 0);
					} else {
						
						closePromptDialog(false, R.string.unknown_error);
					}
				} catch (Exception e) {
					
					e.printStackTrace();
					closePromptDialog(false, R.string.unknown_exception);
				}
			}
		}).start();
	}

	private void inputAuthcode(String authCode) {

		if (mAuthcode.getText().toString().equals("")) {

			Toast.makeText(PhoneRegisterStep2Activity.this, getResources().getString(R.string.authcode_is_empty), Toast.LENGTH_SHORT).show();
			return;
		}

		// The same dialog text is shown in both registration and password-recovery modes.
		mProgressDialog.setPromptText(getResources().getString(R.string.registering_user));
		mProgressDialog.show();
		
		// Both branches parse the reply with parseRegisterXMLRet and finish through
		// registerStep2FinishToast, so the recovery reply is expected to carry the same Code,
		// UserID, UserName and AccessToken tags.
		if (mIsRegister == true) {
			
			new Thread(new Runnable() {
	
				@Override
				public void run() {
	
					try {
	
						String registerRet = YdtSDK.getInstance().registerYDTAccountByPhoneNumber(mPhoneNum, mAuthcode.getText().toString());
						int registerCode = parseRegisterXMLRet(registerRet);
						registerStep2FinishToast(registerCode);
					} catch (Exception e) {
	
						e.printStackTrace();
						closePromptDialog(false, R.string.unknown_exception);
					}
	
				}
			}).start();
		} else {
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {

					try {
						
						String xmlRet = YdtSDK.getInstance().checkAndLoginForGetPassword(mPhoneNum, mAuthcode.getText().toString());
						int code = parseRegisterXMLRet(xmlRet);
						registerStep2FinishToast(code);
					} catch (Exception e) {
						
						e.printStackTrace();
						closePromptDialog(false, R.string.unknown_exception);
					}
				}
			}).start();
		}
	}

	/**
	 * Same rule as in the first step: true only when a Code element is present and parses to 0. A
	 * non-numeric Code throws, and the caller's catch reports it as an exception.
	 */
	private boolean parseGetAuthCodeXMLRet(String xmlRet) {

		boolean registerRet = false;

		if (xmlRet == null || xmlRet.equals("")) {

			registerRet = false;
		} else {

			String startKey = "<Code>";
			String endKey = "</Code>";
			String codeValue = CommonMethod.getValueOfKey(xmlRet, startKey, endKey);

			if (codeValue == null || codeValue.equals("")) {

				registerRet = false;
			} else {

				int code = Integer.parseInt(codeValue);
				if (code == 0) {

					registerRet = true;
				} else {

					registerRet = false;
				}
			}
		}

		return registerRet;
	}

	// Returns 0 on success, -25 if the server reports code 1 (phone already registered), -20 otherwise.
	private int parseRegisterXMLRet(String xmlRet) {

		int ret = -20;

		if (xmlRet == null || xmlRet.equals("")) {

			ret = -20;
		} else {

			String startKey = "<Code>";
			String endKey = "</Code>";
			String codeValue = CommonMethod.getValueOfKey(xmlRet, startKey, endKey);

			if (codeValue == null || codeValue.equals("")) {

				ret = -20;
			} else {

				// A non-numeric Code throws NumberFormatException out of this method, which the
				// worker thread's catch turns into the unknown-exception toast.
				int code = Integer.parseInt(codeValue);
				if (code == 0) {

					// Success needs UserID, UserName and AccessToken all non-empty. The fields are
					// assigned only when every one is present, so a partial reply leaves earlier
					// values untouched and returns -20.
					startKey = "<UserID>";
					endKey = "</UserID>";
					String userID = CommonMethod.getValueOfKey(xmlRet, startKey, endKey);

					if (userID == null || userID.equals("")) {

						ret = -20;
					} else {

						startKey = "<UserName>";
						endKey = "</UserName>";
						String userName = CommonMethod.getValueOfKey(xmlRet, startKey, endKey);
						if (userName == null || userName.equals("")) {

							ret = -20;
						} else {

							startKey = "<AccessToken>";
							endKey = "</AccessToken>";
							String token = CommonMethod.getValueOfKey(xmlRet, startKey, endKey);

							if (token == null || token.equals("")) {

								ret = -20;
							} else {

								mUserId = userID;
								mUserName = userName;
								mToken = token;
								ret = 0;
							}

						}
					}
				} else if (1 == code) {

					ret = -25;
				}
			}
		}

		return ret;
	}

	private class TextChangedWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			// Enables Next only for 5 or more characters; a 4-character code keeps it disabled.
			if (!s.toString().equals("") && s.toString().length() > 4) {
				
				mNext.setEnabled(true);
			} else {
				
				mNext.setEnabled(false);
			}
		}
	}

	/**
	 * Runs on the Timer's own thread, so view changes are posted to the main-thread Handler.
	 */
	private class UpdateTextTimerTask extends TimerTask {

		@Override
		public void run() {

			// At 0, the timer cancels itself and the resend button is enabled with its second
			// label. Starting from 60, ticks post 60 down to 1 over the first 60 seconds, and the
			// 61st tick, about 60 seconds after start, enables the button.
			if (mInterval == 0) {

				mUpdateTextTimer.cancel();

				mUpdateTextHandler.post(new Runnable() {

					@Override
					public void run() {

						mReGetAuthcode.setEnabled(true);
						mReGetAuthcode.setText(getResources().getString(R.string.reget_authcode2));
					}
				});
			} else {

				mUpdateTextHandler.post(new Runnable() {

					@Override
					public void run() {

						mReGetAuthcode.setText(String.format(mRegetAuthcode, mInterval));
					}
				});
				mInterval--;
			}
		}
	}

	/**
	 * Maps a parse result to its outcome. It runs on a worker thread and reaches the UI only
	 * through closePromptDialog and startActivity.
	 */
	private void registerStep2FinishToast(int code) {

		switch (code) {
		case -20:

			closePromptDialog(false, R.string.unknown_error);
			break;
		// Success opens the third step with the stored account data; is_register is sent as false
		// from here in both modes.
		case 0:
			
			closePromptDialog(true, 0);
			Intent intent = new Intent(PhoneRegisterStep2Activity.this, PhoneRegisterStep3Activity.class);
			intent.putExtra("register_phone", mPhoneNum);
			intent.putExtra("user_name", mUserName);
			intent.putExtra("user_id", mUserId);
			intent.putExtra("user_token", mToken);
			intent.putExtra("is_register", false);
			startActivity(intent);
			break;
		case -25:
			
			// The same server code 1 gets a different message depending on the mode.
			if (mIsRegister) {
				
				closePromptDialog(false, R.string.phone_has_register);
			} else {
				
				closePromptDialog(false, R.string.set_password_fail);
			}
			
			break;
		default:
			closePromptDialog(false, R.string.unknown_error);
			break;
		}
	}

	/**
	 * Runs its body on the main thread via the Handler. On success, it cancels the current
	 * countdown, resets it to 60 with the resend button disabled, and starts a fresh Timer. On
	 * failure, it only shows the toast for resId and leaves any running countdown alone.
	 */
	private void closePromptDialog(final boolean registerSuccess, final int resId) {

		mUpdateTextHandler.post(new Runnable() {

			@Override
			public void run() {

				mProgressDialog.dismiss();

				if (registerSuccess == true) {
					
					mUpdateTextTimer.cancel();
					mInterval = 60;
					mReGetAuthcode.setEnabled(false);
					mUpdateTextTimer = new Timer();
					mUpdateTextTimer.schedule(new UpdateTextTimerTask(), 0, 1000);
					
				} else {

					Toast.makeText(PhoneRegisterStep2Activity.this, getResources().getString(resId), Toast.LENGTH_SHORT).show();
				}
			}
		});

	}
}
