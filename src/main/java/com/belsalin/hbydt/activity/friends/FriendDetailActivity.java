/*
 * Shows one user's profile and lets the signed-in user message, add, annotate or delete that user.
 * onCreate reads the target id and any known details in initData, then initView binds the layout.
 * When no user name is known yet, initView asks the server for the relationship before filling the
 * header. mFriendFlag decides which controls appear: 0 gives send-message, the remark row and the
 * delete menu, and any other value gives add-contact instead. A local broadcast receiver, live
 * between onResume and onPause, and the remark editor's result both redraw the screen from the
 * same shared fields.
 */
package com.belsalin.hbydt.activity.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.account.AccountInfo;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.communication.Communication;
import com.belsalin.hbydt.manager.communication.Friend;
import com.belsalin.hbydt.manager.communication.FriendParam;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.widget.ConfirmDialog;
import com.belsalin.hbydt.widget.PromptDialog;

public class FriendDetailActivity extends BaseActivity{

    /**
     * Request codes matched in onActivityResult; RESULT_ACTIVITY_REMARK is the code passed when
     * opening the remark editor.
     */
    static final int RESULT_ACTIVITY_CODE_CHAT = 1;
    static final int RESULT_ACTIVITY_REMARK = 2;

    TextView nickNameText, userNameText,mAddBtn;
    TextView mAppNameText;
    ImageView mHeadImg;
    /**
     * Profile of the shown user. initData fills it from the intent, the cached friend list or the
     * current account, and the server query in initView may overwrite it.
     */
    String mAccountId,mFriendId,mUserName,mNickName,mAvatarUrl;
    /**
     * Starts empty so that showFriendDetailView shows the nickname alone until a remark is known.
     */
    String mFriendRamark = "";
    View mRightImg,mNickNameLayout,mRemarkLayout;
    /**
     * Relationship state: 0 means already a friend, and any other value (such as the -1 default
     * from FriendIntent) means not a friend.
     */
    int mFriendFlag;


    /**
     * A new receiver is created and registered in each onResume and unregistered in onPause, so
     * updates arrive only while the screen is in the foreground.
     */
    UpdateUIBroadcastReceiver mBroadcastReceiver;
    /**
     * Progress dialog shown while a friend is being removed; it is cleared when the removal
     * finishes or the activity is destroyed.
     */
    private PromptDialog mPromptDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_detail);
        // initData must run first, because initView reads mFriendId, mAccountId and mUserName, and
        // showSendBtn calls equals on mFriendId.
        initData();
        initView();
    }

    private void initView(){
        ((TextView) this.findViewById(R.id.title_center)).setText(R.string.information);
        nickNameText = (TextView) findViewById(R.id.nickname);
        userNameText = (TextView) findViewById(R.id.ydt_user_name);
        mAppNameText = (TextView) findViewById(R.id.nickname_in_group);
        mHeadImg = (ImageView) findViewById(R.id.head_img);
        mNickNameLayout = this.findViewById(R.id.nickname_layout);
        mAddBtn = (TextView) this.findViewById(R.id.add_friend);
        mRightImg = this.findViewById(R.id.title_right);
        mRemarkLayout = this.findViewById(R.id.remarks_btn);
        // Runs with the flag known so far. The relationship query below calls it again once the
        // server reports the relationship.
        showSendBtn();

        // An empty or null user name means neither the intent nor the cached friend list gave
        // details, so the server is asked; otherwise the known fields are shown at once. A failed
        // query (non-zero error) leaves the screen as it is.
        if(mUserName==null || mUserName.isEmpty()){
            mCommunication.queryFriendRelationship(mFriendId, new Communication.QueryFriendRelationshipCallback() {
                @Override
                public void onFriendRelationship(int error, FriendParam friendParam,Object tag) {
                    if (error== 0) {
                        mUserName = friendParam.friendName;
                        mNickName = friendParam.friendNickname;
                        mAvatarUrl = friendParam.avatarUrl;
                        mFriendFlag = friendParam.friendFlag;
                        mFriendRamark = friendParam.remarkName;

                        // runOnUiThread moves the view updates onto the UI thread, whichever
                        // thread delivers the callback.
                        FriendDetailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSendBtn();
                                showFriendDetailView();
                            }
                        });
                    }
                }
            }, null);
        } else {
            showFriendDetailView();
        }

        View mManuBack = findViewById(R.id.menu_back);
        mManuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mRightImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDelWindow(v);
            }
        });
        mAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A friend (flag 0) goes straight to chat and this screen closes; anyone else gets
                // the friend-request screen, which receives the user name and nickname.
                if(mFriendFlag==0){
                    Intent intent = new Intent(FriendDetailActivity.this, ChatActivity.class);
                    intent.putExtra("user_id", mFriendId);
                    startActivity(intent);
                    onBackPressed();
                } else {
                    Intent  intent = new Intent(FriendDetailActivity.this, ValidationMessageActivity.class);
                    intent.putExtra("ydt_user_name", mUserName);
                    intent.putExtra("nickName", mNickName);
                    startActivity(intent);
                    FriendDetailActivity.this.overridePendingTransition(R.anim.slide_in_right,
                            R.anim.slide_out_left);
                }
            }
        });
        mRemarkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FriendDetailActivity.this, ModifyRemarksActivity.class);
                intent.putExtra(FriendIntent.FRIEND_ID, mFriendId);
                // The editor's reply comes back to onActivityResult under RESULT_ACTIVITY_REMARK,
                // carrying the new remark in FRIEND_REMARK.
                startActivityForResult(intent, RESULT_ACTIVITY_REMARK);
                FriendDetailActivity.this.overridePendingTransition(R.anim.slide_in_right,
                        R.anim.slide_out_left);
            }
        });
    }

    /**
     * On one's own profile all three controls are hidden. Otherwise the main button is always
     * shown: for flag 0 it reads send-message and the remark row and delete menu appear, and for
     * any other flag it reads add-contact and both are hidden.
     */
    void showSendBtn() {

        if(mFriendId.equals(mAccountId)) {
            mAddBtn.setVisibility(View.GONE);
            mRightImg.setVisibility(View.GONE);
            mRemarkLayout.setVisibility(View.GONE);
        } else {

            mAddBtn.setVisibility(View.VISIBLE);
            if( mFriendFlag==0){
                mRightImg.setVisibility(View.VISIBLE);
                mRemarkLayout.setVisibility(View.VISIBLE);
                mAddBtn.setText(R.string.send_msg);
            } else {
                mRightImg.setVisibility(View.GONE);
                mRemarkLayout.setVisibility(View.GONE);
                mAddBtn.setText(R.string.friend_add_contacts);
            }
        }
    }

    /**
     * With a remark, the remark becomes the main name and the nickname moves to the secondary row.
     * Without one (null or empty), that row is hidden and the nickname is the main name.
     */
    void showFriendDetailView(){
        if(mFriendRamark!=null&&!mFriendRamark.isEmpty()) {
            mNickNameLayout.setVisibility(View.VISIBLE);
            nickNameText.setText(mFriendRamark);
            mAppNameText.setText(mNickName);
        } else {
            mNickNameLayout.setVisibility(View.GONE);
            nickNameText.setText(mNickName);
        }
        userNameText.setText(mUserName);
        // Loads the avatar circle-cropped and falls back to the circle-cropped default image if
        // the load fails.
        Glide.with(this).load(mAvatarUrl).apply(RequestOptions.circleCropTransform()).error(Glide.with(this).load(R.drawable.default_image).apply(RequestOptions.circleCropTransform())).into(mHeadImg);
    }


    /**
     * Every exit through back uses the reverse slide, including the title back arrow and the jump
     * to chat.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void initData(){
        FriendIntent friendIntent =  FriendIntent.getAccountInfoFromIntent(getIntent());
        mFriendId = friendIntent.mAccountId;
        AccountInfo account = mAccount.getCurrentAccount();
        mAccountId = account.accountId;
        // One's own profile takes its details from the current account and leaves mFriendFlag at
        // 0. That value has no effect, because showSendBtn hides every control for self.
        if(mFriendId.equals(mAccountId)) {
            mUserName = account.accountName;
            mNickName = account.nickname;
            mAvatarUrl = account.avatarUrl;
        } else {
            // Intent values come first. FriendIntent turns missing strings into empty ones, so
            // mUserName may be empty here, which triggers the server query in initView.
            mUserName = friendIntent.mAccountName;
            mNickName = friendIntent.mAccountNickName;
            mFriendFlag = friendIntent.mAccountFlag;
            mAvatarUrl = friendIntent.mAccountAvatar;

            // A cached friend entry overrides the intent values, and an empty nickname falls back
            // to the user name. For example, name "user1" with nickname "" gives mNickName
            // "user1".
            Friend friend  = mCommunication.getFriendById(mFriendId);
            if(friend!=null){
                FriendParam friendParam = friend.getFriendParam();
                mUserName = friendParam.friendName;
                mNickName = friendParam.friendNickname;
                if(mNickName==null||mNickName.isEmpty()) {
                    mNickName = mUserName;
                }
                mFriendFlag = friendParam.friendFlag;
                mAvatarUrl = friendParam.avatarUrl;
                mFriendRamark = friendParam.remarkName;
            }

        }
    }
    /**
     * On each "action_friend_changed" broadcast it checks the cached friend list again: present
     * gives flag 0 and absent gives -1. Only the buttons are redrawn, not the name fields.
     */
    private class UpdateUIBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Friend friend  = mCommunication.getFriendById(mFriendId);
            if(friend==null){
                mFriendFlag = -1;
            } else {
                mFriendFlag = 0;
            }
            showSendBtn();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_friend_changed");
        mBroadcastReceiver = new UpdateUIBroadcastReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mPromptDlg!=null){
            mPromptDlg.dismiss();
            mPromptDlg = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results act. A remark change stores the new remark and reruns initView,
        // which looks up the views again, resets their listeners and redraws the name fields.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case RESULT_ACTIVITY_CODE_CHAT:
                    onBackPressed();
                    break;
                case RESULT_ACTIVITY_REMARK:
                    mFriendRamark = data.getStringExtra(FriendIntent.FRIEND_REMARK);
                    initView();
                    break;
            }
        }
    }

    /**
     * Shows a focusable popup below the given view that an outside touch closes. Tapping its
     * delete entry closes the popup and opens the confirmation dialog.
     */
    public  void showDelWindow(View view) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.delete_friend_window, null);
        View deleteText = contentView.findViewById(R.id.delete_text);
        final PopupWindow mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mPopupWindow.showAsDropDown(view);
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mPopupWindow && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                onComfirmDeleteFriend();
            }
        });
    }

    /**
     * The confirm dialog hides its second text and its date and time pickers, leaving a title, one
     * message and two buttons. Confirming shows a blocking progress dialog and calls removeFriend.
     * On success the caller gets RESULT_OK with RESULT_GO_ON and the screen closes. On failure the
     * mapped error message is shown as a toast, posted through mRightImg so that it runs on the UI
     * thread.
     */
    void onComfirmDeleteFriend(){
        final ConfirmDialog dlg = new ConfirmDialog(this);
        // Not cancelable, so only the two buttons close the dialog.
        dlg.setCancelable(false);
        dlg.mTitle.setText(R.string.me_alarm_reminder);
        dlg.mText1.setText(R.string.delete_friend_description);
        dlg.mText2.setVisibility(View.GONE);
        dlg.mDatePicker.setVisibility(View.GONE);
        dlg.mTimePicker.setVisibility(View.GONE);
        dlg.mButton1.setText(R.string.public_cancel);
        dlg.mButton2.setText(R.string.device_delete);

        dlg.mButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        dlg.mButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                FriendDetailActivity.this.mPromptDlg = PromptDialog.show(FriendDetailActivity.this, R.string.translate, false);
                mCommunication.removeFriend(mFriendId, new FinishCallback() {
                    @Override
                    public void onFinish(int error, Object tag) {
                        if (FriendDetailActivity.this.mPromptDlg != null) {
                            FriendDetailActivity.this.mPromptDlg.dismiss();
                            FriendDetailActivity.this.mPromptDlg = null;
                        }
                        if (error==0) {
                            Intent intent = new Intent();
                            intent.putExtra(FriendIntent.INTENT_DATA, FriendIntent.RESULT_GO_ON);
                            FriendDetailActivity.this.setResult(RESULT_OK, intent);
                            FriendDetailActivity.this.finish();
                            FriendDetailActivity.this.overridePendingTransition(R.anim.slide_in_left,
                                    R.anim.slide_out_right);
                        } else {
                            final String errorMsg = ManagerError.getErrorMessage(FriendDetailActivity.this, error);
                            FriendDetailActivity.this.mRightImg.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(FriendDetailActivity.this,errorMsg,Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }, null);
            }
        });
        dlg.show();
    }
}
