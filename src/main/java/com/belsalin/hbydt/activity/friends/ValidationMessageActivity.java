/*
 * Lets the user edit a greeting and send a friend request to the user named by the intent extra
 * "ydt_user_name", using the account and communication objects inherited from BaseActivity. The
 * edit box starts as a string resource followed by the current account's nickname, and a clear
 * button is shown only while the box holds text. Sending shows a modal prompt, calls
 * applyForFriends, and in the callback dismisses the prompt, then finishes with a slide animation
 * on success or toasts the mapped error otherwise. The prompt field is shared between that
 * callback and onDestroy; both dismiss it and set it to null.
 */
package com.belsalin.hbydt.activity.friends;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.communication.Communication;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.widget.PromptDialog;
import com.belsalin.ydtsdk.YdtFriendInfo;

public class ValidationMessageActivity extends BaseActivity{
    TextView mSendBtn;
    EditText mMsgEdit;
    View mDeleteMsg;
    String mUserName;
    String mMsg;
    private PromptDialog mPromptDlg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validation_message);
        // getStringExtra returns null when the extra is absent, and that value is passed unchanged
        // as the target of the friend request.
        mUserName = getIntent().getStringExtra("ydt_user_name");
        initView();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.title_center);
        title.setText(R.string.title_validation);
        View back = findViewById(R.id.menu_back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mMsgEdit = (EditText) findViewById(R.id.message_edit);
        mDeleteMsg = findViewById(R.id.delete_message);
        mSendBtn = (TextView) findViewById(R.id.send);
        // This text is set before the watcher below is attached, so the watcher does not fire for
        // it; the check that follows sets the clear button's first visibility by hand.
        mMsgEdit.setText(getResources().getString(R.string.i_am) + mAccount.getCurrentAccount().nickname);
        if (mMsgEdit.getText().toString().isEmpty()){
            mDeleteMsg.setVisibility(View.GONE);
        }else {
            mDeleteMsg.setVisibility(View.VISIBLE);
        }
        mDeleteMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged, which hides the clear button again.
                mMsgEdit.setText("");
            }
        });

        mMsgEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mMsgEdit.getText().toString().isEmpty()){
                    mDeleteMsg.setVisibility(View.GONE);
                }else {
                    mDeleteMsg.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept in a field so that both the request callback and onDestroy can dismiss it.
                mPromptDlg = PromptDialog.show(ValidationMessageActivity.this, R.string.translate, false);
                // The message is read when Send is tapped, so any edits made up to that moment are
                // included.
                mMsg = mMsgEdit.getText().toString();
                mCommunication.applyForFriends(mUserName, "", mMsg, new Communication.ApplyAndAgreeCallBack() {
                    @Override
                    public void OnApplyAndAgree(int error, YdtFriendInfo ydtFriendInfo, Object tag) {
                        // The null check covers the case where onDestroy has already dismissed and
                        // cleared the dialog before the callback arrives.
                        if (mPromptDlg != null) {
                            mPromptDlg.dismiss();
                            mPromptDlg = null;
                        }
                        if (error == 0) {
                            finish();
                            // Uses the same exit animation as onBackPressed, so both ways of
                            // leaving look alike.
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        } else {
                            String errorMsg = ManagerError.getErrorMessage(ValidationMessageActivity.this,error);
                            Toast.makeText(ValidationMessageActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                },null);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a prompt that is still showing if the activity goes away while a request is
        // pending.
        if (mPromptDlg != null) {
            mPromptDlg.dismiss();
            mPromptDlg = null;
        }
    }
}
