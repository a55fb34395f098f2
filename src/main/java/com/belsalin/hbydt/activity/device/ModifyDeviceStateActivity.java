/*
 * Shows whether a device is enabled and lets the user toggle that state with one switch image.
 * onCreate looks the device up from the "DeviceSn" extra, and initView sets the image and label
 * from isEnabled. Enabling takes effect on tap, while disabling first opens a confirmation dialog,
 * and only its OK button changes the device.
 */
package com.belsalin.hbydt.activity.device;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.widget.ConfirmDialog;

public class ModifyDeviceStateActivity extends BaseActivity
{
	ConfirmDialog mConfirmDlg;
	Device mDevice;
	String mDeviceSn;
	TextView mDeviceStateText;
	ImageView mStateSwitchImg;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_device_state);
		mDeviceSn = getIntent().getStringExtra("DeviceSn");
		// initView reads mDevice immediately, so this lookup must come before it.
		mDevice = mAccount.findDeviceBySn(mDeviceSn);
		initView();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	private void initView()
	{
		((TextView) findViewById(R.id.title_center)).setText(R.string.device_state);

		View menuBack = findViewById(R.id.menu_back);
		menuBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onBackPressed();
			}
		});

		mConfirmDlg = new ConfirmDialog(this);
		mDeviceStateText = (TextView) findViewById(R.id.device_state);
		mStateSwitchImg = (ImageView) findViewById(R.id.state_switch);
		// Sets the starting image and label; each tap checks isEnabled again, so the branch
		// follows the device rather than the image.
		if (mDevice.isEnabled())
		{
			mStateSwitchImg.setBackgroundResource(R.drawable.buttn_open);
			mDeviceStateText.setText(getResources().getString(R.string.device_state_show));
		}
		else
		{
			mStateSwitchImg.setBackgroundResource(R.drawable.buttn_close);
			mDeviceStateText.setText(getResources().getString(R.string.device_state_hide));
		}
		mStateSwitchImg.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!mDevice.isEnabled())
				{
					// 开启
					mStateSwitchImg.setBackgroundResource(R.drawable.buttn_open);
					mDeviceStateText.setText(getResources().getString(R.string.device_state_show));
					// The image and label are updated before enableDevice is called, so the screen
					// shows the new state at once.
					mDevice.enableDevice(true);

				}
				else
				{
					// 关闭
					showPromptDialog();
				}
			}
		});
	}

	private void showPromptDialog()
	{
		// The same ConfirmDialog is reconfigured on each call: the pickers and second text are
		// hidden, and both listeners are replaced rather than added, so repeated taps don't stack
		// handlers.
		mConfirmDlg.mButton1.setText(R.string.public_cancel);
		mConfirmDlg.mButton2.setText(R.string.public_ok);

		mConfirmDlg.mDatePicker.setVisibility(View.GONE);
		mConfirmDlg.mTimePicker.setVisibility(View.GONE);

		mConfirmDlg.mTitle.setText(R.string.me_alarm_reminder);
		mConfirmDlg.mText1.setText(R.string.device_hide_content);
		mConfirmDlg.mText2.setVisibility(View.GONE);

		mConfirmDlg.setCanceledOnTouchOutside(true);
		mConfirmDlg.setCancelable(true);
		mConfirmDlg.mButton1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cancel leaves both the device and the switch unchanged.
				mConfirmDlg.dismiss();
			}
		});
		mConfirmDlg.mButton2.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only this confirmation path disables the device, updating the image and label
				// first.
				mStateSwitchImg.setBackgroundResource(R.drawable.buttn_close);
				mDeviceStateText.setText(getResources().getString(R.string.device_state_hide));
				mDevice.enableDevice(false);
				mConfirmDlg.dismiss();
			}
		});
		mConfirmDlg.show();
	}
}
