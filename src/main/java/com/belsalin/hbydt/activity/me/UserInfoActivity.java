/*
 * Profile screen for the current account, showing the avatar, nickname, username, phone and email.
 * A red dot badge marks a phone or email that is empty. Rows for the nickname, phone, email and
 * avatar open editors started for a result; on RESULT_OK initView runs again and re-reads
 * everything from mAccount.getCurrentAccount(). Only ACCOUNT_TYPE_HB_YDT accounts get the bottom
 * popup for choosing an avatar from a preset screen, the album or the camera. The camera file name
 * is kept in mPictureName across recreation so onActivityResult can hand its path to
 * ClipImageActivity. Logout shows a prompt dialog, waits for the account callback, then replaces
 * this screen with the login screen.
 */
package com.belsalin.hbydt.activity.me;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.activity.login.LoginYdtActivity;
import com.belsalin.hbydt.manager.account.AccountInfo;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.util.ImagesSave;
import com.belsalin.hbydt.widget.PromptDialog;
import com.jauker.widget.BadgeView;

import java.io.File;

/**
 * 个人信息页
 */
public class UserInfoActivity extends BaseActivity {

    String TAG = UserInfoActivity.class.getSimpleName();

    /**
     * Request codes checked in onActivityResult; REQUEST_PHONE is the one used for the camera
     * capture.
     */
    public static final int REQUEST_USER_NICKNAME = 10;
    public static final int REQUEST_USER_PORTRAIT = 11;
    public static final int REQUEST_MODIFY_PHONE = 12;
    public static final int REQUEST_MODIFY_MAIL = 13;
    public static final int REQUEST_PHONE = 14;
    private ImageView mPortrait;
    private TextView phoneNum;
    private TextView mailBoxText;
    private TextView nickNameText;
    private RelativeLayout modifyPw;
    private RelativeLayout modifyNickName;
    private RelativeLayout myQRcode;

    /**
     * Built anew on every tap of the user info area and dismissed in onActivityResult whenever one
     * exists.
     */
    PopupWindow mPopupWindow;

    private AccountInfo mAccountInfo;
    private String PORTRAITID = "portrait_id";

    private ImageView mPortrait_arrow;
    BadgeView  mRedOvalmailbox, mRedOvalphone;//邮箱、手机未绑定显示的红色原点Badge
    /**
     * Name of the camera output file inside mAccount.getPictureDir(); empty until the photograph
     * option is tapped. It is saved in onSaveInstanceState because the activity may be recreated
     * while the camera runs, and the result handler rebuilds the path from it.
     */
    String mPictureName = "";
    ImageView mNickNameImg;
    TextView mUserNameText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        if (savedInstanceState != null) {
            // Restores the pending camera file name after recreation, defaulting to empty.
            mPictureName = savedInstanceState.getString("picture_name", "");
        }
        // The badges are created once here and not in initView, because initView runs again after
        // every successful edit and showView reconfigures these same two badges.
        mRedOvalmailbox = new BadgeView(this);
        mRedOvalphone = new BadgeView(this);
        initView();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("picture_name", mPictureName);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void initView() {
        // Fetched again on every initView call, so values changed by the editor screens show up
        // after they return OK.
        mAccountInfo = mAccount.getCurrentAccount();
        mPortrait = (ImageView) findViewById(R.id.portrait);
        phoneNum = (TextView) findViewById(R.id.phone_num);
        nickNameText = (TextView) findViewById(R.id.nickname);
        mailBoxText = (TextView) findViewById(R.id.mail_box);
        modifyPw = (RelativeLayout) findViewById(R.id.modify_pw);
        modifyNickName = (RelativeLayout) findViewById(R.id.nickname_layout);
        mUserNameText = (TextView) findViewById(R.id.username);
        mNickNameImg = (ImageView) findViewById(R.id.nickname_arrow_right);
        mPortrait_arrow = (ImageView) findViewById(R.id.portrait_arrow);
        myQRcode = (RelativeLayout) findViewById(R.id.MyQR_layout);
        myQRcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(UserInfoActivity.this, MyQRActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        nickNameText.setText(mAccountInfo.nickname);
        mUserNameText.setText(mAccountInfo.accountName);
        View menuBack = findViewById(R.id.menu_back);
        menuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        View logoutText = findViewById(R.id.logout);
        logoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutAccount();
            }
        });

        modifyPw.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, ModifyPwActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        modifyNickName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, ModifyNickNameActivity.class);
                // Passes the nickname currently on screen to the editor under the "nickname"
                // extra.
                intent.putExtra("nickname", nickNameText.getText().toString());
                startActivityForResult(intent, REQUEST_USER_NICKNAME);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            }
        });

        View.OnClickListener listener_phone = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(UserInfoActivity.this, ModifyPhoneActivity.class);
                startActivityForResult(intent, REQUEST_MODIFY_PHONE);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            }
        };

        View.OnClickListener listener_maile = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(UserInfoActivity.this, ModifyMailActivity.class);
                startActivityForResult(intent, REQUEST_MODIFY_MAIL);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        };

        findViewById(R.id.phone_num_layout).setOnClickListener(listener_phone);
        findViewById(R.id.mailbox_layout).setOnClickListener(listener_maile);

        // Fills phone, email, badges and account-type specific behaviour before the avatar load
        // starts.
        showView();

        // Loads the avatar URL with a circular crop; if that request fails, the fallback request
        // loads the default_image drawable into the same view.
        Glide.with(this).load(mAccount.getCurrentAccount().avatarUrl)
                .apply(RequestOptions.circleCropTransform())
                .error(Glide.with(this).load(R.drawable.default_image))
                .into(mPortrait);
    }

    /**
     * 显示手机号码和用户画像
     */
    private void showView() {

        mRedOvalmailbox.setBackground(15, Color.RED);//显示红色的原点
        mRedOvalmailbox.setBadgeGravity(Gravity.RIGHT | Gravity.TOP);// Badge显示的位置为右上侧
        mRedOvalmailbox.setWidth((int)getResources().getDimension(R.dimen.red_oval_diameter));
        mRedOvalmailbox.setHeight((int)getResources().getDimension(R.dimen.red_oval_diameter));
        mRedOvalmailbox.setText("");
        mRedOvalmailbox.setTargetView(mailBoxText);
        mRedOvalmailbox.setVisibility(View.GONE);

        mRedOvalphone.setBackground(15, Color.RED);//显示红色的原点
        mRedOvalphone.setBadgeGravity(Gravity.RIGHT | Gravity.TOP);// Badge显示的位置为右上侧
        mRedOvalphone.setWidth((int)getResources().getDimension(R.dimen.red_oval_diameter));
        mRedOvalphone.setHeight((int)getResources().getDimension(R.dimen.red_oval_diameter));
        mRedOvalphone.setText("");
        mRedOvalphone.setTargetView(phoneNum);
        mRedOvalphone.setVisibility(View.GONE);


        // Only this account type can change its avatar and nickname. Other types lose the arrows
        // and the password row, have the nickname row disabled, and get the nickname text pinned
        // to the right with a 50 px right margin.
        if (mAccountInfo.accountType == AccountInfo.ACCOUNT_TYPE_HB_YDT) {
            mNickNameImg.setVisibility(View.VISIBLE);
            // An empty phone number is shown as the "not bound" string instead of blank text.
            phoneNum.setText(!mAccountInfo.phoneNumber.isEmpty() ? mAccountInfo.phoneNumber
                    : getResources().getString(R.string.me_not_bound));

            findViewById(R.id.userInfo).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The type is checked again at click time, against whatever mAccountInfo holds
                    // after the latest initView.
                    if (AccountInfo.ACCOUNT_TYPE_HB_YDT == mAccountInfo.accountType) {
                        mPopupWindow = new PopupWindow(-1, -2);
                        View view = View.inflate(UserInfoActivity.this, R.layout.avatar_selection_board, null);
                        mPopupWindow.setContentView(view);

                        mPopupWindow.setAnimationStyle(R.style.bottom_menu_anim_style);

                        // Making the popup focusable lets it take key events such as back while it
                        // is shown.
                        mPopupWindow.setFocusable(true);
                        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
                        mPopupWindow.setTouchable(true);

                        mPopupWindow.showAtLocation(
                                getWindow().getDecorView(),
                                Gravity.BOTTOM, 0, 0);

                        // After 200 ms the activity window's alpha drops to 0.8 if the popup is
                        // still showing. The dismiss
                        // listener sets it back to 1.0, so every way of closing the popup restores
                        // the screen.
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mPopupWindow.isShowing()) {
                                    setBackgroundAlpha(0.8f);
                                }
                            }
                        }, 200l);

                        view.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                mPopupWindow.dismiss();
                            }
                        });

                        // Opens the preset portrait picker; its result returns under
                        // REQUEST_USER_PORTRAIT and triggers a reload on OK.
                        view.findViewById(R.id.system_picture).setOnClickListener(new View.OnClickListener() {


                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setClass(UserInfoActivity.this, PortraitActivity.class);
                                startActivityForResult(intent, REQUEST_USER_PORTRAIT);
                                overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out2);
                                mPopupWindow.dismiss();
                            }
                        });

                        // The album path also returns under REQUEST_USER_PORTRAIT. Like the camera
                        // result handler, it registers this activity with ImagesSave before
                        // leaving.
                        view.findViewById(R.id.local_album).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setClass(UserInfoActivity.this, AlbumDirectoryActivity.class);
                                startActivityForResult(intent, REQUEST_USER_PORTRAIT);
                                overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out2);
                                mPopupWindow.dismiss();
                                ImagesSave.getInstance().saveAvtivity(UserInfoActivity.this);
                            }
                        });

                        view.findViewById(R.id.photograph).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Each tap makes a new millisecond-timestamp name, and any file
                                // already at that path is deleted. EXTRA_OUTPUT tells the camera
                                // to write the image to that file, and onActivityResult later
                                // finds it by name. The popup stays open here; it is closed in
                                // onActivityResult.
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                mPictureName = System.currentTimeMillis() + ".png";
                                File file = new File(mAccount.getPictureDir(), mPictureName);
                                if (file.exists()) {
                                    file.delete();
                                }
                                Uri mOutPutFileUri = Uri.fromFile(file);
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mOutPutFileUri);
                                startActivityForResult(cameraIntent, REQUEST_PHONE);
                                overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out2);
                            }
                        });

                        // Runs however the popup closes (cancel, a choice, back, or
                        // onActivityResult), undoing the 0.8 dimming.
                        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                setBackgroundAlpha(1.0f);
                            }
                        });

                    }

                }
            });

        } else {
            mPortrait_arrow.setVisibility(View.GONE);
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.phone_num_layout);
            RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.mailbox_layout);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nickNameText.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.setMargins(0, 0, 50, 0);
            nickNameText.setLayoutParams(params);

            modifyPw.setVisibility(View.GONE);
            modifyNickName.setEnabled(false);
            mNickNameImg.setVisibility(View.GONE);
        }

        // The email uses the same empty-to-"not bound" rule as the phone, for both account types.
        mailBoxText.setText(!mAccountInfo.email.isEmpty() ? mAccountInfo.email
                : getResources().getString(R.string.me_not_bound));

        // The email badge shows only when the address is empty; otherwise the badge is hidden, so
        // repeated initView calls keep it in step.
        if(mAccountInfo.email.isEmpty()) {
            mRedOvalmailbox.setVisibility(View.VISIBLE);
        }else{
            mRedOvalmailbox.setVisibility(View.GONE);
        }

        // The phone badge follows the same rule using the phone number. In the non-HB_YDT branch
        // the phone text itself is not set, but the badge still is.
        if(mAccountInfo.phoneNumber.isEmpty()) {
            mRedOvalphone.setVisibility(View.VISIBLE);
        }else{
            mRedOvalphone.setVisibility(View.GONE);
        }
    }


    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    @Override
    public void setBackgroundAlpha(float bgAlpha) {
        // Changes the alpha of the whole activity window: 1.0 is fully opaque and the popup code
        // uses 0.8 to dim it.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (REQUEST_PHONE == requestCode) {
            //相机窗口关闭的动画
            overridePendingTransition(0, R.anim.slide_out_bottom);
        }
        super.onActivityResult(requestCode, resultCode, data);
        // The four editor screens share one rule: reload the views only on RESULT_OK, and leave
        // them unchanged on cancel.
        if (REQUEST_USER_NICKNAME == requestCode
                || REQUEST_MODIFY_MAIL == requestCode
                || REQUEST_MODIFY_PHONE == requestCode
                || REQUEST_USER_PORTRAIT == requestCode) {
            if (RESULT_OK == resultCode) {
                initView();
            }
        } else if (REQUEST_PHONE == requestCode && resultCode == RESULT_OK) {
            // Rebuilds the camera file path from the picture directory and the saved mPictureName,
            // then sends it to the crop screen under ClipImageActivity.PATH.
            String path = "";
            File file = new File(mAccount.getPictureDir(), mPictureName);
            if (file != null) {
                path = file.getAbsolutePath();
            }
            Intent intent = new Intent(UserInfoActivity.this, ClipImageActivity.class);
            intent.putExtra(ClipImageActivity.PATH, path);
            ImagesSave.getInstance().saveAvtivity(this);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        // Closes the avatar popup after any result. This covers the camera option, which does not
        // dismiss it when tapped.
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * logout account
     */
    public void logoutAccount() {
        // The dialog stays up until the logout callback runs.
        final PromptDialog dlg = PromptDialog.show(this, R.string.logout, false);
        mAccount.logoutAccount(new FinishCallback() {
            @Override
            public void onFinish(int error, Object tag) {
                // This runs for any error value: the dialog is closed and the login screen opened
                // in every case.
                dlg.dismiss();
                Intent intent = new Intent(UserInfoActivity.this, LoginYdtActivity.class);
                startActivity(intent);
                // Finishing removes this screen, so back from the login screen does not return to
                // a logged-out profile.
                finish();
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
            }
        }, null);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
