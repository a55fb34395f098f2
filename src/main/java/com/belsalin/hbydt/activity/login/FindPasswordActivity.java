/*
 * Resets a forgotten password through three inputs: account name, verification code and new
 * password. Get code checks the name against phone, e-mail and username patterns, then starts a
 * one-second countdown that keeps the button disabled for 60 seconds. On a worker thread it looks
 * up the account, picks the phone or e-mail to send to, and requests a code; each result comes
 * back to the UI thread as a toast. Reset first logs out any logged-in account, then on a worker
 * thread checks the code against the stored send-to address, sets the new password and logs in. It
 * opens the main screen on success and the login screen otherwise. Text watchers keep the field
 * values and button states in sync, and they share focus flags with the focus listener to decide
 * when clear buttons show.
 */
package com.belsalin.hbydt.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.activity.me.ActivityFAQHtml2;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.account.AccountInfo;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.widget.PromptDialog;
import com.belsalin.ydtsdk.YdtCheckCodeInfo;
import com.belsalin.ydtsdk.YdtNetSDK;
import com.belsalin.ydtsdk.YdtUserInfo;

import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FindPasswordActivity extends BaseActivity implements  View.OnClickListener,View.OnFocusChangeListener{
    /**
     * Toggled by the eye icon; true shows the password as plain text.
     */
    private boolean mShowPasswrod =false;
    /**
     * The name, code and password fields mirror the three inputs and are updated in
     * afterTextChanged. They start as empty strings so the enable checks work before anything is
     * typed.
     */
    private String mLoginName ="";
    private String mAuthCode = "";
    private String mPassword = "";
    /**
     * Written on the worker thread in onGetAuthCode and later read by the toast and by
     * onResetPassword. It stays empty until an account lookup succeeds.
     */
    private String mSendtoAddr="";
    private TextView mGetAuthcode;

    /**
     * Non-null only while a countdown is running; it is cancelled and cleared when the count
     * reaches zero or the activity is destroyed.
     */
    private ScheduledFuture<?> mUpdateBtnTimer;
    private PromptDialog mTipDlg;

    /**
     * Seconds left before a new code may be requested. It equals REGET_AUTHCODE_INTERVAL only when
     * no countdown is running, which is what onEnableGetAuthcode tests. It is decremented on the
     * timer thread and read on the UI thread.
     */
    private int mnRegetInterval = REGET_AUTHCODE_INTERVAL;
    static final int REGET_AUTHCODE_INTERVAL = 60;
    static final int TIMER_UPDATE_INTERVAL = 1;
    EditText mAddressEdit;
    EditText mVersionEdit;
    EditText mPwdEdit;
    View mDeleteAddressBtn;
    View mDeletePwdBtn;
    View mDeleteVersionBtn;
    /**
     * The focus flags are set by onFocusChange and read by the text watcher. The name flag starts
     * true, so typing into the name field shows its clear button before any focus event.
     */
    boolean mHasFocusName = true;
    boolean mHasFocusVersion = false;
    boolean mHasFocusPassword = false;
    InputMethodManager mManager;
    //消息代码
    static final int MSG_FINISH_GET_AUTHCODE = 0x200;
    static final int MSG_UPDATE_BUTTON_GET_AUTHCODE = 0x201;
    static final int MSG_FINISH_RESET_PASSWORD = 0x202;
    static final String TAG = FindPasswordActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);
        // Used by onTouchEvent to hide the soft keyboard.
        mManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        init();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        if (mTipDlg != null) {
            mTipDlg.dismiss();
            mTipDlg = null;
        }
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // cancel(false) stops further ticks but does not interrupt a tick that is already running.
        if (mUpdateBtnTimer != null) {
            mUpdateBtnTimer.cancel(false);
            mUpdateBtnTimer = null;
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
    }

    void init() {
        View back = findViewById(R.id.menu_back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mAddressEdit =(EditText)findViewById(R.id.account_name);
        // Watcher types 1, 2 and 3 stand for the name, code and password fields in both callbacks
        // of FindPasswordTextWatcher.
        mAddressEdit.addTextChangedListener(new FindPasswordTextWatcher(1));
        ((EditText)findViewById(R.id.account_name)).setOnFocusChangeListener(this);

        mVersionEdit = (EditText) findViewById(R.id.text_authcode);
        mVersionEdit.addTextChangedListener(new FindPasswordTextWatcher(2));
        mVersionEdit.setOnFocusChangeListener(this);

        mPwdEdit = (EditText) findViewById(R.id.account_password);
        mPwdEdit.addTextChangedListener(new FindPasswordTextWatcher(3));
        ((EditText)findViewById(R.id.account_password)).setOnFocusChangeListener(this);

        mDeleteAddressBtn = findViewById(R.id.delete_btn);
        mDeletePwdBtn = findViewById(R.id.delete_pwd_btn);
        mDeleteVersionBtn = findViewById(R.id.delete_version_btn);

        mGetAuthcode = (TextView)findViewById(R.id.get_authcode);
        mGetAuthcode.setOnClickListener( this);
        ((ImageView)findViewById(R.id.password_switch)).setOnClickListener(this);
        ((TextView)findViewById(R.id.reset_password)).setOnClickListener(this);

        mDeleteAddressBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAddressEdit.setText("");
            }
        });

        mDeletePwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPwdEdit.setText("");
            }
        });

        mDeleteVersionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVersionEdit.setText("");
            }
        });

        findViewById(R.id.login_help).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Opens the login FAQ page, selected by the "index" extra and titled with the
                // login help string.
                Intent intent = new Intent(FindPasswordActivity.this, ActivityFAQHtml2.class);

                intent.putExtra("index", "guide_me_login");										//登录常见问题
                intent.putExtra("title", FindPasswordActivity.this.getString(R.string.login_help));


                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }});
    }

    /**
     * The name passes if it is "1" followed by exactly ten digits, an e-mail-like address, or a
     * letter followed by 5 to 51 letters, digits, underscores or hyphens. For example, "abc123"
     * passes, while "abc12" is one character short. Any other name shows a toast and starts
     * nothing.
     */
    private void onGetAuthCode() {
        // 校验账号名与手机号
        if (mLoginName.matches("^1\\d{10}$")
                || mLoginName.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")
                || mLoginName.matches("^[a-zA-Z][a-zA-Z0-9_-]{5,51}$")) {
            // With an initial delay of 0, the first tick runs at once: 60 becomes 59, the label
            // shows 59 plus the suffix string, and the button is disabled because 59 no longer
            // equals 60. Ticks run on the timer pool, so the UI update is posted through
            // runOnUiThread.
            mUpdateBtnTimer = Account.getTimerPool().scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    mnRegetInterval --;
                    mAccount.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateGetAuthcodeUI();
                        }
                    });
                }
            }, 0, TIMER_UPDATE_INTERVAL, TimeUnit.SECONDS);

            // The account lookup and code request are network calls, so they run on the thread
            // pool instead of the UI thread.
            Account.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    YdtNetSDK ydtSdk = mAccount.getYdtNetInstance();
                    final YdtUserInfo userInfo = ydtSdk.getAccountInfo(mLoginName);
                    // On a lookup error the error message is toasted with address type 0, and the
                    // countdown keeps running.
                    if (0 != userInfo.nErrorCode)
                    {
                        mAccount.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleGetAuthcoeResult(userInfo.nErrorCode, 0);
                            }
                        });
                        return;
                    }

                    // The default target is the typed name. If the typed name matches the
                    // account's user name (ignoring case), the code goes to the bound phone
                    // number, otherwise to the e-mail, otherwise to the name itself. For example,
                    // typing "alice01" for user "Alice01" with a phone on file sends to that
                    // phone.
                    mSendtoAddr = mLoginName;
                    if (mLoginName.equalsIgnoreCase(userInfo.userName)) {
                        if (!userInfo.phoneNumber.isEmpty()) {
                            mSendtoAddr = userInfo.phoneNumber;
                        } else if (!userInfo.email.isEmpty()){
                            mSendtoAddr = userInfo.email;
                        }
                    }
                    // Only a default locale that is exactly "zh_CN" asks for Chinese text; for
                    // example, zh_TW falls back to en_US.
                    String lang="en_US";
                    if(Locale.getDefault().toString().equals("zh_CN")) {
                        lang="zh_CN";
                    }
                    final YdtCheckCodeInfo info= ydtSdk.getMessageCheckCode(mSendtoAddr, lang);
                    mAccount.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleGetAuthcoeResult(info.nErrorCode, info.nRecvAddrType);
                        }
                    });
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.login_input_correct_account_name), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the UI thread once per tick. At zero it stops the timer, restores 60 and the
     * original label, so the following onEnableGetAuthcode call enables the button again if a name
     * is present.
     */
    private void updateGetAuthcodeUI() {
        if (mnRegetInterval <= 0 )
        {
            if (mUpdateBtnTimer != null) {
                mUpdateBtnTimer.cancel(false);
                mUpdateBtnTimer = null;
            }
            mnRegetInterval = REGET_AUTHCODE_INTERVAL;
            mGetAuthcode.setText(R.string.login_get_authcode);
        } else {
            mGetAuthcode.setText(mnRegetInterval+getResources().getString(R.string.login_register_repeat));
        }

        onEnableGetAuthcode();
    }

    /**
     * On success, address type 1 reports a phone and type 2 an e-mail, each followed by the
     * address used; other types leave the text empty. A non-zero error shows its mapped message
     * instead.
     */
    private void handleGetAuthcoeResult(int nErrorCode, int nRecvAddrType) {
        StringBuilder tipText = new StringBuilder();
        if (0 == nErrorCode)
        {
            // 1: mobile, 2: e-mail
            if (1 == nRecvAddrType) {
                tipText.append(FindPasswordActivity.this.getResources().getString(R.string.login_authcode_sendto_mobile));
                tipText.append(mSendtoAddr);
            } else if (2 == nRecvAddrType) {
                tipText.append(FindPasswordActivity.this.getResources().getString(R.string.login_authcode_sendto_email));
                tipText.append(mSendtoAddr);
            }
        }
        else
        {
            tipText.append(ManagerError.getErrorMessage(this,nErrorCode));
        }

        Toast.makeText(this, tipText, Toast.LENGTH_LONG).show();
    }

    private void onResetPassword() {
        // Only a minimum length of 6 is checked here; a 5-character password is rejected before
        // any network call.
        if (mPassword.length() < 6) {
            Toast.makeText(this, getString(R.string.login_register_password_too_short), Toast.LENGTH_SHORT).show();
        } else {
            // The dialog is dismissed by handleResetResult or by handleLoginResult, whichever path
            // the request ends on.
            mTipDlg = PromptDialog.show(this,R.string.login_register_commiting, false);
            Account.getThreadPool().submit(new Runnable() {
                public void run() {
                    YdtNetSDK ydtSdk = mAccount.getYdtNetInstance();
                    // The code is checked against the address it was sent to, not against the
                    // typed name. If no lookup succeeded in this activity, an empty string is
                    // passed.
                    final YdtUserInfo userInfo = ydtSdk.findPassowrdCheckAndLogin(mSendtoAddr, mAuthCode, "");
                    if (userInfo.nErrorCode == 0) {
                        // Reached only after the code check returned no error.
                        final int error = ydtSdk.setPassword(mPassword);
                        if (error == 0) {
                            // Logs in with the typed name and the new password. The callback calls
                            // handleLoginResult directly, without runOnUiThread.
                            mAccount.loginAccount(mLoginName, mPassword, AccountInfo.ACCOUNT_TYPE_HB_YDT, "",
                                    new FinishCallback() {
                                        @Override
                                        public void onFinish(int error, Object tag) {
                                            handleLoginResult(error);
                                        }
                                    }, null);
                        } else {
                            mAccount.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handleResetResult(error);
                                }
                            });
                        }
                    } else {
                        mAccount.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleResetResult(userInfo.nErrorCode);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Called only on failure paths: it dismisses the progress dialog and toasts the mapped
     * message.
     */
    private void handleResetResult(int errorCode) {
        if (mTipDlg != null) {
            mTipDlg.dismiss();
            mTipDlg = null;
        }
        String tipText = ManagerError.getErrorMessage(this,errorCode);
        Toast.makeText(this, tipText, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both outcomes finish this activity. Success opens the main screen; failure opens the login
     * screen with a bottom slide-in animation.
     */
    private void handleLoginResult(int error) {
        if (mTipDlg != null) {
            mTipDlg.dismiss();
            mTipDlg = null;
        }
        if (0 == error) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            Intent intent = new Intent(this, LoginYdtActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
        }
        finish();
    }

    private void onEnableReset() {
        // Reset is enabled only when all three fields are non-empty. The state is compared first
        // so setEnabled is called only when it actually changes.
        boolean bEnable = !mLoginName.isEmpty() && !mAuthCode.isEmpty() && !mPassword.isEmpty();
        TextView resetView = (TextView)findViewById(R.id.reset_password);
        if (resetView.isEnabled() != bEnable) {
            resetView.setEnabled(bEnable);
        }
    }

    private void onEnableGetAuthcode() {
        // Enabled only with a non-empty name and no countdown running, that is, while the interval
        // is still at its full value of 60.
        boolean bEnable = !mLoginName.isEmpty() && REGET_AUTHCODE_INTERVAL == mnRegetInterval;
        if (mGetAuthcode.isEnabled() != bEnable) {
            mGetAuthcode.setEnabled(bEnable);
        }
    }

    /**
     * For each of the three fields, the icon and underline stay highlighted while the field is
     * focused or holds text. The focus flag is recorded for the watcher, and the clear button
     * shows only when the field is focused and non-empty.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        boolean bLight;
        switch (v.getId()) {
            case R.id.account_name:
                bLight = hasFocus || !mLoginName.isEmpty();
                ((ImageView)findViewById(R.id.account_image)).setSelected(bLight);
                ((ImageView)findViewById(R.id.underline_account)).setSelected(bLight);
                mHasFocusName = hasFocus;
                if (hasFocus){
                    if (mAddressEdit.getText().toString().isEmpty()){
                        mDeleteAddressBtn.setVisibility(View.GONE);
                    }else{
                        mDeleteAddressBtn.setVisibility(View.VISIBLE);
                    }
                }else {
                    mDeleteAddressBtn.setVisibility(View.GONE);
                }
                break;
            case R.id.text_authcode:
                bLight = hasFocus || !mAuthCode.isEmpty();
                ((ImageView)findViewById(R.id.image_authcode)).setSelected(bLight);
                ((ImageView)findViewById(R.id.underline_authcode)).setSelected(bLight);
                mHasFocusVersion = hasFocus;
                if (hasFocus){
                    if (mVersionEdit.getText().toString().isEmpty()){
                        mDeleteVersionBtn.setVisibility(View.GONE);
                    }else{
                        mDeleteVersionBtn.setVisibility(View.VISIBLE);
                    }
                }else {
                    mDeleteVersionBtn.setVisibility(View.GONE);
                }
                break;
            case R.id.account_password:
                bLight = hasFocus || !mPassword.isEmpty();
                ((ImageView)findViewById(R.id.password_image)).setSelected(bLight);
                ((ImageView)findViewById(R.id.underline_password)).setSelected(bLight);
                mHasFocusPassword = hasFocus;
                if (hasFocus){
                    if (mPwdEdit.getText().toString().isEmpty()){
                        mDeletePwdBtn.setVisibility(View.GONE);
                    }else{
                        mDeletePwdBtn.setVisibility(View.VISIBLE);
                    }
                }else {
                    mDeletePwdBtn.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_authcode:
                onGetAuthCode();
                break;
            case R.id.password_switch:
                // Switching the input type between visible and hidden password keeps the text, but
                // the selection is then set to the end using the mirrored password length.
                mShowPasswrod = !mShowPasswrod;
                EditText mEdittext = (EditText)findViewById(R.id.account_password);
                if(mShowPasswrod)
                {
                    mEdittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                    ((ImageView)findViewById(R.id.password_switch)).setImageResource(R.drawable.buttn_password_cansee);
                }
                else
                {
                    mEdittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                    ((ImageView)findViewById(R.id.password_switch)).setImageResource(R.drawable.buttn_password_notcansee);

                }
                mEdittext.setSelection(mPassword.length());
                mEdittext.requestFocus();
                break;
            case R.id.reset_password:
                // If an account is logged in, the main thread does not wait: the reset starts from
                // the logout callback, on the UI thread, once the account has been logged out.
                if (mAccount.getCurrentAccount().isLogined()) {
                    mAccount.logoutAccount(new FinishCallback() {
                        @Override
                        public void onFinish(int error, Object tag) {
                            onResetPassword();
                        }
                    }, null);
                    break;
                }
                // With no logged-in account, the reset starts at once on the UI thread.
                onResetPassword();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent receives touches that no view consumed, so tapping an empty area
        // hides the keyboard for the focused field.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                mManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }
    /**
     * One instance is attached to each input, and its type number chooses which field, clear
     * button and mirrored value it manages.
     */
    private class FindPasswordTextWatcher implements TextWatcher {
        private int watcherType;

        public FindPasswordTextWatcher(int type) {
            this.watcherType = type;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Shows the field's clear button only while the field is non-empty and its focus flag
            // is set; otherwise the button is hidden.
            switch (watcherType) {
                case 1:
                    if (mAddressEdit.getText().toString().isEmpty()){
                        mDeleteAddressBtn.setVisibility(View.GONE);
                    }else {
                        if(mHasFocusName){
                            mDeleteAddressBtn.setVisibility(View.VISIBLE);
                        }else {
                            mDeleteAddressBtn.setVisibility(View.GONE);
                        }
                    }
                    break;
                case 2:
                    if (mVersionEdit.getText().toString().isEmpty()){
                        mDeleteVersionBtn.setVisibility(View.GONE);
                    }else{
                        if(mHasFocusVersion){
                            mDeleteVersionBtn.setVisibility(View.VISIBLE);
                        }else {
                            mDeleteVersionBtn.setVisibility(View.GONE);
                        }

                    }
                    break;
                case 3:
                    if (mPwdEdit.getText().toString().isEmpty()){
                        mDeletePwdBtn.setVisibility(View.GONE);
                    }else{
                        if(mHasFocusPassword){
                            mDeletePwdBtn.setVisibility(View.VISIBLE);
                        }else {
                            mDeletePwdBtn.setVisibility(View.GONE);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (watcherType) {
                case 1:
                    // Only the name is trimmed, so "  abc123 " is stored as "abc123"; the code and
                    // password are kept exactly as typed. A name change also refreshes the
                    // get-code button.
                    mLoginName = s.toString().trim();
                    onEnableGetAuthcode();
                    break;
                case 2:
                    mAuthCode = s.toString();
                    break;
                case 3:
                    mPassword = s.toString();
                    break;
                default:
                    break;
            }
            // Every field change re-evaluates whether Reset can be pressed.
            onEnableReset();
        }
    }
}
