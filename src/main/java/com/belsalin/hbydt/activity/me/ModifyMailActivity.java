/*
 * Lets the user replace the account's email address. The user types a new address, requests a
 * verification code, types the code, then submits both. One text watcher class copies the two
 * fields into mAccountName and mAuthCode and re-checks which buttons are enabled, while focus
 * changes and the watchers decide when each clear button shows. Requesting a code starts a
 * one-second countdown that keeps the request button disabled until it runs out, and a pool thread
 * asks the SDK to send the code and posts the result back to the UI thread. Submitting shows a
 * progress dialog; on success the new address goes into the cached account and the screen closes.
 */
package com.belsalin.hbydt.activity.me;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.widget.PromptDialog;
import com.belsalin.ydtsdk.YdtCheckCodeInfo;
import com.belsalin.ydtsdk.YdtNetSDK;

import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ModifyMailActivity extends BaseActivity implements View.OnClickListener,
		View.OnFocusChangeListener
{
	static final String TAG = ModifyMailActivity.class.getSimpleName();

	static final int TIMER_UPDATE_INTERVAL = 1;
	/**
	 * Countdown length in ticks; at one tick per second the request button stays disabled for
	 * about sixty seconds.
	 */
	static final int REGET_AUTHCODE_INTERVAL = 60;

	static final int MSG_FINISH_GET_AUTHCODE = 0x200 + 0;
	static final int MSG_UPDATE_BUTTON_GET_AUTHCODE = 0x200 + 1;
	static final int MSG_FINISH_RESET_PASSWORD = 0x200 + 2;

	private boolean mShowPasswrod = false;

	private String mAccountName = "";
	private String mAuthCode = "";
	private String mSendtoAddr = "";
	/**
	 * Equals REGET_AUTHCODE_INTERVAL only while no countdown is running, and onEnableGetAuthcode
	 * uses that equality to decide whether a new code may be requested.
	 */
	private int mnRegetInterval = REGET_AUTHCODE_INTERVAL;

	private TextView mGetAuthcode;

	private PromptDialog mTipDlg;

	/**
	 * Non-null only while the countdown runs; tick callbacks check it so ticks queued after
	 * cancellation do nothing.
	 */
	private ScheduledFuture<?> mUpdateBtnTimer;

	private ImageView mAccount_image;
	private TextView mTitleName;

	EditText mMailEdit;
	EditText mVersionEdit;

	View mDeleteBtn;
	View mDeleteVisionBtn;
	InputMethodManager mManager;
	/**
	 * Whether each field currently has focus, set in onFocusChange and read by the text watcher so
	 * a field's clear button only shows while that field is focused.
	 */
	Boolean mMailState = true;
	Boolean mVersionState = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_phone_maile);
		mManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
		init();
	}

	@Override
	public void onBackPressed()
	{
		// The result is set before super.onBackPressed() finishes the activity, so the caller
		// receives RESULT_OK.
		setResult(RESULT_OK);
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	protected void onDestroy()
	{
		if (mTipDlg != null)
		{
			mTipDlg.dismiss();
			mTipDlg = null;
		}
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		// Stops the countdown so no more ticks are scheduled for a destroyed activity;
		// cancel(false) lets a running tick complete instead of interrupting it.
		if (mUpdateBtnTimer != null)
		{
			mUpdateBtnTimer.cancel(false);
			mUpdateBtnTimer = null;
		}
	}

	@Override
	protected void onPause()
	{
		Log.i(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		Log.i(TAG, "onResume");
		super.onResume();
	}

	void init()
	{
		mAccount_image = findViewById(R.id.account_image);
		mAccount_image.setImageResource(R.drawable.icon_mail);
		mTitleName = findViewById(R.id.device_title);
		mTitleName.setText(getString(R.string.modify_maile));
		// title back
		View menuBack = findViewById(R.id.menu_back);
		menuBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onBackPressed();
			}
		});

		mMailEdit = findViewById(R.id.account_name);
		mMailEdit
				.addTextChangedListener(new FindPasswordTextWatcher(FindPasswordTextWatcher.TYPE_PHONENUMBER));
		((EditText) findViewById(R.id.account_name)).setOnFocusChangeListener(this);
		((EditText) findViewById(R.id.account_name)).setHint(R.string.new_mail);
		mVersionEdit = findViewById(R.id.text_authcode);
		mVersionEdit
				.addTextChangedListener(new FindPasswordTextWatcher(FindPasswordTextWatcher.TYPE_AUTHCODE));
		mVersionEdit.setOnFocusChangeListener(this);

		mGetAuthcode = findViewById(R.id.get_authcode);
		mGetAuthcode.setOnClickListener(this);
		mDeleteBtn = findViewById(R.id.delete_btn);
		mDeleteBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mMailEdit.setText("");
			}
		});

		mDeleteVisionBtn = findViewById(R.id.delete_vision_btn);
		mDeleteVisionBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mVersionEdit.setText("");
			}
		});

		((TextView) findViewById(R.id.reset_password)).setOnClickListener(this);
		// Both fields start empty, so this leaves the submit button disabled.
		onEnableReset();
	}

	private void onGetAuthCode()
	{
		if (!mAccountName.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"))
		{
			Toast.makeText(ModifyMailActivity.this,
					getString(R.string.login_input_correct_mail), Toast.LENGTH_SHORT)
					.show();

		}
		else
		{
			// commit
			mUpdateBtnTimer = Account.getTimerPool().scheduleAtFixedRate(new Runnable()
			{
				@Override
				public void run()
				{
					// The counter and the label are only touched on the UI thread. A tick posted
					// after the timer was stopped is ignored.
					mAccount.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (mUpdateBtnTimer == null)
								return;
							mnRegetInterval--;
							updateGetAuthcodeUI();
						}
					});
				}
			}, 0, TIMER_UPDATE_INTERVAL, TimeUnit.SECONDS);
			// The initial delay of 0 makes the first tick run at once, dropping the counter to 59
			// and disabling the request button before the network call returns.
			Account.getThreadPool().submit(new Runnable()
			{
				@Override
				public void run()
				{
					final YdtNetSDK ydtSdk = mAccount.getYdtNetInstance();

					// Only a default locale of exactly "zh_CN" is sent as is; any other, such as
					// "zh_TW" or "en_GB", is sent as "en_US".
					mSendtoAddr = mAccountName;
					String szDevName = "zh_CN";
					Locale cLoc = Locale.getDefault();
					if (!cLoc.toString().equals(szDevName))
						szDevName = "en_US";
					final YdtCheckCodeInfo info = ydtSdk.getMessageCheckCode(mSendtoAddr,
							szDevName);
					mAccount.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							handleGetAuthcoeResult(info.nErrorCode, info.nRecvAddrType);
						}
					});
				}
			});
		}
	}

	/**
	 * Runs on each tick: from 59 down to 1 the button shows the remaining seconds plus a suffix
	 * string; at 0 the timer is cancelled and the counter reset to 60, which lets
	 * onEnableGetAuthcode re-enable the button.
	 */
	private void updateGetAuthcodeUI()
	{
		if (mnRegetInterval <= 0)
		{
			if (mUpdateBtnTimer != null)
			{
				mUpdateBtnTimer.cancel(false);
				mUpdateBtnTimer = null;
			}
			mnRegetInterval = REGET_AUTHCODE_INTERVAL;
			mGetAuthcode.setText(R.string.login_get_authcode);
		}
		else
		{
			mGetAuthcode.setText(mnRegetInterval
					+ getResources().getString(R.string.login_register_repeat));
		}
		onEnableGetAuthcode();
	}

	/**
	 * With no error, sendTo 1 reports a mobile destination and 2 an email destination, each
	 * followed by the address; any other value leaves the text empty. A nonzero error is turned
	 * into its message.
	 */
	private void handleGetAuthcoeResult(int error, int sendTo)
	{
		StringBuilder tipText = new StringBuilder();
		if (error == 0)
		{
			if (1 == sendTo)
			{
				tipText.append(getResources().getString(R.string.login_authcode_sendto_mobile));
				tipText.append(mSendtoAddr);
			}
			else if (2 == sendTo)
			{
				tipText.append(getResources().getString(R.string.login_authcode_sendto_email));
				tipText.append(mSendtoAddr);
			}
		}
		else
		{
			tipText.append(ManagerError.getErrorMessage(this, error));
		}
		// Focus moves to the code field so the user can type the code next.
		mVersionEdit.requestFocus();
		Toast.makeText(ModifyMailActivity.this, tipText, Toast.LENGTH_LONG).show();
	}

	private void onReset()
	{
		mTipDlg = PromptDialog.show(this, R.string.login_register_commiting, false);
		mAccount.setAccountPhoneOrEmail(mAuthCode, mAccountName,
				new FinishCallback()
				{
					@Override
					public void onFinish(int error, Object tag)
					{
						handleResetResult(error);
					}
				}, null);
	}

	private void handleResetResult(int error)
	{
		if (mTipDlg != null)
		{
			mTipDlg.dismiss();
			mTipDlg = null;
		}
		final String tipText = ManagerError.getErrorMessage(this, error);
		Toast.makeText(ModifyMailActivity.this, tipText, Toast.LENGTH_SHORT).show();
		if (error == 0)
		{
			// The address is checked again before it replaces the cached account's email;
			// onBackPressed then returns RESULT_OK to the caller.
			if (mAccountName
					.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"))
			{

				mAccount.getCurrentAccount().email = mAccountName;
			}
			onBackPressed();
		}
	}

	/**
	 * Submit is enabled only when both the address and the code are non-empty.
	 */
	private void onEnableReset()
	{
		boolean bEnable = true;

		if (mAccountName.isEmpty())
		{
			bEnable = false;
		}
		else
			if (mAuthCode.isEmpty())
			{
				bEnable = false;
			}
		TextView resetView = findViewById(R.id.reset_password);

		resetView.setEnabled(bEnable);
	}

	private void onEnableGetAuthcode()
	{
		boolean bEnable;
		if (mAccountName.isEmpty())
		{
			bEnable = false;
		}
		else
			if (REGET_AUTHCODE_INTERVAL == mnRegetInterval)
			{
				bEnable = true;
			}
			else
			{
				bEnable = false;
			}

		// setEnabled is called only when the state actually changes.
		if (mGetAuthcode.isEnabled() != bEnable)
		{
			mGetAuthcode.setEnabled(bEnable);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		boolean bLight = true;
		LinearLayout deleteBtn = findViewById(R.id.delete_btn);
		EditText phoneText = findViewById(R.id.account_name);
		switch (v.getId())
		{
			case R.id.account_name:
				// The icon and underline stay highlighted while the field has focus, or after it
				// loses focus if it still holds text.
				bLight = hasFocus == true ? true : (mAccountName.isEmpty() ? false : true);
				((ImageView) findViewById(R.id.account_image)).setSelected(bLight);
				((ImageView) findViewById(R.id.underline_account)).setSelected(bLight);
				mMailState = hasFocus;
				if (hasFocus)
				{
					if (!phoneText.getText().toString().isEmpty())
					{
						deleteBtn.setVisibility(View.VISIBLE);
					}
					else
					{
						deleteBtn.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					deleteBtn.setVisibility(View.INVISIBLE);
				}

				break;
			case R.id.text_authcode:

				bLight = hasFocus == true ? true : (mAuthCode.isEmpty() ? false : true);
				((ImageView) findViewById(R.id.image_authcode)).setSelected(bLight);
				((ImageView) findViewById(R.id.underline_authcode)).setSelected(bLight);
				mVersionState = hasFocus;
				if (hasFocus)
				{
					if (mVersionEdit.getText().toString().isEmpty())
					{
						mDeleteVisionBtn.setVisibility(View.INVISIBLE);
					}
					else
					{
						mDeleteVisionBtn.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					mDeleteVisionBtn.setVisibility(View.INVISIBLE);
				}
				break;
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.get_authcode:
				onGetAuthCode();
				break;
			case R.id.reset_password:
				onReset();
				break;
		}
	}

	/**
	 * One watcher class serves both fields; watcherType picks which field's clear button and
	 * stored value it updates. The mail field uses TYPE_PHONENUMBER.
	 */
	private class FindPasswordTextWatcher implements TextWatcher
	{
		static final int TYPE_PHONENUMBER = 1;
		static final int TYPE_AUTHCODE = 2;

		private int watcherType = TYPE_PHONENUMBER;

		public FindPasswordTextWatcher(int type)
		{
			watcherType = type;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			switch (watcherType)
			{
				case TYPE_PHONENUMBER:
					if (mMailEdit.getText().toString().isEmpty())
					{
						mDeleteBtn.setVisibility(View.INVISIBLE);
					}
					else
					{
						if (mMailState)
						{
							mDeleteBtn.setVisibility(View.VISIBLE);
						}
						else
						{
							mDeleteBtn.setVisibility(View.INVISIBLE);
						}
					}
					break;
				case TYPE_AUTHCODE:
					if (mVersionEdit.getText().toString().isEmpty())
					{
						mDeleteVisionBtn.setVisibility(View.INVISIBLE);
					}
					else
					{
						if (mVersionState)
						{
							mDeleteVisionBtn.setVisibility(View.VISIBLE);
						}
						else
						{
							mDeleteVisionBtn.setVisibility(View.INVISIBLE);
						}
					}
					break;
			}

		}

		@Override
		public void afterTextChanged(Editable s)
		{
			switch (watcherType)
			{
				case TYPE_PHONENUMBER:
					// The address change also re-checks the request button; both branches fall
					// through to re-check the submit button.
					mAccountName = s.toString();
					onEnableGetAuthcode();
					break;
				case TYPE_AUTHCODE:
					mAuthCode = s.toString();
					break;
			}

			onEnableReset();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A touch that reaches the activity itself, outside any view that consumes it, hides the
		// soft keyboard on press.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if (this.getCurrentFocus() != null)
			{
				if (this.getCurrentFocus().getWindowToken() != null)
				{
					mManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
		return super.onTouchEvent(event);
	}
}
