/*
 * A dialog for editing a device's name and password. The constructor fills the fields from the
 * given Device, and the name field is editable only while the device is online. On confirm, the
 * input is checked, the supplied PromptDialog is shown and the change is handed to
 * YDTService.handleModifyDevice. A successful confirm does not dismiss this dialog itself.
 */
package com.belsalin.hbydt.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.application.CrashApplication;
import com.belsalin.hbydt.device.Device;
import com.belsalin.hbydt.service.YDTService;
import com.belsalin.ydtsdk.CommonMethod;

/**   
 * @Title: ModifyDeviceDialog.java  
 * @Package com.belsalin.hbydt.widget   
 */
public class ModifyDeviceDialog extends Dialog implements
		android.view.View.OnClickListener {
	private Device mModifyDevice;
	private EditText mDevName;
	private EditText mDevPassword;
	private EditText mDevEnsurePassword;
	private Button mCancelModify;
	private Button mEnsureModify;
	private YDTService mService;
	private Context mContext;
	private PromptDialog mPromptDialog;

	/**
	 * Uses the HelpDialog style as the theme.
	 */
	public ModifyDeviceDialog(Context context, Device modifyDev, PromptDialog dialog) {
		this(context, R.style.HelpDialog,modifyDev,dialog);
	}

	@SuppressWarnings("deprecation")
	public ModifyDeviceDialog(Context context, int theme, Device modifyDev, PromptDialog dialog) {
		super(context, theme);

		setContentView(R.layout.dialog_modify_device_info_layout);

		getWindow().getAttributes().gravity = Gravity.CENTER;
		mContext = context;
		mPromptDialog = dialog;
		// The context is cast to Activity, so this dialog must be built with an Activity context.
		mService = CrashApplication.getCrashApplicationInstance()
				.getMyYDTService((Activity) mContext);
		mModifyDevice = modifyDev;
		
		mDevName = (EditText) findViewById(R.id.edit_dev_name);
		mDevPassword = (EditText) findViewById(R.id.edit_dev_passwrod);
		mDevEnsurePassword = (EditText) findViewById(R.id.edit_ensure_dev_passwrod);
		mCancelModify = (Button) findViewById(R.id.cancel_mofidy);
		mEnsureModify = (Button) findViewById(R.id.ensure_mofidy);
		// With a null device, the fields stay empty and confirming sends nothing.
		if (mModifyDevice != null) {
			if (mModifyDevice.isOnline()) {
				mDevName.setEnabled(true);
			} else {
				mDevName.setEnabled(false);
			}
			// The shown name falls back in order. An empty mDeviceName with a nonempty
			// mYDTDeviceName shows the latter; if both are empty, the serial number is shown.
			if(mModifyDevice.mDeviceName.equals("")){
				if(mModifyDevice.mYDTDeviceName.equals("")){
					mDevName.setText(mModifyDevice.mSerialNo);
				}else{
					mDevName.setText(mModifyDevice.mYDTDeviceName);	
				}
			}else{
				mDevName.setText(mModifyDevice.mDeviceName);
			}
			mDevPassword.setText(mModifyDevice.mPassword);
			mDevEnsurePassword.setText(mModifyDevice.mPassword);
		}

		mCancelModify.setOnClickListener(this);
		mEnsureModify.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_mofidy:
			dismiss();
			break;
		case R.id.ensure_mofidy:
			String devName = mDevName.getText().toString();
			String pwd = mDevPassword.getText().toString();
			String pwd2 = mDevEnsurePassword.getText().toString();
			// Checks run in order and stop at the first failure, which shows a toast and leaves
			// the dialog open.
			if (devName.equals("")) {
				CommonMethod.toast(mContext, R.string.device_name_is_empty,
						-12);
			} else if (pwd.equals("") || pwd2.equals("")) {
				CommonMethod.toast(mContext, R.string.device_pwd_is_empty,
						-12);
			} else if (!pwd.equals(pwd2)) {
				CommonMethod.toast(mContext, R.string.device_pwd_is_not_same,
						-12);
			} else {
				if (mService != null && mModifyDevice != null) {
					mPromptDialog.show();
					// The device is identified by its serial number; pwd2 equals pwd at this
					// point.
					mService.handleModifyDevice(mModifyDevice.mSerialNo, devName, pwd2);
				}
			}
			break;
		default:
			break;
		}
	}
}
