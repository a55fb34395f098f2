/*
 * Binds a new phone number to the signed-in account. The user types a number, requests a
 * verification code, then submits the number together with the code. Text watchers copy both edit
 * boxes into mAccountName and mAuthCode and re-evaluate which buttons are enabled, while focus
 * changes drive the highlight icons and clear buttons. Requesting a code starts a one-second
 * countdown on the shared timer pool and, at the same time, a background SDK call whose result is
 * posted back to the UI thread as a toast. Submitting hands code and number to the inherited
 * mAccount; on success the cached phone number is updated and the screen closes.
 */
package com.belsalin.hbydt.activity.me;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.widget.PromptDialog;
import com.belsalin.ydtsdk.YdtCheckCodeInfo;
import com.belsalin.ydtsdk.YdtNetSDK;

import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ModifyPhoneActivity extends BaseActivity implements OnClickListener,
        OnFocusChangeListener {
    final static String TAG = ModifyPhoneActivity.class.getSimpleName();

    /**
     * Seconds the get-code button stays disabled after a request; it is also the value
     * mnRegetInterval returns to, and onEnableGetAuthcode reads equality with it as "no countdown
     * running".
     */
    final static int REGET_AUTHCODE_INTERVAL = 60; // 单位：秒
    /**
     * Period between countdown ticks; the scheduler reads it in TimeUnit.SECONDS.
     */
    final static int TIMER_UPDATE_INTERVAL = 1; // 单位：秒

    // 异步操作回调消息
    final static int MSG_FINISH_GET_AUTHCODE = 0x0200;
    final static int MSG_UPDATE_BUTTON_GET_AUTHCODE = 0x0201;
    final static int MSG_FINISH_RESET_PASSWORD = 0x0202;

    private boolean mShowPasswrod = false;

    // 用户名、验证码
    private String mAccountName = "";
    private String mAuthCode = "";
    /**
     * Set on the worker thread just before the SDK call, so the result toast names the number the
     * code was actually sent to, even if the phone box has changed since.
     */
    private String mSendtoAddr = "";// 验证码接收地址

    /**
     * Fetched in onCreate and used only by onTouchEvent to hide the soft keyboard.
     */
    InputMethodManager mManager;

    /**
     * Shown while a submit is pending; dismissed and nulled by handleResetResult or onDestroy.
     */
    private PromptDialog mTipDlg; // 提示信息对话框

    /**
     * Non-null exactly while a countdown runs. onGetAuthCode uses it to refuse a second request,
     * and each posted tick checks it so late ticks do nothing.
     */
    private ScheduledFuture<?> mUpdateBtnTimer; // 主动提交显示的定时器

    private TextView mGetAuthcode;

    EditText mPhoneEdit;
    EditText mVersionEdit;
    View mDeleteVisionBtn;
    View mDeleteBtn;

    // 编辑框是否有焦点
    Boolean mPhoneState = true;
    Boolean mVersionState = false;

    /**
     * Seconds left in the countdown; it holds REGET_AUTHCODE_INTERVAL whenever no countdown is
     * active.
     */
    private int mnRegetInterval = REGET_AUTHCODE_INTERVAL;

    /**
     * 创建Activity，装载Layout
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_modify_phone_maile);
        // Must be obtained before any touch arrives, because onTouchEvent dereferences it.
        mManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // 初始化参数
        init();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the activity, so the caller receives RESULT_OK
        // on every exit path. Both the title-bar back view and a successful submit come through
        // here.
        setResult(RESULT_OK);
        super.onBackPressed();
        // Applied after super.onBackPressed so the slide replaces the default close animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Activity销毁
     */
    @Override
    protected void onDestroy() {
        // The dialog is dismissed here so it does not outlive the activity's window.
        if (mTipDlg != null) {
            mTipDlg.dismiss();
            mTipDlg = null;
        }
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // The timer is cancelled without interrupting a running tick; nulling it also makes any
        // tick already posted to the UI thread return early.
        if (mUpdateBtnTimer != null) {
            mUpdateBtnTimer.cancel(false);
            mUpdateBtnTimer = null;
        }
    }

    /**
     * Activity暂停
     */
    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    /**
     * Activity重新恢复
     */
    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
    }

    /**
     * 初始化
     */
    void init() {
        // 设置返回键消息相应函数
        View menuBack = findViewById(R.id.menu_back);
        menuBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ModifyPhoneActivity.this.onBackPressed();
            }
        });

        mPhoneEdit = (EditText) findViewById(R.id.account_name);
        // 侦听手机号码的变化
        mPhoneEdit.addTextChangedListener(new FindPasswordTextWatcher(1));
        mPhoneEdit.setOnFocusChangeListener(this);

        mVersionEdit = (EditText) findViewById(R.id.text_authcode);
        // 侦听验证码的变化
        mVersionEdit.addTextChangedListener(new FindPasswordTextWatcher(2));
        mVersionEdit.setOnFocusChangeListener(this);

        mGetAuthcode = (TextView) findViewById(R.id.get_authcode);
        // 设置获取验证码按钮点击事件
        mGetAuthcode.setOnClickListener(this);

        // 设置删除验证码按钮的点击事件
        mDeleteVisionBtn = findViewById(R.id.delete_vision_btn);
        // setText("") fires the code box watcher, which empties mAuthCode, hides this button and
        // disables submit.
        mDeleteVisionBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mVersionEdit.setText("");
            }
        });

        // 设置删除按钮的点击事件
        mDeleteBtn = findViewById(R.id.delete_btn);
        // Clearing goes through the phone watcher, so mAccountName, both button states and this
        // button's visibility all update.
        mDeleteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPhoneEdit.setText("");
            }
        });

        // 设置重置密码按钮的点击响应函数
        TextView resetPassowrd = (TextView) findViewById(R.id.reset_password);
        resetPassowrd.setOnClickListener(this);
        // Both strings start empty, so the submit button starts disabled.
        onEnableReset();
    }

    /**
     * 取得验证码
     */
    private void onGetAuthCode() {
        // 输入正确的手机号码
        if (mAccountName.matches("^1\\d{10}$") == false) {
            // Reached when the number is not 11 digits beginning with 1, e.g. 13812345678 passes,
            // 1381234567 does not; no request or countdown starts.
            Toast.makeText(this, getString(R.string.login_input_correct_phone),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // 倒计时进行中，不重复请求
        if (mUpdateBtnTimer != null) {
            return;
        }

        // 提交取验证码后，开始倒计时
        mUpdateBtnTimer = Account.getTimerPool().scheduleAtFixedRate(new Runnable() {
            public void run() {
                // The initial delay is 0, so the first tick runs at once: 60 becomes 59 and the
                // button is disabled immediately. The tick at about 59 s brings it to 0, which
                // ends the countdown.
                // 在UI主线程中更新按钮状态. The counter is only touched on the UI thread, and a tick
                // posted after the timer was stopped is ignored.
                mAccount.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mUpdateBtnTimer == null)
                            return;
                        mnRegetInterval--; // 秒数递减
                        updateGetAuthcodeUI();
                    }
                });

            }
        }, 0, TIMER_UPDATE_INTERVAL, TimeUnit.SECONDS);

        // 启动独立线程，提交获取验证码命令到SDK
        Account.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                final YdtNetSDK ydtSdk = mAccount.getYdtNetInstance();
                mSendtoAddr = mAccountName;
                // Only a default locale of exactly "zh_CN" keeps Chinese; any other, such as zh_TW
                // or en_GB, falls back to en_US.
                String mlanguage = "zh_CN";
                if (!Locale.getDefault().toString().equals("zh_CN")) {
                    mlanguage = "en_US";
                }
                // This call blocks on the pool thread; the returned info carries an error code and
                // the kind of address the code went to.
                final YdtCheckCodeInfo info = ydtSdk.getMessageCheckCode(mSendtoAddr, mlanguage);
                mAccount.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The result is handled on the UI thread because it requests focus and
                        // shows a toast.
                        handleGetAuthcoeResult(info.nErrorCode, info.nRecvAddrType);
                    }
                });
            }
        });
    }

    /**
     * 更新获得验证码按钮、倒计时显示
     */
    private void updateGetAuthcodeUI() {
        // Reached on the tick that brings the counter to 0. Resetting it to 60 makes
        // onEnableGetAuthcode enable the button again if a number is present.
        if (mnRegetInterval <= 0) // 验证码倒计时完毕
        {
            if (mUpdateBtnTimer != null) {
                mUpdateBtnTimer.cancel(false);
                mUpdateBtnTimer = null;
            }

            mnRegetInterval = REGET_AUTHCODE_INTERVAL;
            mGetAuthcode.setText(R.string.login_get_authcode);
        } else // 继续倒计时
        {
            // Shows the remaining seconds followed by a localized suffix, e.g. 45 and then the
            // suffix text.
            mGetAuthcode.setText(mnRegetInterval
                    + getResources().getString(R.string.login_register_repeat));
        }

        // Called on every tick, so the button stays disabled while the counter differs from 60.
        onEnableGetAuthcode();
    }

    /**
     * 显示验证码提交结果
     */
    private void handleGetAuthcoeResult(int result, int type) {
        StringBuilder tipText = new StringBuilder();
        // A result of 0 means success. Type 1 picks the mobile text and type 2 the email text,
        // each followed by mSendtoAddr. Any non-zero code is turned into text by ManagerError.
        if (result == 0) {
            if (1 == type) {
                tipText.append(getResources()
                        .getString(R.string.login_authcode_sendto_mobile));
                tipText.append(mSendtoAddr);
            } else if (2 == type) {
                tipText.append(getResources().getString(
                        R.string.login_authcode_sendto_email));
                tipText.append(mSendtoAddr);
            }
        } else {
            tipText.append(ManagerError.getErrorMessage(this, result));
        }
        // Moves the cursor into the code box, where the user types the received code next.
        mVersionEdit.requestFocus();
        Toast.makeText(this, tipText, Toast.LENGTH_LONG).show();
    }

    /**
     * 重置密码
     */
    private void onReset() {
        // 显示提示信息对话框
        mTipDlg = PromptDialog.show(this, R.string.login_register_commiting, false);

        // The code is passed first and the number second; the callback forwards the error code to
        // handleResetResult.
        mAccount.setAccountPhoneOrEmail(mAuthCode, mAccountName, new FinishCallback() {

            @Override
            public void onFinish(final int error, Object tag) {
                handleResetResult(error);
            }
        }, null);

    }

    /**
     * 显示重置密码提交结果
     */
    private void handleResetResult(int result) {
        if (mTipDlg != null) {
            mTipDlg.dismiss();
            mTipDlg = null;
        }
        // A toast is shown on success as well; ManagerError supplies the text for code 0 too.
        String tipText = ManagerError.getErrorMessage(this, result);
        Toast.makeText(this, tipText, Toast.LENGTH_SHORT).show();
        if (result == 0) {
            // The cached number is taken from mAccountName as it stands when the result arrives,
            // and it is stored only if that value is 1 followed by ten digits.
            if (mAccountName.matches("^1\\d{10}$")) {
                mAccount.getCurrentAccount().phoneNumber = mAccountName;
            }
            // Goes through onBackPressed so the caller gets RESULT_OK and the slide-out animation.
            onBackPressed();
        }
    }

    /**
     * 设置重制密码按钮状态
     */
    private void onEnableReset() {
        boolean bEnable = false;
        // Only non-emptiness is checked here; the phone format is validated only when a code is
        // requested.
        if ((mAccountName.isEmpty() == false) && (mAuthCode.isEmpty() == false)) {
            bEnable = true;
        }

        TextView resetView = (TextView) findViewById(R.id.reset_password);
        resetView.setEnabled(bEnable);
    }

    /**
     * 设置获取验证码按钮状态
     */
    private void onEnableGetAuthcode() {
        // Example: a number of "138" with the counter at 60 enables the button; with the counter
        // at 42 it stays disabled whatever the number is.
        boolean enable = !mAccountName.isEmpty() && (REGET_AUTHCODE_INTERVAL == mnRegetInterval);
        if (mGetAuthcode.isEnabled() != enable) {
            mGetAuthcode.setEnabled(enable);
        }
    }

    /**
     * 侦听注册信息文字输入变化
     */
    private class FindPasswordTextWatcher implements TextWatcher {
        /**
         * Selects which edit box this watcher serves: 1 for the phone box, 2 for the code box.
         */
        private int watcherType;

        public FindPasswordTextWatcher(int type) {
            watcherType = type;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // A clear button is visible only when its box has text and the focus flag for that box
            // is set.
            switch (watcherType) {
                case 1:
                    if (mPhoneEdit.getText().toString().isEmpty()) {
                        mDeleteBtn.setVisibility(View.INVISIBLE);
                    } else if (mPhoneState) {
                        mDeleteBtn.setVisibility(View.VISIBLE);
                    } else {
                        mDeleteBtn.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 2:
                    if (mVersionEdit.getText().toString().isEmpty()) {
                        mDeleteVisionBtn.setVisibility(View.INVISIBLE);
                    } else if (mVersionState) {
                        mDeleteVisionBtn.setVisibility(View.VISIBLE);
                    } else {
                        mDeleteVisionBtn.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (watcherType) {
                case 1:// 用户名编辑框文字变化
                    String userName = s.toString();

                    // 获取用户输入的手机号码
                    mAccountName = userName;
                    // The button state depends on the number, so it is recomputed on every edit of
                    // the phone box.
                    onEnableGetAuthcode();
                    break;

                case 2:// 验证码编辑框文字变化
                    mAuthCode = s.toString();
                    break;
            }
            // Runs for both box types, so the submit button tracks both strings.
            onEnableReset();
        }
    }

    /**
     * 焦点变化处理
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // This looks up the same view as mDeleteBtn.
        LinearLayout deleteBtn = (LinearLayout) findViewById(R.id.delete_btn);
        EditText phoneText = (EditText) findViewById(R.id.account_name);
        switch (v.getId()) {
            // 用户名编辑框焦点变化，修改窗口显示
            case R.id.account_name:
                boolean bLight = true;
                // The icon and underline stay highlighted while the box is focused or holds text;
                // they turn gray only when it is both unfocused and empty.
                if ((hasFocus == false) && mAccountName.isEmpty()) {
                    bLight = false; // 编辑框无焦点且没有输入内容，应该变成灰色
                }
                ((ImageView) findViewById(R.id.account_image))
                        .setSelected(bLight);
                ((ImageView) findViewById(R.id.underline_account))
                        .setSelected(bLight);

                // The focus flag is stored so later text changes apply the same visibility rule.
                mPhoneState = hasFocus;
                if (hasFocus) {
                    if (phoneText.getText().toString().isEmpty()) {
                        deleteBtn.setVisibility(View.INVISIBLE);
                    } else {
                        deleteBtn.setVisibility(View.VISIBLE);

                    }
                } else {
                    deleteBtn.setVisibility(View.INVISIBLE);
                }
                break;

            // 验证码编辑框焦点变化，修改窗口显示
            case R.id.text_authcode:
                boolean authcodeLight = true;
                if ((hasFocus == false) && mAuthCode.isEmpty()) {
                    authcodeLight = false; // 编辑框无焦点且没有输入内容，应该变成灰色
                }

                ImageView password_image = (ImageView) findViewById(R.id.image_authcode);
                password_image.setSelected(authcodeLight);

                ImageView underline_password = (ImageView) findViewById(R.id.underline_authcode);
                underline_password.setSelected(authcodeLight);
                mVersionState = hasFocus;

                if (hasFocus) {
                    if (mVersionEdit.getText().toString().isEmpty()) {
                        mDeleteVisionBtn.setVisibility(View.INVISIBLE);
                    } else {
                        mDeleteVisionBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    mDeleteVisionBtn.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    /**
     * 按钮点击响应
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 取验证码点击
            case R.id.get_authcode:
                onGetAuthCode();
                break;

            // 重置密码点击
            case R.id.reset_password:
                onReset();
                break;
        }
    }

    /**
     * 使输入法不显示
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent receives only touches that no view consumed, so a tap on empty
        // space hides the keyboard of the focused field.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                mManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        return super.onTouchEvent(event);
    }

}
