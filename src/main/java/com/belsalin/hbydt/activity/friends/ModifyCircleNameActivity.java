/*
 * Loads the circle by the "circleId" extra and closes if it is unknown. The current name is put in
 * an edit box, and a TextWatcher keeps two controls in step with the text: save is enabled only
 * while the box holds text, and the clear button shows only then. Save sends the typed name to
 * Circle.modifyCircleName behind a progress dialog. On success the name is returned and the screen
 * closes; on failure a toast shows and the text stays for another try.
 */
package com.belsalin.hbydt.activity.friends;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.communication.Circle;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.widget.PromptDialog;

/**
 * Renames the circle given by the "circleId" extra. The new name is returned under "circle_name"
 * with RESULT_OK.
 */
public class ModifyCircleNameActivity extends BaseActivity {

    EditText mName;
    View mSaveBtn;
    View mDeleteBtn;
    PromptDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_circle_name);
        final String circleId = getIntent().getStringExtra("circleId");
        // An unknown id gives null and closes the screen before any view is wired.
        final Circle circle = mCommunication.getCircleById(circleId);
        if (circle == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.title_center)).setText(R.string.screens_modify_circle_name);
        findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mName = (EditText) findViewById(R.id.name_edit);
        mSaveBtn = findViewById(R.id.save_btn);
        mDeleteBtn = findViewById(R.id.delete_btn);
        // An empty name cannot be saved; the clear button shows only while there is text.
        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // With "abc" typed, save is enabled and clear is visible. Emptying the box,
                // including through the clear button, disables save and hides clear.
                mSaveBtn.setEnabled(s.length() > 0);
                mDeleteBtn.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // setText runs the watcher above, so both controls start in step with the loaded name.
        mName.setText(circle.getCircleParam().mCircleName);
        // Puts the cursor after the loaded name so typing continues it.
        mName.setSelection(mName.getText().length());
        // Sets the save button from the loaded name directly, after the field has been filled.
        mSaveBtn.setEnabled(mName.getText().length() > 0);
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing goes through the watcher, which disables save and hides this button.
                mName.setText("");
            }
        });
        mSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is read once at the tap, so the value returned to the caller is the one
                // that was sent, even if the box changes during the request.
                final String name = mName.getText().toString();
                // The dialog stays up until the callback dismisses it.
                mDialog = PromptDialog.show(ModifyCircleNameActivity.this, R.string.device_modifying, false);
                // The circle id is passed along with the Circle it was looked up by. The null is
                // the request's tag.
                circle.modifyCircleName(circleId, name, new FinishCallback() {
                    @Override
                    public void onFinish(int error, Object tag) {
                        // Dismissed before either outcome, so neither the success path nor the
                        // error path leaves it on screen.
                        mDialog.dismiss();
                        if (error == 0) {
                            // The caller receives the new name under "circle_name" and can update
                            // its own view without fetching again.
                            setResult(RESULT_OK, new Intent().putExtra("circle_name", name));
                            finish();
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        } else {
                            // On failure the screen stays open with the typed name, so the user
                            // can save again.
                            Toast.makeText(ModifyCircleNameActivity.this,
                                    ManagerError.getErrorMessage(ModifyCircleNameActivity.this, error), Toast.LENGTH_LONG).show();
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
