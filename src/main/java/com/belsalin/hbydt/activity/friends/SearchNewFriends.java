/*
 * Looks up a user by the exact name typed and opens their details screen when the server query
 * succeeds. The search button is enabled only while the field holds text. A click shows a progress
 * dialog and calls queryFriendRelationship. Its callback is posted to the search button so the
 * dialog and views are updated on the UI thread. On success this screen finishes after starting
 * FriendDetailActivity; on failure it swaps the button for a "not found" text until the user edits
 * the query again.
 */
package com.belsalin.hbydt.activity.friends;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.communication.Communication;
import com.belsalin.hbydt.manager.communication.FriendParam;
import com.belsalin.hbydt.widget.PromptDialog;

public class SearchNewFriends extends BaseActivity {
    public static final String USER_ID = "user_id";
    public static final String YDT_USER_NAME = "ydt_user_name";
    public static final String NICKNAME = "nickName";

    public static final String SHARED_ELEMENT_NAME = "TRANSITION_IMAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_new_friends);

        mManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        initView();
    }

    private void initView() {
        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.search_friends_activity);
        // Gives the root layout the shared-element name for the entry transition.
        ViewCompat.setTransitionName(parentLayout, SHARED_ELEMENT_NAME);


        View menuBack = findViewById(R.id.menu_back);
        menuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSearchEdit.setText("");
                onBackPressed();
            }
        });
        mSearchBtn = (Button)findViewById(R.id.search_btn);
        mSearchEdit = (EditText)findViewById(R.id.search_new_friends);
        mNoFriendText = (TextView)findViewById(R.id.text_search_no_friend);

        // Starts with the button disabled when the field is empty, because the watcher below only
        // runs after the first edit.
        if("".equals(mSearchEdit.getText().toString())){
            mSearchBtn.setEnabled(false);
        }
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears a previous "not found" result by showing the button again and
                // hiding the message.
                mSearchBtn.setVisibility(View.VISIBLE);
                mNoFriendText.setVisibility(View.GONE);
                if("".equals(mSearchEdit.getText().toString())){
                    mSearchBtn.setEnabled(false);
                }else{
                    mSearchBtn.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserName = mSearchEdit.getText().toString();
                // Held in a one-element array so the posted Runnable, which can only capture final
                // locals, can dismiss the dialog and clear the reference.
                final PromptDialog[] mPromptDlg = {PromptDialog.show(SearchNewFriends.this, R.string.translate, false)};

                mCommunication.queryFriendRelationship(mUserName, new Communication.QueryFriendRelationshipCallback() {
                    @Override
                    public void onFriendRelationship(final int error,final FriendParam friendParam, Object tag) {
                        // The callback's thread is not shown, so the UI work is posted to the
                        // button's view queue, which runs it on the main thread.
                        mSearchBtn.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mPromptDlg[0] != null) {
                                    mPromptDlg[0].dismiss();
                                    mPromptDlg[0] = null;
                                }
                                // An error code of 0 means the user was found; friendParam is only
                                // read on this branch.
                                if(error == 0)
                                {
                                    Intent intent = new Intent(SearchNewFriends.this, FriendDetailActivity.class);
                                    FriendIntent.setAccountInfo(intent,friendParam.friendId,friendParam.friendName,friendParam.avatarUrl,friendParam.friendFlag,friendParam.mNameInCircle,friendParam.friendNickname);
                                    startActivity(intent);
                                    // This screen finishes so that pressing back from the details
                                    // screen skips the search page.
                                    finish();
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                }else{
                                    // Any non-zero error hides the search button, so the user must
                                    // edit the text before searching again.
                                    mSearchBtn.setVisibility(View.GONE);
                                    mNoFriendText.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                },null);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    }
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Hides the soft keyboard on any touch that reaches the activity itself, that is, one not
        // consumed by a child view.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            if (getCurrentFocus() != null &&
                    getCurrentFocus().getWindowToken() != null)
            {
                // 点击时隐藏键盘
                mManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }


    Button mSearchBtn;
    EditText mSearchEdit;
    TextView mNoFriendText;
    InputMethodManager mManager;
    /**
     * The last query text sent to queryFriendRelationship; it is set on each click.
     */
    String mUserName;
}
