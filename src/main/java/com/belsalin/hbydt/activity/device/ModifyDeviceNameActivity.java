/*
 * Lets the user rename a device. onCreate runs init to wire the title, back button, save button,
 * clear button and a text watcher, then onGetInitIntent finds the device by the serial-number
 * extra and loads its name into the field. The watcher enables saving and shows the clear button
 * only while the field is non-empty. Saving rejects names over the length limit; otherwise it
 * shows a progress dialog and calls the device's setName, whose callback closes the dialog and
 * either goes back or shows a fixed failure toast.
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
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.widget.PromptDialog;

public class ModifyDeviceNameActivity extends BaseActivity
{
	final static String TAG = ModifyDeviceNameActivity.class.getSimpleName();

	public final static String REQUEST_DEVICE_SN = "DeviceSn";

	Device mDevice = null;

	private TextView saveDevice;;

	/**
	 * Names longer than 10 characters are refused on save; exactly 10 are accepted.
	 */
	final static int DEVICE_NAME_LENGTH_MAX = 10;

	EditText mDeviceName;

	View mDeleteBtn;

	InputMethodManager mManager;

	private PromptDialog mPromptDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_device_name);
		// 获取InputMethodManager管理器
		mManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		init();
		// Must follow init: it needs mDeviceName, and its setText triggers the watcher so the save
		// and clear buttons match the loaded name.
		onGetInitIntent();
	}

	@Override
	protected void onDestroy()
	{
		// Dismisses a progress dialog still open at destruction; the save callback's null check
		// covers this having run first.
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
	public void onBackPressed()
	{
		// No result is set here, so the caller receives the default canceled result even after a
		// successful save.
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	protected void onResume()
	{
		Log.i(TAG, "onResume");
		super.onResume();
	}

	void init()
	{
		((TextView) findViewById(R.id.title_center)).setText(R.string.device_modify_device_name);
		View menuBack = findViewById(R.id.menu_back);
		menuBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onBackPressed();
			}
		});

		saveDevice = (TextView) findViewById(R.id.save);
		mDeviceName = (EditText) findViewById(R.id.device_name);
		// Checks only the layout's initial text; the later loaded name updates the buttons through
		// the watcher.
		if ("".equals(mDeviceName.getText().toString()))
		{
			saveDevice.setEnabled(false);
		}

		mDeviceName.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// mDeleteBtn is assigned further down in init; the watcher first fires from
				// onGetInitIntent's setText, after init has finished, so it is set by then.
				if ("".equals(mDeviceName.getText().toString()))
				{
					saveDevice.setEnabled(false);
					mDeleteBtn.setVisibility(View.GONE);
				}
				else
				{
					saveDevice.setEnabled(true);
					mDeleteBtn.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		saveDevice.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mDeviceName.getText().toString().length() > DEVICE_NAME_LENGTH_MAX)
				{
					Toast.makeText(ModifyDeviceNameActivity.this,
							ModifyDeviceNameActivity.this.getResources().getString(R.string.device_devicename_prompt), 0)
							.show();
				}
				else
				{
					mPromptDlg = PromptDialog.show(ModifyDeviceNameActivity.this, R.string.device_modifying, false);
					// Error 0 means success; any other code gets the same generic failure message
					// rather than a code-specific one.
					mDevice.setName(mDeviceName.getText().toString(), new FinishCallback()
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
								Toast.makeText(
										ModifyDeviceNameActivity.this,
										ModifyDeviceNameActivity.this.getResources().getString(R.string.me_change_fail),
										Toast.LENGTH_LONG).show();
							}
						}
					}, null);
				}

			}
		});

		// Clearing the field fires the watcher, which disables save and hides this button.
		mDeleteBtn = findViewById(R.id.delete_btn);
		mDeleteBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mDeviceName.setText("");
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
			// Without a matching device the screen closes with the same slide animation as back.
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
		else
		{
			mDeviceName.setText(mDevice.getName());
			// Places the cursor at the end of the loaded name.
			mDeviceName.setSelection(mDevice.getName().length());
		}

	}

	// 点击空白处取消按钮获取焦点
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only touches no view consumed reach here, so pressing empty space hides the soft
		// keyboard.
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
