/*
 * Lets the signed-in user change their password using two boxes, one for the old password and one
 * for the new. Each box has a clear button and a show/hide toggle. Text watchers set two flags
 * recording whether each box holds text, and changeBtnEnable enables the save button only when
 * both do. On save, a new password shorter than 6 characters is rejected locally. Otherwise a
 * prompt dialog stays up while mAccount checks the old password and sets the new one. Success
 * closes the screen; failure shows a toast, with a specific message when the old password does not
 * match.
 */
package com.belsalin.hbydt.activity.me;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.widget.PromptDialog;
import com.belsalin.ydtsdk.YdtSdkErrorCode;

public class ModifyPwActivity extends BaseActivity {

    /**
     * Toggle icon that switches the old password between masked and plain text.
     */
    private ImageView mPasswordSwitch;

    /**
     * Toggle icon that does the same for the new password.
     */
    private ImageView mNewPasswordSwitch;

    /**
     * Enabled only while both boxes hold text.
     */
    private TextView saveBtn;

    private EditText passwordText;

    private EditText newPassWord;

    // 原密码删除按钮
    View mDeleteOldBtn;

    // 新密码删除按钮
    View mDeleteNewBtn;
    InputMethodManager mManager;

    /**
     * Shown for the duration of the password request and dismissed in both branches of the
     * callback.
     */
    private PromptDialog mPromptDialog;

    // 标记原密码编辑框是否有内容
    private boolean mHasPasswordString = false;

    // 标记新密码编辑框是否有内容
    private boolean mHasNewPasswordString = false;

    /**
     * Whether the old password is currently shown as plain text; each tap on mPasswordSwitch flips
     * it.
     */
    private boolean mShowPasswrod = false;

    /**
     * Same flag for the new password box, flipped by mNewPasswordSwitch.
     */
    private boolean mShowNewPasswrod = false;

    boolean mOldPwdEditState = false;

    boolean mNewPwdEditState = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_modify_pw);
        // Obtained before any touch arrives, because onTouchEvent dereferences it.
        mManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    // 初始化界面控件
    private void initView() {
        // Assigned first because changeBtnEnable uses it, both at the end of initView and from the
        // text watchers.
        saveBtn = (TextView) findViewById(R.id.save_btn);

        // 设置删除按钮的点击事件
        mDeleteOldBtn = findViewById(R.id.delete_old_pwd_btn);
        mDeleteNewBtn = findViewById(R.id.delete_new_pwd_btn);
        mDeleteOldBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires the watcher, which resets mHasPasswordString and disables save.
                passwordText.setText("");
            }
        });
        mDeleteNewBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                newPassWord.setText("");
            }
        });

        // 设置标题栏返回键
        View menuBack = findViewById(R.id.menu_back);
        menuBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ModifyPwActivity.this.onBackPressed();
            }
        });

        // 密码编辑框内容变化的处理函数
        passwordText = (EditText) findViewById(R.id.password);
        passwordText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While focused, the clear button shows only if the box has text; losing focus
                // always hides it.
                mOldPwdEditState = hasFocus;
                if (hasFocus) {
                    if (passwordText.getText().toString().isEmpty()) {
                        // GONE also removes the button from layout, unlike the INVISIBLE used on
                        // the phone screen.
                        mDeleteOldBtn.setVisibility(View.GONE);
                    } else {
                        mDeleteOldBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    mDeleteOldBtn.setVisibility(View.GONE);
                }
            }
        });

        passwordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // s holds the full new text, so its length gives the box's current emptiness.
                mHasPasswordString = s.length() > 0 ? true : false;
                changeBtnEnable();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // After every edit the clear button follows only the box content; the focus flag
                // is not consulted.
                if (passwordText.getText().toString().isEmpty()) {
                    mDeleteOldBtn.setVisibility(View.GONE);
                } else {
                    mDeleteOldBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        // 新密码编辑框内容变化的处理函数
        newPassWord = (EditText) findViewById(R.id.password_new);
        newPassWord.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mNewPwdEditState = hasFocus;
                if (hasFocus) {
                    if (newPassWord.getText().toString().isEmpty()) {
                        mDeleteNewBtn.setVisibility(View.GONE);
                    } else {
                        mDeleteNewBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    mDeleteNewBtn.setVisibility(View.GONE);
                }
            }
        });
        newPassWord.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Mirrors the old-password watcher: the flag records whether the new box holds
                // text, then save is re-evaluated.
                mHasNewPasswordString = s.length() > 0 ? true : false;
                changeBtnEnable();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (newPassWord.getText().toString().isEmpty()) {
                    mDeleteNewBtn.setVisibility(View.GONE);
                } else {
                    mDeleteNewBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        // 密码编辑框显示明文的实现
        mPasswordSwitch = (ImageView) findViewById(R.id.password_switch);
        mPasswordSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When visible, TYPE_TEXT_VARIATION_VISIBLE_PASSWORD with TYPE_CLASS_TEXT shows
                // the characters; otherwise TYPE_TEXT_VARIATION_PASSWORD masks them.
                mShowPasswrod = !mShowPasswrod;
                if (mShowPasswrod) {
                    passwordText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    mPasswordSwitch.setImageResource(R.drawable.buttn_password_cansee);
                } else {
                    passwordText.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPasswordSwitch
                            .setImageResource(R.drawable.buttn_password_notcansee);
                }
                // Focus is restored and the cursor put at the end of the existing text, so typing
                // continues after it.
                passwordText.requestFocus();
                passwordText.setSelection(passwordText.getText().length());
            }
        });

        // 新密码编辑框显示明文的实现
        mNewPasswordSwitch = (ImageView) findViewById(R.id.password_switch_new);
        mNewPasswordSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as for the old password, applied to the new-password box and its
                // icon.
                mShowNewPasswrod = !mShowNewPasswrod;
                if (mShowNewPasswrod) {
                    newPassWord.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    mNewPasswordSwitch.setImageResource(R.drawable.buttn_password_cansee);
                } else {
                    newPassWord.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mNewPasswordSwitch
                            .setImageResource(R.drawable.buttn_password_notcansee);
                }
                newPassWord.requestFocus();
                newPassWord.setSelection(newPassWord.getText().length());
            }
        });

        saveBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the new password's length is checked locally; the old one is verified by
                // the account request.
                final String newPassword = newPassWord.getText().toString();

                // 新密码至少6位
                if (newPassword.length() < 6) {
                    // Example: "12345" (5 characters) is rejected here with no request made, while
                    // "123456" goes on to the request.
                    Toast.makeText(ModifyPwActivity.this, getString(R.string.login_register_password_too_short), Toast.LENGTH_SHORT).show();
                } else {
                    // Shown with an empty message until the callback dismisses it.
                    mPromptDialog = PromptDialog.show(ModifyPwActivity.this, "",
                            false);

                    // The old password is passed first and the new one second.
                    mAccount.setAccountPassword(passwordText.getText().toString(), newPassword, new FinishCallback() {
                        @Override
                        public void onFinish(int error, Object tag) {
                            // On success the dialog is dismissed before finish, and the same slide
                            // animation as back navigation is applied.
                            if (error == 0) {
                                mPromptDialog.dismiss();
                                finish();
                                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                                return;
                            }
                            mPromptDialog.dismiss();
                            String errorMessage;
                            // The generic ManagerError text is used unless the error is the
                            // account/password mismatch code, which gets the
                            // wrong-original-password message instead.
                            errorMessage = ManagerError.getErrorMessage(ModifyPwActivity.this, error);
                            // 原密码错误
                            if (error == YdtSdkErrorCode.ERR_ACCOUNT_NAME_DISMATCH_PASSWORD) {
                                errorMessage = getResources().getString(R.string.me_original_password_err);
                            }
                            Toast.makeText(ModifyPwActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }, null);

                }
            }
        });
        // Both flags start false, so save starts disabled.
        changeBtnEnable();
    }

    // 改变提交按钮的能否被点击的状态
    public void changeBtnEnable() {
        // Example: old box "abc" with an empty new box leaves save disabled; typing one character
        // into the new box enables it.
        saveBtn.setEnabled(mHasNewPasswordString && mHasPasswordString ? true
                : false);
    }

    /* 关闭软键盘 */
    public boolean onTouchEvent(MotionEvent event) {
        // A touch-down that no view consumed hides the soft keyboard of the focused field.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null
                    && getCurrentFocus().getWindowToken() != null) {
                mManager.hideSoftInputFromWindow(getCurrentFocus()
                                .getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }
}
