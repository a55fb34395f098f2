/*
 * Lets the user add a device by typing its serial number, a user name and a password, then submits
 * them through mAccount.addDeviceBySn. The add button is enabled only while all three fields are
 * non-empty, and each field shows its clear button only while it has focus and holds text. When
 * the device already has an owner, reported by error -2013 or by the remembered state shortcut, a
 * dialog names the masked owner and may offer to enter a new password. unboundDeviceSn and
 * unBoundOwner carry that owner state between setDeviceInfo, onAddDevice and the dialog, and init
 * must run before setDeviceInfo or any click.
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseFragment;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.widget.ConfirmDialog;
import com.belsalin.hbydt.widget.PromptDialog;

public class DeviceSnFragment extends BaseFragment implements View.OnClickListener {
    final static String TAG = DeviceSnFragment.class.getSimpleName();

    private EditText mEditName;
    private EditText mEditSn;
    private EditText mEditPassword;
    private ImageView mPasswordSwitch;
    View mAddDevice;
    private TextView mTextLog;
    View mDeletePwdBtn;
    View mDeleteSnBtn;
    View mDeleteUserNameBtn;
    InputMethodManager mManager;
    /**
     * Tracks whether the password is currently shown in plain text; each tap on mPasswordSwitch
     * flips it.
     */
    private boolean mShowPassword;
    private PromptDialog mPromptDlg;

    /**
     * Serial number remembered from setDeviceInfo or the dialog's new-password button; onAddDevice
     * compares it case-insensitively with the typed serial number.
     */
    private String unboundDeviceSn = "";

    /**
     * Owner that goes with unboundDeviceSn and is passed to handleDeviceHasOwner when the shortcut
     * in onAddDevice matches.
     */
    private String unBoundOwner = "";

    /**
     * Mirrors the password field's focus, so the text watcher shows the clear button only while
     * the field is focused.
     */
    boolean mPwdEditState = false;

    /**
     * Mirrors the user name field's focus for the same clear-button rule.
     */
    boolean mUserNameEditState = false;

    /**
     * Mirrors the serial number field's focus for the same clear-button rule.
     */
    boolean mSnEditState = false;

    public DeviceSnFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // Calls init right after inflation, so every view field is set before any listener or
        // public method uses it.
        View view = inflater.inflate(R.layout.fragment_device_sn, null);

        init(view);

        // Kept in a field because the touch listener below uses it on every touch-down.
        mManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        //force keyboard to disappear when touch the screen except keyboard.
        AddDeviceActivity.MyTouchListener myTouchListener = new AddDeviceActivity.MyTouchListener() {
            @Override
            public void onTouchEvent(MotionEvent event) {

                // Acts only on touch-down, and only when a focused view with a window token
                // exists, since hideSoftInputFromWindow needs that token.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
                        mManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        };

        ((AddDeviceActivity) getActivity()).registerMyTouchListener(myTouchListener);

        return view;
    }

    @Override
    public void onDestroy() {
        // Dismisses a still-open progress dialog so it does not outlive the fragment; the add
        // callback checks for null for the same reason.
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

    void init(View view) {
        mAddDevice = view.findViewById(R.id.text_add_device);
        mAddDevice.setOnClickListener(this);

        mEditSn = (EditText) view.findViewById(R.id.edit_sn);
        // The focus and text listeners below refer to mDeleteSnBtn and mTextLog, which are looked
        // up later in init; they run only on events after init returns, so the fields are set by
        // then.
        mEditSn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mSnEditState = hasFocus;
                // On gaining focus the clear button shows only if the field already has text; on
                // losing focus it is always hidden.
                if (hasFocus) {
                    if(mEditSn.getText().toString().isEmpty()) {
                        mDeleteSnBtn.setVisibility(View.GONE);
                    } else {
                        mDeleteSnBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    mDeleteSnBtn.setVisibility(View.GONE);
                }
            }
        });
        mEditSn.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text hides the clear button whatever the focus, and non-empty text shows
                // it only while mSnEditState says the field is focused.
                if("".equals(mEditSn.getText().toString())) {
                    mDeleteSnBtn.setVisibility(View.GONE);
                } else if(mSnEditState) {
                    mDeleteSnBtn.setVisibility(View.VISIBLE);
                } else {
                    mDeleteSnBtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit wipes the last add result from mTextLog, then re-checks whether the add
                // button may be enabled.
                if(mTextLog.getText().length() > 0 ) {
                    mTextLog.setText("");
                }
                changeAddDeviceState();
            }
        });
        mEditName = (EditText) view.findViewById(R.id.edit_sn_name);
        mEditName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mUserNameEditState = hasFocus;
                if (hasFocus) {
                    if(mEditName.getText().toString().isEmpty()) {
                        mDeleteUserNameBtn.setVisibility(View.GONE);
                    } else {
                        mDeleteUserNameBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    mDeleteUserNameBtn.setVisibility(View.GONE);
                }
            }
        });
        mEditName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as the serial number watcher, using mUserNameEditState.
                if("".equals(mEditName.getText().toString())) {
                    mDeleteUserNameBtn.setVisibility(View.GONE);
                } else if(mUserNameEditState) {
                    mDeleteUserNameBtn.setVisibility(View.VISIBLE);
                } else {
                    mDeleteUserNameBtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(mTextLog.getText().length() > 0 ) {
                    mTextLog.setText("");
                }
                changeAddDeviceState();
            }
        });
        mEditPassword = (EditText) view.findViewById(R.id.edit_sn_password);
        mEditPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mPwdEditState = hasFocus;
                if (hasFocus) {
                    if(mEditPassword.getText().toString().isEmpty()) {
                        mDeletePwdBtn.setVisibility(View.GONE);
                    } else {
                        mDeletePwdBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    mDeletePwdBtn.setVisibility(View.GONE);
                }
            }
        });
        mEditPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Same rule as the serial number watcher, using mPwdEditState.
                if("".equals(mEditPassword.getText().toString())) {
                    mDeletePwdBtn.setVisibility(View.GONE);
                } else if(mPwdEditState) {
                    mDeletePwdBtn.setVisibility(View.VISIBLE);
                } else {
                    mDeletePwdBtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(mTextLog.getText().length() > 0 ) {
                    mTextLog.setText("");
                }
                changeAddDeviceState();
            }
        });
        mTextLog = (TextView) view.findViewById(R.id.edit_sn_log);
        mPasswordSwitch = (ImageView) view.findViewById(R.id.password_switch);
        mPasswordSwitch.setOnClickListener(this);

        mDeleteSnBtn = view.findViewById(R.id.delete_sn_btn);
        mDeleteSnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires the watcher, which hides this button and disables the
                // add button.
                mEditSn.setText("");
            }
        });

        mDeleteUserNameBtn = view.findViewById(R.id.delete_username_btn);
        mDeleteUserNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditName.setText("");
            }
        });

        mDeletePwdBtn = view.findViewById(R.id.delete_pwd_btn);
        mDeletePwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditPassword.setText("");
            }
        });
    }

    /**
     * Enables the add button only when serial number, user name and password are all non-empty;
     * every text watcher calls this after each edit.
     */
    private void changeAddDeviceState() {

        if (!mEditSn.getText().toString().isEmpty() &&
                !mEditName.getText().toString().isEmpty() &&
                !mEditPassword.getText().toString().isEmpty()) {
            mAddDevice.setEnabled(true);
        } else {
            mAddDevice.setEnabled(false);
        }
    }

    /**
     * With an empty or null owner it only fills the serial number and clears the password. With an
     * owner it also remembers both values for the shortcut in onAddDevice, focuses the empty
     * password field and forces the soft keyboard up.
     */
    public void setDeviceInfo(String deviceSn, String owner) {
        // setText fires the serial number watcher, which clears mTextLog and re-checks the add
        // button.
        mEditSn.setText(deviceSn);
        if (owner == null || owner.length() == 0) {
            mEditPassword.setText("");
        } else {
            unboundDeviceSn = deviceSn;
            unBoundOwner = owner;
            mEditPassword.setText("");
            mEditPassword.setFocusable(true);
            mEditPassword.requestFocus();
            InputMethodManager imm = (InputMethodManager) mEditPassword.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEditPassword,InputMethodManager.SHOW_FORCED);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_add_device:
                onAddDevice();
                break;
            case R.id.password_switch:
                // Toggles between visible-password and hidden-password input types and swaps the
                // eye icon to match.
                mShowPassword = !mShowPassword;
                if (mShowPassword) {
                    mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mPasswordSwitch.setImageResource(R.drawable.buttn_password_cansee);
                } else {
                    mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPasswordSwitch.setImageResource(R.drawable.buttn_password_notcansee);
                }

                // Moves the cursor back to the end of the text after the input type change, then
                // keeps focus on the field.
                mEditPassword.setSelection(mEditPassword.getText().length());
                mEditPassword.requestFocus();
                break;
            default:
                break;
        }
    }

    /**
     * Checks the fields in order (serial number, user name, password) and stops at the first empty
     * one with a short toast naming it.
     */
    private void onAddDevice() {

        String strSn = mEditSn.getText().toString();
        if (strSn.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.device_deice_sn_hint), Toast.LENGTH_SHORT).show();
            return;
        }

        final String strName = mEditName.getText().toString();
        if (strName.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.device_deice_username_hint), Toast.LENGTH_SHORT).show();
            return;
        }

        final String strPassword = mEditPassword.getText().toString();
        if (strPassword.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.device_deice_password_hint), Toast.LENGTH_SHORT).show();
            return;
        }

        //有owner，直接给出提示
        if (unboundDeviceSn.equalsIgnoreCase(strSn) && strPassword.equals("888888")) {
            handleDeviceHasOwner(strName, strSn, unBoundOwner);
            return;
        }

        // Non-cancelable progress dialog held in mPromptDlg so both the callback and onDestroy can
        // dismiss it.
        mPromptDlg = PromptDialog.show(getActivity(), getString(R.string.device_adding), false);
        final String deviceSn = strSn;
        mAccount.addDeviceBySn(strSn, strName, strPassword, new Account.AddDeviceCallback() {
            @Override
            public void onAddDevice(int errorCode, final String owner, Object userData) {
                // Dismisses the progress dialog first, so it closes even when the fragment has
                // since been detached.
                if (mPromptDlg != null) {
                    mPromptDlg.dismiss();
                    mPromptDlg = null;
                }
                // Without an attached activity there is no context for messages, so the result is
                // dropped.
                if (getActivity() == null) {
                    return;
                }
                String tipText = ManagerError.getErrorMessage(getActivity(), errorCode);
                // -2013: the device is already bound to an owner
                if (-2013 != errorCode) {
                    // Any result other than -2013 forgets the remembered serial number and owner,
                    // so the shortcut in onAddDevice cannot fire for later attempts.
                    unboundDeviceSn = "";
                    unBoundOwner = "";
                    Toast.makeText(getActivity(), tipText, Toast.LENGTH_LONG).show();
                } else {
                    handleDeviceHasOwner(strName, deviceSn, owner);
                }
                // The error text is written in both branches and stays until the next edit in any
                // field clears it.
                mTextLog.setText(tipText);

            }
        }, null);
    }

    /**
     * 处理设备有所属情况下的提示
     */
    private void handleDeviceHasOwner(String userName, final String deviceSn, final String owner) {
        // Offering to unbind needs a non-local current account and the user name "admin" in any
        // letter case.
        final boolean isSupportUnbound;
        if (!mAccount.getCurrentAccount().isLocalAccount() && userName.equalsIgnoreCase("admin")) {
            isSupportUnbound = true;
        } else {
            isSupportUnbound = false;
        }

        //替换手机号码
        String ownerInfo = "";
        // An 11-digit number starting with 1 keeps its first three and last four digits, e.g.
        // "10012345678" becomes "100****5678". owner must be non-null because matches is called on
        // it.
        String phoneNumRegex = "^1\\d{10}$";
        if (owner.matches(phoneNumRegex)) {
            ownerInfo = owner.substring(0, 3) + "****" + owner.substring(7);
        } else {

            String socialAcount = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
            if (owner.matches(socialAcount)) {
                int index = owner.indexOf("@");

                String replaceStr1 = owner.substring(index);

                if (index > 3)
                    index = 3;

                String replaceStr2 = owner.substring(0, index);
                ownerInfo = replaceStr2 + "****" + replaceStr1;
            }
        }

        StringBuilder text1 = new StringBuilder();
        // An owner matching neither pattern leaves ownerInfo empty, and then the generic
        // bound-to-others text is shown without naming the owner.
        if (ownerInfo.isEmpty()) {
            text1.append(getResources().getString(R.string.device_bound_to_others));
        } else {
            text1.append(getResources().getString(R.string.device_already_bind_to_account));
            text1.append(ownerInfo).append(getResources().getString(R.string.device_bind));
        }

        if (isSupportUnbound)
            text1.append(getResources().getString(R.string.device_how_to_unbound));

        // Reuses ConfirmDialog as a one-message notice by hiding its second text, both pickers
        // and, by default, the second button.
        final ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setCancelable(false);
        dialog.mTitle.setText(R.string.me_alarm_reminder);
        dialog.mText1.setText(text1.toString());
        dialog.mText2.setVisibility(View.GONE);
        dialog.mDatePicker.setVisibility(View.GONE);
        dialog.mTimePicker.setVisibility(View.GONE);
        dialog.mButton2.setVisibility(View.GONE);
        dialog.mButton1.setText(R.string.me_i_know);
        // This listener only dismisses; when unbinding is offered the button is relabeled below
        // but keeps this behavior.
        dialog.mButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        if (isSupportUnbound) {
            dialog.mButton1.setText(R.string.device_giveup_bind);
            dialog.mButton2.setText(R.string.device_input_new_password);
            dialog.mButton2.setVisibility(View.VISIBLE);
            // The second button dismisses the dialog, remembers this serial number and owner for
            // the shortcut in onAddDevice, then clears and focuses the password field so a new
            // password can be typed.
            dialog.mButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    unboundDeviceSn = deviceSn;
                    unBoundOwner = owner;
                    mEditPassword.setText("");
                    mEditPassword.requestFocus();
                }
            });
        }

        dialog.show();
    }

}
