/*
 * Loads the friend by FriendIntent.FRIEND_ID and closes if the friend is unknown. The current
 * remark is put in an edit box. Unlike the circle rename, no watcher checks the text: save is
 * always enabled, so an empty remark is sent as it is. Save calls Friend.modifyRemarkNameOfFriend
 * behind a progress dialog. Success returns the remark and closes the screen; failure toasts and
 * keeps the text.
 */
package com.belsalin.hbydt.activity.friends;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.communication.Friend;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.widget.PromptDialog;

/**
 * Edits the remark name of the friend given by FriendIntent.FRIEND_ID. A saved remark is returned
 * under FriendIntent.FRIEND_REMARK with RESULT_OK; an empty remark clears it.
 */
public class ModifyRemarksActivity extends BaseActivity {

    EditText mRemark;
    PromptDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_remarks);
        final String friendId = getIntent().getStringExtra(FriendIntent.FRIEND_ID);
        // An unknown id gives null, and the screen finishes before any view is set up.
        final Friend friend = mCommunication.getFriendById(friendId);
        if (friend == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.title_center)).setText(R.string.screens_modify_remarks);
        findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mRemark = (EditText) findViewById(R.id.name_edit);
        // Shows the remark already stored and puts the cursor at its end.
        mRemark.setText(friend.getFriendParam().remarkName);
        mRemark.setSelection(mRemark.getText().length());
        findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only empties the box. The stored remark changes when save is pressed with the
                // empty text.
                mRemark.setText("");
            }
        });
        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read once at the tap, so the remark returned under FRIEND_REMARK is exactly the
                // one sent.
                final String remark = mRemark.getText().toString();
                mDialog = PromptDialog.show(ModifyRemarksActivity.this, R.string.device_modifying, false);
                friend.modifyRemarkNameOfFriend(friendId, remark, new FinishCallback() {
                    @Override
                    public void onFinish(int error, Object tag) {
                        mDialog.dismiss();
                        if (error == 0) {
                            // The caller receives the new remark, possibly empty, and can show it
                            // without reloading the friend.
                            setResult(RESULT_OK, new Intent().putExtra(FriendIntent.FRIEND_REMARK, remark));
                            finish();
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        } else {
                            // The screen stays open with the typed remark after an error, so save
                            // can be pressed again.
                            Toast.makeText(ModifyRemarksActivity.this,
                                    ManagerError.getErrorMessage(ModifyRemarksActivity.this, error), Toast.LENGTH_LONG).show();
                        }
                    }
                }, null);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
