/*
 * Collects a device address, port, user name and password, checks them, and asks the account
 * manager to add the device. The add button is enabled only while all four fields are non-empty.
 * Each field shows its clear button only while it has focus and holds text. The address is matched
 * against the regular expressions below: private LAN ranges go to addDeviceByLan, and other IPs or
 * domain names go to addDeviceByDomain. The result comes back through AddDeviceCallback, which
 * opens a dialog when the device is bound to another owner and remembers that device so an
 * identical retry reopens the dialog without a new request.
 */
package com.belsalin.hbydt.activity.device;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseFragment;
import com.belsalin.hbydt.activity.device.AddDeviceActivity.MyTouchListener;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.widget.ConfirmDialog;
import com.belsalin.hbydt.widget.PromptDialog;

public class DeviceDomainFragment extends BaseFragment implements OnClickListener, TextWatcher {
	static final String TAG = DeviceDomainFragment.class.getSimpleName();
	private EditText mEditDomain;
	private EditText mEditName;
	private EditText mEditPassword;
	private EditText mEditPort;
	private TextView mTextLog;

	/**
	 * Each octet alternative covers 0 to 255 (200-249, 250-255, or one to three digits with an
	 * optional leading 0 or 1). These patterns are used with String.matches, so the whole input
	 * must match, not just a substring.
	 */
	static final String REGEX_IP_ADDRESS = "((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)";//判断ip地址
	/**
	 * Tested before the general IP pattern in onAddDevice, so a 10.x.x.x address takes the LAN
	 * path even though it also matches REGEX_IP_ADDRESS.
	 */
	static final String REGEX_LAN_IP_A = "(10\\.)((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){2}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)";//A类ip地址
	/**
	 * The second octet is limited to 16 through 31, so a 172.15 or 172.32 prefix falls through to
	 * the general IP pattern instead.
	 */
	static final String REGEX_LAN_IP_B = "(172\\.)((1[6-9]|2[0-9]|3[01])\\.)((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.)(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)";//B类ip地址
	static final String REGEX_LAN_IP_C = "(192\\.168\\.)((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.)(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)";//C类ip地址
	/**
	 * Requires at least two dot-separated labels, each starting with a letter or digit and at most
	 * 63 characters long, with an optional trailing dot; a single word with no dot is rejected.
	 */
	static final String REGEX_DOMAIN = "[a-zA-Z0-9][-a-zA-Z0-9]{0,62}(\\.[a-zA-Z0-9][-a-zA-Z0-9]{0,62})+\\.?";

	private ImageView mPasswordSwitch;
	/**
	 * Toggled by the eye icon; false means the password field masks its text.
	 */
	private boolean mShowPassword = false;

	/**
	 * Shown while an add request is pending and dismissed by the callback or by onDestroy,
	 * whichever comes first.
	 */
	private PromptDialog mPromptDlg;

	/**
	 * Set only when the user chooses to enter a new password in the owner dialog, and cleared to
	 * empty by any add result other than -2013.
	 */
	private String unboundDeviceIp = "";//绑定失败的设备的ip地址
	private String unboundOwner = "";//待解绑设备所属的手机号或邮箱
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		// Inflated without a parent, so layout parameters from the container are not applied to
		// the root view.
		View view = inflater.inflate(R.layout.fragment_device_domain, null);
		init(view);
		mManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);//获取输入法管理对象
		// Any finger press on the hosting activity closes the soft keyboard if some view holds
		// focus.
		MyTouchListener myTouchListener = new MyTouchListener() {

			@Override
			public void onTouchEvent(MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {//按下时
					if (getActivity().getCurrentFocus() != null) {//获取当前焦点
						if (getActivity().getCurrentFocus().getWindowToken() != null) {//获取当前页面的token
							mManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);//手动关闭输入法
						}
					}
				}
			}
		};
		((AddDeviceActivity) getActivity()).registerMyTouchListener(myTouchListener);//注册监听
		return view;
	}

	@Override
	public void onDestroy() {
		// Dismisses a dialog that may still be pending so it is not left attached after the
		// fragment is gone.
		if (mPromptDlg != null) {
			mPromptDlg.dismiss();
			mPromptDlg = null;
		}
		super.onDestroy();
		Log.i(TAG, "onDestroy");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
	}

	@Override
	public void onUserInvisibleHint() {
		super.onUserInvisibleHint();
		Log.i(TAG, "onUserInvisibleHint");
	}

	@Override
	public void onUserVisibleHint() {
		super.onUserVisibleHint();
		Log.i(TAG, "onUserVisibleHint");
	}

	/**
	 * Called from every field's afterTextChanged, so the button follows each edit; whitespace-only
	 * text counts as non-empty here.
	 */
	private void changeAddDeviceState() {
		if(mEditDomain.getText().toString().isEmpty()
				|| mEditName.getText().toString().isEmpty()
				|| mEditPassword.getText().toString().isEmpty()
				|| mEditPort.getText().toString().isEmpty()) {
			mAddDevice.setEnabled(false);
		} else {
			mAddDevice.setEnabled(true);
		}
	}

	View mAddDevice;
	View mDeleteIpBtn;
	View mDeletePortBtn;
	View mDeleteNameBtn;
	View mDeletePwdBtn;
	InputMethodManager mManager;
	/**
	 * The clear buttons are looked up at the end of this method, but the focus and text listeners
	 * that use them only fire after init has returned.
	 */
	void init(View view) {
		mAddDevice =  view.findViewById(R.id.text_add_device);
		mAddDevice.setOnClickListener(this);

		mEditDomain = (EditText) view.findViewById(R.id.edit_domain);
		mEditDomain.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Stores focus so that onTextChanged, which has no focus argument, can decide
				// whether the clear button is visible.
				mIpdEditState = hasFocus;
				if (hasFocus) {
					if (mEditDomain.getText().toString().isEmpty()) {
						mDeleteIpBtn.setVisibility(View.GONE);
					}
					else {
						mDeleteIpBtn.setVisibility(View.VISIBLE);
					}

				} else {
					mDeleteIpBtn.setVisibility(View.GONE);
				}
			}
		});
		mEditDomain.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Uses the field's current text rather than the argument s, with the same result.
				if ("".equals(mEditDomain.getText().toString())) {//当内容字符数为0的时候，x不可见
					mDeleteIpBtn.setVisibility(View.GONE);
				} else if (mIpdEditState) {//当处于编辑状态且内容字符数不为0时，x可见
					mDeleteIpBtn.setVisibility(View.VISIBLE);
				} else {//当内容字符数不为0且处于非编辑状态时，x不可见
					mDeleteIpBtn.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit wipes the previous result message so a stale error is not shown next to
				// new input.
				if (mTextLog.getText().length() > 0) {
					mTextLog.setText("");
				}

				changeAddDeviceState();
			}
		});

		// The port, name and password fields repeat the domain field's focus and clear-button
		// logic, each with its own state flag.
		mEditPort = (EditText) view.findViewById(R.id.edit_domain_port);
		mEditPort.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mPorEditState = hasFocus;
				if (hasFocus) {
					if (mEditPort.getText().toString().isEmpty()) {
						mDeletePortBtn.setVisibility(View.GONE);
					}
					else {
						mDeletePortBtn.setVisibility(View.VISIBLE);
					}

				} else {
					mDeletePortBtn.setVisibility(View.GONE);
				}
			}
		});
		mEditPort.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if ("".equals(mEditPort.getText().toString())) {//当内容字符数为0的时候，x不可见
					mDeletePortBtn.setVisibility(View.GONE);
				} else if (mPorEditState) {//当处于编辑状态且内容字符数不为0时，x可见
					mDeletePortBtn.setVisibility(View.VISIBLE);
				} else {//当内容字符数不为0且处于非编辑状态时，x不可见
					mDeletePortBtn.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mTextLog.getText().length() > 0) {
					mTextLog.setText("");
				}
				changeAddDeviceState();
			}
		});

		mEditName = (EditText) view.findViewById(R.id.edit_domain_name);
		mEditName.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mNameEditState = hasFocus;
				if (hasFocus) {
					if (mEditName.getText().toString().isEmpty()) {
						mDeleteNameBtn.setVisibility(View.GONE);
					}
					else {
						mDeleteNameBtn.setVisibility(View.VISIBLE);
					}

				} else {
					mDeleteNameBtn.setVisibility(View.GONE);
				}
			}
		});
		mEditName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if ("".equals(mEditName.getText().toString())) {//当内容字符数为0的时候，x不可见
					mDeleteNameBtn.setVisibility(View.GONE);
				} else if (mNameEditState) {//当处于编辑状态且内容字符数不为0时，x可见
					mDeleteNameBtn.setVisibility(View.VISIBLE);
				} else {//当内容字符数不为0且处于非编辑状态时，x不可见
					mDeleteNameBtn.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mTextLog.getText().length() > 0) {
					mTextLog.setText("");
				}
				changeAddDeviceState();
			}
		});

		mEditPassword = (EditText) view.findViewById(R.id.edit_domain_password);
		mEditPassword.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mPwdEditState = hasFocus;
				if (hasFocus) {
					if (mEditPassword.getText().toString().isEmpty()) {
						mDeletePwdBtn.setVisibility(View.GONE);
					}
					else {
						mDeletePwdBtn.setVisibility(View.VISIBLE);
					}

				} else {
					mDeletePwdBtn.setVisibility(View.GONE);
				}
			}
		});
		mEditPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if ("".equals(mEditPassword.getText().toString())) {//当内容字符数为0的时候，x不可见
					mDeletePwdBtn.setVisibility(View.GONE);
				} else if (mPwdEditState) {//当处于编辑状态且内容字符数不为0时，x可见
					mDeletePwdBtn.setVisibility(View.VISIBLE);
				} else {//当内容字符数不为0且处于非编辑状态时，x不可见
					mDeletePwdBtn.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mTextLog.getText().length() > 0) {
					mTextLog.setText("");
				}
				changeAddDeviceState();
			}
		});

		// Holds the message from the last add attempt and is cleared by any later edit.
		mTextLog = (TextView) view.findViewById(R.id.edit_domain_log);
		mPasswordSwitch = (ImageView) view.findViewById(R.id.image_domain_password_switch);
		mPasswordSwitch.setOnClickListener(this);

		mDeleteIpBtn = view.findViewById(R.id.delete_ip_btn);
		mDeleteIpBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting empty text runs the watcher, which hides this button and disables the
				// add button.
				mEditDomain.setText("");
			}
		});

		mDeletePortBtn = view.findViewById(R.id.delete_port_btn);
		mDeletePortBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mEditPort.setText("");
			}
		});

		mDeleteNameBtn = view.findViewById(R.id.delete_name_btn);
		mDeleteNameBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mEditName.setText("");
			}
		});
		mDeletePwdBtn = view.findViewById(R.id.delete_pwd_btn);
		mDeletePwdBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mEditPassword.setText("");
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.image_domain_password_switch:
			mShowPassword = !mShowPassword;
			if (mShowPassword) {
				// Switching the variation between visible and hidden password leaves the text
				// unchanged; only how it is shown changes.
				mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				mPasswordSwitch.setImageResource(R.drawable.buttn_password_cansee);
			} else {
				mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				mPasswordSwitch.setImageResource(R.drawable.buttn_password_notcansee);
			}
			// Puts the cursor back at the end of the text after the input type changes, then
			// returns focus to the field.
			mEditPassword.setSelection(mEditPassword.getText().length());
			mEditPassword.requestFocus();
			break;
		case R.id.text_add_device:
			onAddDevice();
			break;
			default:
				break;
		}
	}

	/**
	 * Checks run in this order: address, port, name, password. The first failure shows a toast and
	 * stops, so no request starts until every check passes.
	 */
	private void onAddDevice() {
		String strDomain = mEditDomain.getText().toString();
		if (strDomain.isEmpty()) {
			Toast.makeText(getActivity(), getString(R.string.device_deice_domain_hint), Toast.LENGTH_SHORT).show();
			return;
		}

		String strPort = mEditPort.getText().toString();
		if (strPort.isEmpty()) {
			Toast.makeText(getActivity(), getString(R.string.device_deice_port_hint), Toast.LENGTH_SHORT).show();
			return;
		}

		int nPort;
		try {
			// Non-numeric text or a value beyond int range throws here. Mapping that to 0 makes it
			// fail the range check below, so "abc" shows the range message.
			nPort = Integer.parseInt(strPort);
		} catch (NumberFormatException e) {
			nPort = 0;
		}
		// Accepts 1 through 65535 inclusive; for example, 70000 or 0 is rejected.
		if (65535 < nPort || 0 >= nPort) {
			Toast.makeText(getActivity(), getString(R.string.device_deice_port_range), Toast.LENGTH_SHORT).show();
			return;
		}

		String strName = mEditName.getText().toString();
		if (strName.isEmpty()) {
			Toast.makeText(getActivity(), getString(R.string.device_deice_username_hint), Toast.LENGTH_SHORT).show();
			return;
		}

		String strPassword = mEditPassword.getText().toString();
		if (strPassword.isEmpty()) {
			Toast.makeText(getActivity(), getString(R.string.device_deice_password_hint), Toast.LENGTH_SHORT).show();
			return;
		}

		// The address is compared ignoring case, and the password must equal the literal exactly.
		// This reopens the owner dialog locally with the owner saved earlier, without sending a
		// request.
		if(unboundDeviceIp.equalsIgnoreCase(strDomain)
				&& strPassword.equals("888888")){//如果此次添加的设备的地址等于待解绑设备的地址并且用户输入了密码"888888"，则再次提示设备已被绑定
			handleDeviceHasOwner(strName, strDomain, unboundOwner);
			return;
		}

		// The LAN patterns are tested first. An input that matches none of the five patterns, such
		// as a single word, gets the "correct address" toast.
		if(strDomain.matches(REGEX_LAN_IP_A)
				|| strDomain.matches(REGEX_LAN_IP_B)
				|| strDomain.matches(REGEX_LAN_IP_C)) {
			mPromptDlg = PromptDialog.show(getActivity(), getString(R.string.device_adding), false);
			mAccount.addDeviceByLan(strDomain, nPort, strName, strPassword, new AddDeviceCallback(strDomain, strName), null);
		} else if(strDomain.matches(REGEX_IP_ADDRESS)
				|| strDomain.matches(REGEX_DOMAIN)){
			mPromptDlg = PromptDialog.show(getActivity(), getString(R.string.device_adding), false);
			mAccount.addDeviceByDomain(strDomain, nPort, strName, strPassword, new AddDeviceCallback(strDomain, strName), null);
		} else {
			Toast.makeText(getActivity(),getString(R.string.device_input_correct_address), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 处理当设备有主的情况
	 * @param userName 此次绑定设备输入的用户名
	 * @param deviceIp 此次绑定设备输入的设备地址
	 * @param owner 绑定失败的设备的拥有者
	 */
	private void handleDeviceHasOwner(String userName, String deviceIp, String owner) {
		// Unbinding is offered only when the current account is not local and the device user name
		// is admin, ignoring case.
		boolean isSupportUnbound;
		if(!mAccount.getCurrentAccount().isLocalAccount()
				&& userName.equalsIgnoreCase("admin")){//当用户不是本地用户并且设备用户名是admin时，支持本地解绑
			isSupportUnbound = true;
		} else {
			isSupportUnbound = false;
		}

		String ownerInfo = "";
		// An eleven-digit value starting with 1 keeps its first three and last four digits;
		// substring(7) is safe because the length is fixed at 11.
		if (owner.matches("^1\\d{10}$")) {//如果是手机，则将手机号中间四位用****代替
			ownerInfo = owner.substring(0, 3) + "****" + owner.substring(7);
		} else if (owner.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {//如果是邮箱，则保留@前至多三个字符，其余用****代替
			int index = owner.indexOf("@");
			String suffix = owner.substring(index);
			index = index>3? 3: index;
			String prefix = owner.substring(0, index);
			ownerInfo = prefix + "****" + suffix;
		}

		StringBuilder dialogTip = new StringBuilder();
		// An owner that matches neither pattern, including an empty string, gets the generic
		// bound-to-others text with no owner shown.
		if(ownerInfo.isEmpty()) {
			dialogTip.append(getResources().getString(R.string.device_bound_to_others));
		} else{
			dialogTip.append(getResources().getString(R.string.device_already_bind_to_account));
			dialogTip.append(ownerInfo).append(getResources().getString(R.string.device_bind));
		}

		if(isSupportUnbound){
			dialogTip.append(getResources().getString(R.string.device_how_to_unbound));
		}

		// The dialog cannot be cancelled by touching outside it or pressing back, so the user must
		// press a button. Its date and time pickers and second text are hidden.
		final ConfirmDialog dialog = new ConfirmDialog(getActivity());
		dialog.setCancelable(false);
		dialog.mTitle.setText(R.string.me_alarm_reminder);
		dialog.mText1.setText(dialogTip.toString());
		dialog.mText2.setVisibility(View.GONE);
		dialog.mDatePicker.setVisibility(View.GONE);
		dialog.mTimePicker.setVisibility(View.GONE);
		dialog.mButton1.setText(R.string.me_i_know);
		dialog.mButton2.setVisibility(View.GONE);

		dialog.mButton1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}});
		// The second button saves this address and owner for the retry check in onAddDevice, then
		// clears the password so the user can type a new one.
		if(isSupportUnbound) {
			dialog.mButton1.setText(R.string.device_giveup_bind);
			dialog.mButton2.setText(R.string.device_input_new_password);
			dialog.mButton2.setVisibility(View.VISIBLE);
			dialog.mButton2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					unboundDeviceIp = deviceIp;
					unboundOwner = owner;
					mEditPassword.setText("");
					mEditPassword.requestFocus();
				}});
		}
		dialog.show();
	}

	/**
	 * Keeps the address and user name of this request so a -2013 result can open the owner dialog
	 * with them.
	 */
	private class AddDeviceCallback implements Account.AddDeviceCallback {

		private String deviceAddress;
		private String deviceUser;

		public AddDeviceCallback(String address, String user) {
			this.deviceAddress = address;
			this.deviceUser = user;
		}

		@Override
		public void onAddDevice(final int error, final String owner, Object tag) {
			// Posting through a view runs the handling on the main thread, where dialogs, toasts
			// and text views can be updated.
			mEditDomain.post(new Runnable() {
				@Override
				public void run() {
					if (mPromptDlg != null) {
						mPromptDlg.dismiss();
						mPromptDlg = null;
					}
					String tip = ManagerError.getErrorMessage(getActivity(), error);
					// -2013 is the only code that opens the owner dialog; every other result
					// clears the saved retry address and owner and shows the message as a toast.
					if(-2013 != error) {//设备未被其他账号绑定
						unboundDeviceIp = "";
						unboundOwner = "";
						Toast.makeText(getActivity(), tip, Toast.LENGTH_LONG).show();
					} else{//设备已被其他账号绑定
						handleDeviceHasOwner(deviceUser, deviceAddress, owner);
					}

					// The error text is written to the log view in both branches; it stays until
					// the next edit clears it.
					mTextLog.setText(tip);
				}
			});
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		if (mTextLog.getText().length() > 0) {
			mTextLog.setText("");
		}
	}

	/**
	 * Focus flags for the address, port, name and password fields, written by the focus listeners
	 * and read by the text watchers.
	 */
	boolean mIpdEditState = false;
	boolean mPorEditState = false;
	boolean mNameEditState = false;
	boolean mPwdEditState = false;
}
