/*
 * Form page for adding a device by typing its serial, a user name and a password. Tapping the add
 * text checks the three fields in order and calls addDeviceBySn. Its callback runs on the name
 * field's thread and shows the result in a toast and the log line, or opens the owner dialog for
 * result -2013. unboundDeviceSn and unBoundOwner remember a device bound to another account;
 * setDeviceInfo or the dialog's second button sets them, and any other add result clears them.
 * Editing any field clears the log line.
 */
package com.belsalin.hbydt.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.manager.ManagerError;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.widget.ConfirmDialog;
import com.belsalin.hbydt.widget.PromptDialog;

public class DeviceSnFragment extends BaseFragment implements View.OnClickListener, TextWatcher{
	
	final static String TAG = DeviceSnFragment.class.getSimpleName();
	
	private EditText mEditSn;
	private EditText mEditName;
	private EditText mEditPassword;
	private TextView mTextLog;
	
	private PromptDialog mPromptDlg;
	
	private ImageView mPasswordSwitch;
	private boolean mShowPassword;
	
	//如果要绑定的是一个已经存在的设备(由其他用户绑定)，那么保存的是设备序列号
	private String unboundDeviceSn = "";
	private String unBoundOwner = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.fragment_device_sn, null);
		init(view);
		return view;
	}
	
	@Override
	public void onDestroy() {
		if(mPromptDlg != null){
			mPromptDlg.dismiss();
			mPromptDlg = null;
		}
		super.onDestroy();
		Log.v(TAG, "onDestroy");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.v(TAG, "onPause");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Log.v(TAG, "onHiddenChanged=" + hidden);
	}
	
	/**
	 * The fragment itself listens for clicks on the switch and the add text, and for edits to all
	 * three fields.
	 */
	void init(View view){
		mEditSn = (EditText)view.findViewById(R.id.edit_sn);
		mEditSn.addTextChangedListener(this);
		
		mEditName = (EditText)view.findViewById(R.id.edit_sn_name);
		mEditName.addTextChangedListener(this);
		
		mEditPassword = (EditText)view.findViewById(R.id.edit_sn_password);
		mEditPassword.addTextChangedListener(this);
		
		mTextLog = (TextView)view.findViewById(R.id.edit_sn_log);
		
		mPasswordSwitch = (ImageView)view.findViewById(R.id.password_switch);
		mPasswordSwitch.setOnClickListener(this);
		
		TextView addDeviceText = (TextView)view.findViewById(R.id.text_add_device);
		addDeviceText.setOnClickListener(this);
	}
	
	/**
	 * Touches the views, so it can only work after onCreateView has run init. A non-empty owner
	 * stores the serial and owner and puts focus and the keyboard on the password field; an empty
	 * owner only clears the password.
	 */
	public void setDeviceInfo(String deviceSn, String owner){
		mEditSn.setText(deviceSn);
		if(owner != null && owner.length() != 0 ){
			this.unboundDeviceSn = deviceSn;
			this.unBoundOwner = owner;
			mEditPassword.setText("");
			mEditPassword.setFocusable(true);
			mEditPassword.requestFocus();
			//显示键盘
			InputMethodManager imm = (InputMethodManager)mEditPassword.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_FORCED opens the keyboard even though the focus came from code rather than a
			// touch.
			imm.showSoftInput(mEditPassword, InputMethodManager.SHOW_FORCED);
		}else{
			mEditPassword.setText("");
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.password_switch:
			// Each tap flips between plain and hidden password input and swaps the eye icon to
			// match.
			mShowPassword = !mShowPassword;
			if(mShowPassword){
				// 显示明文
				mEditPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
				mPasswordSwitch.setImageResource(R.drawable.password_show_blue);
			}
			else{
				// 显示暗文
				mEditPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				mPasswordSwitch.setImageResource(R.drawable.password_hide_blue);
			}
			
			// Puts the cursor back at the end of the text after the input type changes.
			mEditPassword.setSelection(mEditPassword.getText().length());
			mEditPassword.requestFocus();
			break;
			
		case R.id.text_add_device:
			onAddDevice();
			break;
		}
	}
	private void onAddDevice(){
		final String strSn = mEditSn.getText().toString();
		// Fields are checked in the order serial, name, password, and the first empty one shows
		// its hint and stops the add.
		if(strSn.isEmpty()){
			Toast.makeText(getActivity(), getString(R.string.device_deice_sn_hint), Toast.LENGTH_SHORT).show();
			return;
		}
		
		final String strName = mEditName.getText().toString();
		if(strName.isEmpty()){
			Toast.makeText(getActivity(), getString(R.string.device_deice_username_hint), Toast.LENGTH_SHORT).show();
			return;
		}
		
		String strPassword = mEditPassword.getText().toString();
		if(strPassword.isEmpty()){
			Toast.makeText(getActivity(), getString(R.string.device_deice_password_hint), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// A serial matching the remembered one (ignoring case) together with the same fixed
		// password the LAN page sends re-opens the owner dialog without sending a request; the
		// starting empty value never matches, because an empty serial has already returned above.
		if((unboundDeviceSn.equalsIgnoreCase(strSn)) && 
			(strPassword.equals("888888"))){
			handleDeviceHasOwner(strName, strSn, unBoundOwner);
			return;
		}
		
		// This dialog is dismissed by the callback, or by onDestroy if the fragment goes first.
		mPromptDlg = PromptDialog.show(getActivity(), getString(R.string.device_adding), false);
		mAccount.addDeviceBySn(strSn, strName, strPassword, new Account.AddDeviceCallback(){
			@Override
			public void onAddDevice(final int result, final String bindAccount, Object tag) {
				mEditName.post(new Runnable(){
					@Override
					public void run() {
						if(mPromptDlg != null){
							mPromptDlg.dismiss();
							mPromptDlg = null;
						}
						
						String tipText = ManagerError.getErrorMessage(getActivity(), result);
						// Every result except -2013, success included, forgets the remembered
						// device and owner.
						if(-2013 != result){
							unboundDeviceSn = "";
							unBoundOwner = "";
							Toast.makeText(getActivity(), tipText, Toast.LENGTH_LONG).show();
						}
						else{
							// Opens the dialog with the owner reported by the server; the
							// remembered fields are set only if the user picks the second button.
							handleDeviceHasOwner(strName, strSn, bindAccount);
						}
						
						//更新日志
						mTextLog.setText(tipText);
					}
				});
			}}, null);
	}
	
	/**
	 * Binding anyway is offered only to a non-local account whose typed user name is admin in any
	 * case; the owner masking works the same as on the LAN page.
	 */
	private void handleDeviceHasOwner(String userName, final String deviceSn, final String owner){
		boolean isSupportUnbound = false;
		//只有非本地账号且用户名为admin时才能解除设备绑定
		if((mAccount.getCurrentAccount().isLocalAccount() == false) && (userName.equalsIgnoreCase("admin")) )
			isSupportUnbound = true;
		
		//手机号隐藏中间四位，邮箱只保留前三位
		String ownerInfo = "";
		if(owner.matches("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$")){
			//获取手机用户信息
			ownerInfo = owner.substring(0, 3) + "****" + owner.substring(7);
		}
		else if (owner.matches("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*")) {  
			//获取邮箱用户信息
			int index = owner.indexOf("@");
			String suffix = owner.substring(index);
			if(index > 3)
				index = 3;
			String prefix = owner.substring(0, index);
			ownerInfo = prefix + "****" + suffix;
		}
		
		final StringBuilder dialogTip = new StringBuilder();
		if(ownerInfo.isEmpty())
			dialogTip.append(getResources().getString(R.string.device_bound_to_others));
		else{
			dialogTip.append(getResources().getString(R.string.device_already_bind_to_account));
			dialogTip.append(ownerInfo).append(getResources().getString(R.string.device_bind));
		}
		if(isSupportUnbound)
			dialogTip.append(getResources().getString(R.string.device_how_to_unbound));
		
		// 弹出绑定提示
		final ConfirmDialog dialog = new ConfirmDialog(getActivity());
		dialog.setCancelable(false);
		dialog.mTitle.setText(R.string.me_alarm_reminder);
		dialog.mText1.setText(dialogTip.toString());
		dialog.mText2.setVisibility(View.GONE);
		dialog.mDatePicker.setVisibility(View.GONE);
		dialog.mTimePicker.setVisibility(View.GONE);
		dialog.mButton2.setVisibility(View.GONE);
		dialog.mButton1.setText(R.string.me_i_know);
		dialog.mButton1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		if(isSupportUnbound){
			dialog.mButton1.setText(R.string.device_giveup_bind);
			dialog.mButton2.setText(R.string.device_input_new_password);
			dialog.mButton2.setVisibility(View.VISIBLE);
			dialog.mButton2.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Remembers the serial and its owner and clears the password so a new one can
					// be typed.
					unboundDeviceSn = deviceSn;
					unBoundOwner = owner;
					mEditPassword.setText("");
					mEditPassword.requestFocus();
				}
			});
		}
		
		dialog.show();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Any edit to serial, name or password clears an earlier result message, and only when one
		// is showing.
		if(mTextLog.getText().length() > 0)
			mTextLog.setText("");
	}
	
}
