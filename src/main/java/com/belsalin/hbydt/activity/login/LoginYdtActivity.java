/*
 * Runs the login screen: a name and password form with a list of saved names, a guest entry, and
 * QQ, WeChat and Sina Weibo sign-in through the UMeng SDK. initView wires the widgets, and the
 * text and focus listeners keep boolean flags that changeLoginState turns into highlighted icons
 * and an enabled login button. Form, guest and social logins all end in LoginAccount, which logs
 * out a logged-in account first and opens MainActivity on success. Social sign-in runs in two
 * steps, authorization and then a profile query, whose fields become the login name and password.
 */
package com.belsalin.hbydt.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.activity.me.ActivityFAQHtml2;
import com.belsalin.hbydt.manager.account.AccountInfo;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.widget.PromptDialog;
import com.umeng.socialize.Config;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

public class LoginYdtActivity extends BaseActivity {
    final static String TAG = LoginYdtActivity.class.getSimpleName();
    /**
     * Request codes passed with startActivityForResult when opening the password recovery and
     * registration screens.
     */
    final static int REQUEST_FIND_PASSWORD = 27;
    final static int REQUEST_REGISTER_YDT = 28;
    TextView mTitleRightText;
    ImageView mNameImage;
    EditText mName;
    View mDeleteNameBtn;
    ImageView mNameUnderline;
    /**
     * Flags for whether each field holds text or has focus. The watchers and focus listeners
     * update them, and changeLoginState reads them.
     */
    boolean mHasNameString = false;
    boolean mHasFocusName = false;
    ImageView mHistorySwitch;
    ListView mHistoryNameList;
    PopupWindow mPopupWindow;
    /**
     * True while the saved-name popup is open. The switch's click handler, the popup's dismiss
     * listener and a row click all set it.
     */
    boolean mShowHistory = false;
    /** Event times of the last touch outside the history popup and of the last touch down on the switch. */
    long mHistoryOutsideTouchTime = -1;
    long mHistorySwitchDownTime;

    ImageView mPasswordImage;
    EditText mPassword;
    View mDeletePwdBtn;
    ImageView mPasswordUnderline;
    boolean mHasPasswordString = false;
    boolean mHasFocusPassword = false;
    ImageView mPasswordSwitch;
    boolean mShowPassword = false;

    TextView mLogin;

    InputMethodManager mManager;
    /**
     * Saved accounts of type ACCOUNT_TYPE_HB_YDT only. The adapter built in showHistoryNameWindow
     * receives this same list object.
     */
    List<AccountInfo> list;

    private Button wxBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The share API must exist before any social button can be tapped and before
        // onActivityResult forwards results to it.
        mShareAPI = UMShareAPI.get(this);
        setContentView(R.layout.activity_login_ydt);
        mManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // initView must run first: initHistoryName writes into the views it looks up, and the name
        // watcher must be in place.
        initView();
        initHistoryName();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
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

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen through a HOME intent instead of finishing this
        // activity.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the UMeng SDK so the authorizations started by doOauthVerify
        // can complete.
        mShareAPI.onActivityResult(requestCode, resultCode, data);
    }

    void initView() {
        mTitleRightText = (TextView) findViewById(R.id.title_right);
        mTitleRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginYdtActivity.this, RegisterYdtActivity.class);
                startActivityForResult(intent, REQUEST_REGISTER_YDT);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        // The name field is treated as focused from the start, so the changeLoginState call at the
        // end of initView highlights its underline.
        mHasFocusName = true;
        mNameUnderline = (ImageView) findViewById(R.id.name_underline);
        mNameImage = (ImageView) findViewById(R.id.name_image);
        mName = (EditText) findViewById(R.id.name);
        mName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mHasFocusName = hasFocus;
                changeLoginState();
                if (hasFocus) {
                    if (mHasNameString) {
                        mDeleteNameBtn.setVisibility(View.VISIBLE);
                    } else {
                        mDeleteNameBtn.setVisibility(View.GONE);
                    }
                } else {
                    mDeleteNameBtn.setVisibility(View.GONE);
                }
            }
        });
        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change to the name, typed or set in code, clears the password. Code that
                // fills both fields must therefore set the name first. mPassword is assigned later
                // in initView, but the watcher only fires after initView returns.
                mHasNameString = s.length() > 0;
                changeLoginState();
                mPassword.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The delete button shows only when the field has text and focus. For example,
                // text "ab" with the focus elsewhere hides it.
                if (!mHasNameString) {
                    mDeleteNameBtn.setVisibility(View.GONE);
                } else {
                    if (mHasFocusName) {
                        mDeleteNameBtn.setVisibility(View.VISIBLE);
                    } else {
                        mDeleteNameBtn.setVisibility(View.GONE);
                    }
                }
            }
        });
        mHistorySwitch = (ImageView) findViewById(R.id.history_switch);
        mHistorySwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the down time is recorded. Returning false lets the click listener below
                // still fire.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mHistorySwitchDownTime = event.getEventTime();
                }
                return false;
            }
        });
        mHistorySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the switch while the list is open has already closed it as a touch outside the list.
                if (mHistorySwitchDownTime == mHistoryOutsideTouchTime) {
                    return;
                }
                // Opening hides the keyboard so it does not cover the list, then shows the list
                // under the name underline.
                if (!mShowHistory) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    mHistorySwitch.setImageResource(R.drawable.buttn_shouinlogin);
                    showHistoryNameWindow(mNameUnderline);
                } else {
                    if (mPopupWindow != null && mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                    }
                    mName.requestFocus();
                    mHistorySwitch.setImageResource(R.drawable.buttn_kaiinlogin);
                }
                // The flag is read back from the popup itself instead of being toggled, so it
                // stays true only if the popup really opened.
                mShowHistory = mPopupWindow != null && mPopupWindow.isShowing();
            }
        });
        mHasFocusPassword = false;
        mPasswordUnderline = (ImageView) findViewById(R.id.password_underline);
        mPasswordImage = (ImageView) findViewById(R.id.password_image);
        mPassword = (EditText) findViewById(R.id.password);
        mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mHasFocusPassword = hasFocus;
                changeLoginState();
                if (hasFocus) {
                    // This reads the live text instead of mHasPasswordString, so the button
                    // matches the field's current content.
                    if (mPassword.getText().toString().isEmpty()) {
                        mDeletePwdBtn.setVisibility(View.GONE);
                    } else {
                        mDeletePwdBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    mDeletePwdBtn.setVisibility(View.GONE);
                }
            }
        });
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mHasPasswordString = s.length() > 0;
                changeLoginState();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!mHasPasswordString) {
                    mDeletePwdBtn.setVisibility(View.GONE);
                } else {
                    if (mHasFocusPassword) {
                        mDeletePwdBtn.setVisibility(View.VISIBLE);
                    } else {
                        mDeletePwdBtn.setVisibility(View.GONE);
                    }
                }
            }
        });
        mPasswordSwitch = (ImageView) findViewById(R.id.password_switch);
        mPasswordSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between a visible-password and a masked input type, changing the eye
                // icon to match. Then the field is focused and the caret moved to the end of the
                // text.
                mShowPassword = !mShowPassword;
                if (mShowPassword) {
                    mPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    mPasswordSwitch.setImageResource(R.drawable.buttn_password_cansee);
                } else {
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPasswordSwitch.setImageResource(R.drawable.buttn_password_notcansee);
                }
                mPassword.requestFocus();
                mPassword.setSelection(mPassword.getText().length());
            }
        });
        mLogin = (TextView) findViewById(R.id.login);
        // Disabled until both fields hold text, as changeLoginState enforces.
        mLogin.setEnabled(false);
        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the name is trimmed. The password is sent exactly as typed.
                String loginName = mName.getText().toString().trim();
                // accept a mobile number, an e-mail address or an account number
                if (!loginName.matches("^1\\d{10}$")
                        && !loginName.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")
                        && !loginName.matches("^[a-zA-Z][a-zA-Z0-9_-]{5,51}$")) {
                    Toast.makeText(LoginYdtActivity.this, getString(R.string.login_input_correct_account_name), Toast.LENGTH_SHORT).show();
                } else {
                    LoginAccount(mName.getText().toString().trim(), mPassword.getText().toString(), 2, "");
                }
            }
        });
        TextView findPassword = (TextView) findViewById(R.id.find_password);
        findPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginYdtActivity.this, FindPasswordActivity.class);
                startActivityForResult(intent, REQUEST_FIND_PASSWORD);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        TextView loginGuest = (TextView) findViewById(R.id.quick_look);
        loginGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guest login skips the name check and sends a fixed name, an empty password and
                // account type 1.
                LoginAccount("LOCAL_GUEST_ACCOUNT@HBYDT", "", 1, "");
            }
        });

        Button qqBtn = (Button) findViewById(R.id.btn_qq);
        qqBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginByQQ();
            }
        });
        wxBtn = (Button) findViewById(R.id.btn_wechat);
        wxBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginByWX();
            }
        });

        Button wbBtn = (Button) findViewById(R.id.btn_sina);
        wbBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginBySina();
            }
        });

        mDeleteNameBtn = findViewById(R.id.delete_btn);
        mDeleteNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mName.setText("");
            }
        });

        mDeletePwdBtn = findViewById(R.id.delete_psd_btn);
        mDeletePwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPassword.setText("");
            }
        });

        // Opens the help page, passing the page index and title as extras.
        findViewById(R.id.login_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(LoginYdtActivity.this, ActivityFAQHtml2.class);
                intent.putExtra("index", "guide_me_login");
                intent.putExtra("title",getString(R.string.login_help));
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        // Syncs the icons and login button with the starting flags before any event arrives.
        changeLoginState();
    }

    void initHistoryName() {
        // The saved list is filtered in place with the iterator, so only ACCOUNT_TYPE_HB_YDT
        // entries remain.
        list = mAccount.getSavedAccountInfos();
        for (Iterator<AccountInfo> i = list.iterator(); i.hasNext(); ) {
            if (AccountInfo.ACCOUNT_TYPE_HB_YDT != i.next().accountType) {
                i.remove();
            }
        }
        // With no saved names the switch is made INVISIBLE, not GONE, so it still takes up its
        // space in the layout.
        if (list.isEmpty()) {
            mHistorySwitch.setVisibility(View.INVISIBLE);
        } else {
            mHistorySwitch.setVisibility(View.VISIBLE);
            // Prefills the first saved account. The name goes in before the password because the
            // name watcher clears the password. Both flags are set directly as well.
            AccountInfo firstAccountInfo = list.get(0);
            mName.setText(firstAccountInfo.loginName);
            mName.setSelection(firstAccountInfo.loginName.length());
            mHasNameString = true;
            mPassword.setText(firstAccountInfo.loginPassword);
            mHasPasswordString = true;
        }
    }

    /**
     * Icons are highlighted when a field has text or focus, underlines only while the field is
     * focused, and login needs text in both fields. Example: an empty focused name and password
     * "x" give a highlighted name icon and underline, a highlighted password icon, and a disabled
     * button.
     */
    void changeLoginState() {
        mNameImage.setSelected(mHasNameString || mHasFocusName);
        mNameUnderline.setSelected(mHasFocusName);
        mPasswordImage.setSelected(mHasPasswordString || mHasFocusPassword);
        mPasswordUnderline.setSelected(mHasFocusPassword);
        mLogin.setEnabled(mHasNameString && mHasPasswordString);
    }

    /**
     * All logins go through here: the manager performs the login and reports through
     * FinishCallback. An error of 0 means success, which closes this screen and opens
     * MainActivity. Any other code is turned into a message by ManagerError.
     */
    void LoginAccount(final String loginName, final String loginPassword, final int accountType, final String avatarUrl) {
        final PromptDialog dlg = PromptDialog.show(this, R.string.login_logining, false);
        if ((mAccount.getCurrentAccount()).isLogined()) {
            // A logged-in account is logged out first. The main thread does not wait: the login
            // starts again from the logout callback, which runs on the UI thread.
            mAccount.logoutAccount(new FinishCallback() {
                public void onFinish(int error, Object tag) {
                    // The first prompt is closed before the retry, because the retry shows its
                    // own.
                    dlg.dismiss();
                    LoginAccount(loginName, loginPassword, accountType, avatarUrl);
                }
            }, null);
            return;
        }//先登出在登入
        mAccount.loginAccount(loginName, loginPassword, accountType, avatarUrl, new FinishCallback() {
            @Override
            public void onFinish(int error, Object tag) {
                dlg.dismiss();
                if (error == 0) {
                    finish();
                    startActivity(new Intent(LoginYdtActivity.this, MainActivity.class));
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    String errorMessage = ManagerError.getErrorMessage(LoginYdtActivity.this, error);
                    Toast.makeText(LoginYdtActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }, null);
    }

    /**
     * Obtained in onCreate and used for every social sign-in and for forwarding activity results.
     */
    UMShareAPI mShareAPI;

    public void loginByQQ() {
        SHARE_MEDIA platform = SHARE_MEDIA.QQ;
        mShareAPI.doOauthVerify(this, platform, mumAuthListener);
    }

    public void loginByWX() {
        SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;
        mShareAPI.doOauthVerify(this, platform, mumAuthListener);
    }

    public void loginBySina() {
        SHARE_MEDIA platform = SHARE_MEDIA.SINA;
        // Only the Sina flow shows an authorizing prompt, which is stored in the SDK's
        // Config.dialog before authorization starts.
        PromptDialog dialog =PromptDialog.show(this, getResources().getString(R.string.login_authorizeing), false);
        Config.dialog =dialog;
        mShareAPI.doOauthVerify(this,platform, mumAuthListener);
    }

    /**
     * Shared by all three social buttons. onComplete chooses, per platform, which profile keys to
     * read and which account type to use. It keeps them in this listener's fields, and the inner
     * profile listener reads them once the profile arrives.
     */
    UMAuthListener mumAuthListener = new UMAuthListener() {

        String profileOpenid = "";
        String profileNickname = "";
        String profileImageUrl = "";
        int accountType;

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            switch (platform) {
                case SINA:
                    profileOpenid = "uid";
                    profileNickname = "screen_name";
                    profileImageUrl = "profile_image_url";
                    accountType = AccountInfo.ACCOUNT_TYPE_SINA_WEIBO;
                    break;
                case QQ:
                    profileOpenid = "openid";
                    profileNickname = "screen_name";
                    profileImageUrl = "profile_image_url";
                    accountType = AccountInfo.ACCOUNT_TYPE_TENCENT_QQ;
                    break;
                case WEIXIN:
                    profileOpenid = "openid";
                    profileNickname = "nickname";
                    profileImageUrl = "headimgurl";
                    accountType = AccountInfo.ACCOUNT_TYPE_TENCENT_WECHAT;
                    break;
                // Any platform other than the three handled ones stops here with a failure toast
                // and no profile query.
                default:
                    Toast.makeText(LoginYdtActivity.this, getResources()
                            .getString(R.string.login_licensing_fail), Toast.LENGTH_LONG).show();
                    return;
            }
            mShareAPI.getPlatformInfo(LoginYdtActivity.this, platform, new UMAuthListener() {
                @Override
                public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                    String openId = "";
                    String nickname = "";
                    String avatarUrl = "";
                    // If the profile map is null, all three values stay empty strings. A missing
                    // key makes the value null.
                    if (null != data) {
                        openId = data.get(profileOpenid);

                        nickname = data.get(profileNickname);

                        avatarUrl = data.get(profileImageUrl);
                    }
                    // The nickname is passed as the login name and the platform's open id as the
                    // password, with the avatar URL.
                    LoginAccount(nickname, openId, accountType, avatarUrl);
                }

                @Override
                public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                    Toast.makeText(LoginYdtActivity.this, getResources()
                            .getString(R.string.login_licensing_fail), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onCancel(SHARE_MEDIA platform, int action) {
                    Toast.makeText(LoginYdtActivity.this, getResources()
                            .getString(R.string.login_licensing_cancel), Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            Toast.makeText(LoginYdtActivity.this, getResources().
                    getString(R.string.login_licensing_fail), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            Toast.makeText(LoginYdtActivity.this, getResources().
                    getString(R.string.login_licensing_cancel), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * A new popup is built on each opening, sized to the full width and to its content's height,
     * and shown under the given anchor view.
     */
    void showHistoryNameWindow(View view) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.history_name_list, null);
        ListView mHistoryNameList = (ListView) contentView.findViewById(R.id.name_list);
        AccountAdapter adapter = new AccountAdapter(list);
        mHistoryNameList.setAdapter(adapter);
        mPopupWindow = new PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        // Not focusable, so the login form keeps the focus. Outside-touchable, so a touch outside
        // the list reports ACTION_OUTSIDE to the interceptor below.
        mPopupWindow.setFocusable(false);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Records when the outside touch happened, so the switch's click handler can
                // detect that the same tap already closed the list. Returning false keeps the
                // default handling.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mHistoryOutsideTouchTime = event.getEventTime();
                }
                return false;
            }
        });
        mPopupWindow.showAsDropDown(view);
        // Runs however the popup closes: by an outside touch, by the switch, or by a row.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mHistorySwitch.setImageResource(R.drawable.buttn_kaiinlogin);
                mShowHistory = false;
            }
        });
        mHistoryNameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that reach the activity itself, not consumed by a child view, hide the
        // keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                mManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }


    /**
     * Rows of the saved-name popup. Each row can fill the form with its account or delete that
     * account from the saved list.
     */
    class AccountAdapter extends BaseAdapter {
        final List<AccountInfo> mAccountList;

        AccountAdapter(List<AccountInfo> list) {
            // A null list fails here with a JUnit assertion error, so the adapter is never built
            // without a list.
            Assert.assertNotNull(list);
            mAccountList = list;
        }

        public int getCount() {
            return mAccountList == null ? 0 : mAccountList.size();
        }

        public Object getItem(int position) {
            // Positions outside 0 to count-1 give null, as does a null list.
            return mAccountList == null || position < 0 || position >= getCount() ? null : mAccountList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final AccountInfo accountInfo = (AccountInfo) getItem(position);
            if (null == accountInfo) {
                return null;
            }
            // Recycled rows are reused, so the tag and both click listeners are set again on every
            // bind to point at the current account.
            if (null == convertView) {
                convertView = LayoutInflater.from(LoginYdtActivity.this).inflate(R.layout.item_account_name, null);
            }
            TextView accountName = (TextView) convertView.findViewById(R.id.account_name);
            if (null != accountInfo) {
                accountName.setText(accountInfo.loginName);
            }
            ImageView deleteAccountName = (ImageView) convertView.findViewById(R.id.delete_account_name);
            deleteAccountName.setTag(accountInfo);
            deleteAccountName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountInfo accountInfo = (AccountInfo) v.getTag();
                    if (accountInfo != null) {
                        // Deleting the account currently in the name field, compared
                        // case-insensitively, also clears both fields.
                        if (accountInfo.loginName.equalsIgnoreCase(mName.getText().toString())) {
                            mName.getText().clear();
                            mPassword.getText().clear();
                        }
                        // The account is removed both from storage and from this adapter's list,
                        // and the popup closes once the list is empty.
                        mAccount.deleteSavedAccountInfo(accountInfo);
                        mAccountList.remove(accountInfo);
                        if (null == mAccountList || mAccountList.size() < 1) {
                            if (null != mPopupWindow && mPopupWindow.isShowing()) {
                                mPopupWindow.dismiss();
                            }
                        }
                        // initHistoryName reloads the activity's list field from storage and
                        // refills the form with the first remaining account, or hides the switch
                        // if none are left. The adapter keeps the list it was built with.
                        initHistoryName();
                        notifyDataSetChanged();
                        // The toast joins the deletion message with the account's login name.
                        String text = v.getContext().getResources().getString(R.string.login_delete_account) + accountInfo.loginName;
                        Toast t = Toast.makeText(v.getContext(), text, Toast.LENGTH_SHORT);
                        t.show();
                    }
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking a row closes the popup and fills the name before the password,
                    // because setting the name clears the password. mShowHistory is set to
                    // match the closed popup.
                    mPopupWindow.dismiss();
                    AccountInfo selected = (AccountInfo) getItem(position);
                    if (null != selected) {
                        mName.setText(selected.loginName);
                        mName.setSelection(selected.loginName.length());
                        mPassword.setText(selected.loginPassword);
                        mShowHistory = false;
                    }
                }
            });
            return convertView;
        }
    }

}
