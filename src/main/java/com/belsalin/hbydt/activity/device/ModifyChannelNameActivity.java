/*
 * Lets the user rename one channel of a device. onCreate runs init to build the views and
 * listeners, then onGetInitIntent looks up the device from the serial-number extra and fills the
 * field with the chosen channel's current name. A text watcher keeps the save button enabled, and
 * the clear button visible, only while the field is non-empty. Saving checks the length, shows a
 * progress dialog and passes the new name to the channel's setName, whose callback closes the
 * dialog and then either leaves through onBackPressed or toasts the error message.
 */
package com.belsalin.hbydt.activity.device;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.device.Channel;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.widget.PromptDialog;

import java.util.List;

public class ModifyChannelNameActivity extends BaseActivity
{
	final static String TAG = ModifyChannelNameActivity.class.getSimpleName();

	public final static String REQUEST_DEVICE_SN = "DeviceSn";

	Device mDevice = null;
	private List<Channel> mChannels;
	/**
	 * Index into mChannels, read from the "position" extra in init and 0 when that extra is
	 * absent; it must lie inside the device's channel list, or List.get throws.
	 */
	private int position; // 通道号

	View mSaveBtn;

	/**
	 * Longest accepted name, measured with String.length() on save: a 10-character name passes,
	 * while an 11-character one is rejected with a toast.
	 */
	final static int CHANNEL_NAME_LENGTH_MAX = 10;

	EditText mChannelName;

	View mDeleteBtn;

	InputMethodManager mManager;
	private PromptDialog mPromptDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_channel_name);
		// 获取InputMethodManager管理器
		mManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// init must run first, because onGetInitIntent reads position and mChannelName set there,
		// and its setText fires the watcher added in init, which then enables save for a non-empty
		// name.
		init();
		onGetInitIntent();
	}

	@Override
	protected void onDestroy()
	{
		// Closes a progress dialog still showing when the activity goes away; the save callback
		// checks for null because this may already have cleared it.
		if (mPromptDlg != null)
		{
			mPromptDlg.dismiss();
			mPromptDlg = null;
		}
		Log.i(TAG, "onDestroy");
		super.onDestroy();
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

	@Override
	public void onBackPressed()
	{
		// -1 is Activity.RESULT_OK; it is set before super.onBackPressed finishes the activity, so
		// both the back key and a successful save report OK to the caller.
		setResult(-1);
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	void init()
	{
		((TextView) findViewById(R.id.title_center)).setText(R.string.device_midofy_channel_name);
		View menuBack = findViewById(R.id.menu_back);
		menuBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onBackPressed();
			}
		});
		// 接收通道号
		position = getIntent().getIntExtra("position", 0);
		mChannelName = (EditText) findViewById(R.id.device_name);
		mSaveBtn = findViewById(R.id.save);

		// Only the layout's initial text is checked here; the name loaded later by onGetInitIntent
		// goes through the text watcher instead.
		if (mChannelName.getText().toString().isEmpty())
		{
			mSaveBtn.setEnabled(false);
		}

		/**
		 * 完成按钮
		 */
		mSaveBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mChannelName.getText().toString().length() > CHANNEL_NAME_LENGTH_MAX)
				{
					Toast.makeText(ModifyChannelNameActivity.this,
							ModifyChannelNameActivity.this.getResources().getString(R.string.device_devicename_prompt), 0)
							.show();
				}
				else
				{
					mPromptDlg = PromptDialog.show(ModifyChannelNameActivity.this, R.string.device_modifying, false);
					// mChannels is filled by onGetInitIntent before any click can arrive; in the
					// callback an error of 0 means success.
					mChannels.get(position).setName(mChannelName.getText().toString(), new FinishCallback()
					{
						@Override
						public void onFinish(int error, Object tag)
						{
							if (mPromptDlg != null)
							{
								mPromptDlg.dismiss();
								mPromptDlg = null;
							}
							if (error == 0)
							{
								onBackPressed();
							}
							else
							{
								// Turns the nonzero error code into a message shown in a long
								// toast.
								String text = ManagerError.getErrorMessage(ModifyChannelNameActivity.this, error);
								Toast t = Toast.makeText(ModifyChannelNameActivity.this, text, Toast.LENGTH_LONG);
								t.show();
							}
						}
					}, null);
				}
			}
		});

		mDeleteBtn = findViewById(R.id.delete_btn);
		mDeleteBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mChannelName.setText("");
			}
		});

		mChannelName.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

				// Fires on every change, including the clear button's setText("") and the initial
				// load, so both buttons always follow whether the field is empty.
				if ("".equals(mChannelName.getText().toString()))
				{
					mSaveBtn.setEnabled(false);
					mDeleteBtn.setVisibility(View.GONE);
				}
				else
				{
					mSaveBtn.setEnabled(true);
					mDeleteBtn.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
	}

	void onGetInitIntent()
	{
		String deviceSn = getIntent().getStringExtra(REQUEST_DEVICE_SN);
		Log.i(TAG, "接收初始化参数：deviceSn=" + deviceSn);
		mDevice = mAccount.findDeviceBySn(deviceSn);
		if (mDevice == null)
		{
			// With no matching device the activity closes; finish only schedules that, so onCreate
			// still returns normally.
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
		else
		{
			mChannels = mDevice.getChannels();
			String channelName = mChannels.get(position).getName();
			mChannelName.setText(channelName);
			// Puts the cursor after the loaded name.
			mChannelName.setSelection(channelName.length());
		}

	}

	// 点击空白处取消按钮获取焦点
	public boolean onTouchEvent(MotionEvent event)
	{
		// Activity.onTouchEvent only gets touches that no view consumed, so a press on empty space
		// hides the keyboard for whichever view has focus.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null)
			{
				// 隐藏输入法
				mManager.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}
}
