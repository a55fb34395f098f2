/*
 * Collects a phone number for registration and asks the server to send a verification code to it.
 * The Next button stays disabled until the watcher sees more than ten characters. Pressing Next
 * shows a progress dialog and runs the request on a background thread. The XML reply is judged by
 * its Code element, and only a code of 0 opens the second step with the number and a registering
 * flag. The dialog is always dismissed back on the main thread through a Handler, with a failure
 * toast whenever the request did not succeed.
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

public class PhoneRegisterStep1Activity extends Activity implements View.OnClickListener {

	/**
	 * Page name reported to the analytics agent in onResume and onPause, so the start and end
	 * records of a visit pair up under one name.
	 */
	private final String TAG = "PhoneRegisterStep1Activity";
	private LinearLayout mBack;
	private TextView mTitle;
	private EditText mPhoneNum;
	private Button mNext;
	private PromptDialog mPromptDialog;

	/**
	 * Created in onCreate on the main thread, so Runnables posted to it from the worker thread run
	 * where the dialog and toasts may be touched.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ydt_phone_register_step1);

		PushAgent.getInstance(this).onAppStart();

		mHandler = new Handler();
		mPromptDialog = new PromptDialog(PhoneRegisterStep1Activity.this);
		mPromptDialog.setPromptText(getResources().getString(R.string.geting_authcode));

		mTitle = (TextView) findViewById(R.id.title);
		mBack = (LinearLayout) findViewById(R.id.back_layout);
		mTitle.setText(getResources().getString(R.string.title_register));
		mPhoneNum = (EditText) findViewById(R.id.phone_num);
		mNext = (Button) findViewById(R.id.next);

		mBack.setOnClickListener(this);
		mNext.setOnClickListener(this);

		mPhoneNum.addTextChangedListener(new TextChangedWatcher());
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

			// Enables Next only for 11 or more characters; a 10-digit entry keeps it disabled, and
			// deleting back below 11 disables it again.
			if (!s.toString().equals("") && s.toString().length() > 10) {
				
				mNext.setEnabled(true);
			} else {
				
				mNext.setEnabled(false);
			}
		}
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

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back_layout:
			finish();
			break;
		case R.id.next:
			getAuthCode();
		default:
			break;
		}
	}

	private void getAuthCode() {

		// An empty number shows a toast and sends no request.
		if (mPhoneNum.getText().toString().equals("")) {
			
			Toast.makeText(PhoneRegisterStep1Activity.this, getString(R.string.please_input_phone_num), Toast.LENGTH_SHORT).show();
			return;
		}
		
		mPromptDialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					
					// Blocking network call, hence the separate thread; any exception from it or
					// from parsing, such as a non-numeric Code value, lands in the catch and is
					// reported as a failure.
					String xmlRet = YdtSDK.getInstance().getRegisterCheckCode(mPhoneNum.getText().toString());
					boolean registerRet = parseXMLRet(xmlRet);
					
					if (registerRet == true) {
						
						// Dismisses the dialog before the next screen starts; passing true
						// suppresses the failure toast.
						closePrompDialog(true);
						Intent inputAuthcodeIntent = new Intent(PhoneRegisterStep1Activity.this, PhoneRegisterStep2Activity.class);
						inputAuthcodeIntent.putExtra("register_phone", mPhoneNum.getText().toString());
						// Tells the second step it is registering, which selects the register
						// title and the registration request there.
						inputAuthcodeIntent.putExtra("is_register", true);
						startActivity(inputAuthcodeIntent);
								
					} else {
						
						closePrompDialog(false);
					}
				} catch (Exception e) {
					
					e.printStackTrace();
					closePrompDialog(false);
				}

			}
		}).start();
	}
	
	/**
	 * Called from the worker thread; all UI work is posted to mHandler.
	 */
	private void closePrompDialog(final boolean registerSuccess) {
		
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				
				mPromptDialog.dismiss();
				
				if (registerSuccess == false) {
					
					Toast.makeText(PhoneRegisterStep1Activity.this, getResources().getString(R.string.get_authcode_fail), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	}
	
	/**
	 * Returns true only when the reply is non-empty and its Code element parses to 0. A missing or
	 * empty Code gives false. For example, a reply containing <Code>0</Code> gives true, and
	 * <Code>3</Code> gives false.
	 */
	private boolean parseXMLRet(String xmlRet) {
		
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
}
