/*
 * Lets the user edit the account nickname. The field is pre-filled from the intent extra, and a
 * text watcher enables the save button and shows the clear button only while the field is
 * non-empty. Saving rejects names longer than 32 characters, otherwise shows a progress dialog and
 * calls setNickname on the account; on success the cached account takes the new name and the
 * activity finishes with RESULT_OK.
 */
package com.belsalin.hbydt.activity.me;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.account.AccountInfo;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.widget.PromptDialog;

public class ModifyNickNameActivity extends BaseActivity {

    public static final String USER_NICKNAME = "nickname";
    /**
     * Compared against String.length(), so it counts UTF-16 code units, not visible characters.
     */
    static final int NICKNAME_LENGTH_MAX = 32;
    private EditText nickNameText;
    private TextView saveBtn;
    View mDeleteBtn;
    InputMethodManager mManager;
    private PromptDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_nickname);
        mManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        initView();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void initView() {
        View menuBack = findViewById(R.id.menu_back);
        menuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        nickNameText = (EditText) findViewById(R.id.nickname);
        saveBtn = (TextView) findViewById(R.id.save_btn);
        mDeleteBtn = findViewById(R.id.delete_btn);
        nickNameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // This also fires on the setText below, so the save button and clear button start
                // in the right state for the pre-filled name.
                if ("".equals(nickNameText.getText().toString())) {
                    saveBtn.setEnabled(false);
                    mDeleteBtn.setVisibility(View.GONE);
                } else {
                    saveBtn.setEnabled(true);
                    mDeleteBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The extra must be present: its length is used to place the cursor at the end of the
        // text.
        String nickName = getIntent().getStringExtra(USER_NICKNAME);
        nickNameText.setText(nickName);
        nickNameText.setSelection(nickName.length());
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nickNameText.setText("");
            }
        });
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exactly 32 characters passes; 33 shows the prompt and sends nothing, with no
                // dialog shown.
                if (nickNameText.getText().toString().length() > NICKNAME_LENGTH_MAX) {// 长度最大处理
                    Toast.makeText(ModifyNickNameActivity.this, getResources().getString(R.string.me_new_nickname_prompt), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Kept in a field so the finish callback can dismiss it on either outcome.
                mDialog = PromptDialog.show(ModifyNickNameActivity.this, getString(R.string.set_portrait), false);
                mAccount.setNickname(nickNameText.getText().toString(), new FinishCallback() {
                    @Override
                    public void onFinish(int error, Object tag) {
                        // On success the cached account takes the field text and the activity
                        // closes. The dialog is dismissed on both paths; on the error path the user
                        // stays to retry.
                        if (error == 0) {
                            mDialog.dismiss();
                            AccountInfo accountInfo = mAccount.getCurrentAccount();
                            accountInfo.nickname = nickNameText.getText().toString();
                            setResult(RESULT_OK);
                            finish();
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        } else {
                            mDialog.dismiss();
                            String errorMessage = ManagerError.getErrorMessage(ModifyNickNameActivity.this, error);
                            Toast.makeText(ModifyNickNameActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }, null);
            }
        });
    }

    /**
     * A touch that reaches the activity itself, outside any view that consumes it, hides the soft
     * keyboard on press.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.getCurrentFocus() != null) {
                if (this.getCurrentFocus().getWindowToken() != null) {
                    mManager.hideSoftInputFromWindow(this.getCurrentFocus()
                                    .getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
