/*
 * A confirmation dialog for deleting one device, whose serial number is shown in the prompt text.
 * Cancel closes it. Confirm sets a "deleting" message on the caller-supplied PromptDialog, shows
 * it, and passes the device to the service's delete handler. Confirm leaves this dialog open; in
 * the code shown, it closes only on cancel.
 */
package com.belsalin.hbydt.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.application.CrashApplication;
import com.belsalin.hbydt.device.Device;
import com.belsalin.hbydt.service.YDTService;

public class DeviceDeletePromptDialog extends Dialog  implements View.OnClickListener {
	
	private Button mCancelModify;
	private Button mEnsureModify;
	private TextView mDelPrompt;
	
	private Context mContext;
	private YDTService mService;
	
	private Device mDelDevice;
	
	private PromptDialog mPromptDialog;

	/**
	 * Uses the HelpDialog theme by default.
	 */
	public DeviceDeletePromptDialog(Context context, Device deleDevice, PromptDialog dialog) {
		this(context, R.style.HelpDialog, deleDevice, dialog);
	}

	public DeviceDeletePromptDialog(Context context, int theme, Device deleDevice, PromptDialog dialog) {
		super(context, theme);
		setContentView(R.layout.dialog_device_delete_prompt_layout);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = Gravity.CENTER;

		mContext = context;
		// The progress dialog is owned by the caller and is only given a message and shown here.
		mPromptDialog = dialog;
		mService = CrashApplication.getCrashApplicationInstance()
                   .getMyYDTService((Activity)mContext);
		mDelDevice = deleDevice;
		
		mCancelModify = (Button)findViewById(R.id.cancel_mofidy);
		mEnsureModify = (Button)findViewById(R.id.ensure_mofidy);
		
		mDelPrompt = (TextView)findViewById(R.id.delete_prompt);
		
		// With a null device, the prompt keeps the layout's default text.
		if (mDelDevice != null) {
			String message = String.format(mContext.getString(R.string.ensure_delete), mDelDevice.mSerialNo);
			mDelPrompt.setText(message);
		}
		
		mCancelModify.setOnClickListener(this);
		mEnsureModify.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {			
		case R.id.cancel_mofidy:
			this.dismiss();
			break;

		case R.id.ensure_mofidy:
			// Without a service, confirm does nothing and the dialog stays open. Otherwise the
			// device, which may be null, is handed to the service as is.
			if (mService != null) {
				mPromptDialog.setDialogMessage(mContext.getString(R.string.deleteing_device));
				mPromptDialog.show();
				
				mService.handleDeleteDevice(mDelDevice);
			}
			break;
		}
	}
}
