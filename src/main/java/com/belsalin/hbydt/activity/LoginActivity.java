/*
 * Runs the login screen for the service account, a QQ account or a credential-free browse mode,
 * and turns each outcome into UI updates. The account and password login checks the network, the
 * fields and, after repeated failures, a captcha before handing the request to YDTService. The QQ
 * path uses the Tencent SDK in two callback stages before passing the nickname and openid on. Each
 * path reports its result through the "com.hbydt.message.YDTLoginFinish" broadcast, which
 * LoginReceiver forwards to ydtLoginFinish. That method posts messages to LoginActivityHandler,
 * which toggles the captcha or shows errors. On success it opens MainActivity instead. Saved
 * accounts loaded from the service feed both the autocomplete list and a name-to-password map.
 */
package com.belsalin.hbydt.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsalin.hbydt.AuthCode;
import com.belsalin.hbydt.NetworkStateReceiver;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.application.CrashApplication;
import com.belsalin.hbydt.service.YDTService;
import com.belsalin.hbydt.widget.PromptDialog;
import com.belsalin.ydtsdk.CommonMethod;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on every control itself and handles picks from the account-name dropdown list.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private final String TAG = "LoginActivity";

    /**
     * Static, so the count is shared by every instance of this activity in the process and
     * survives the activity being recreated. Results -12 and -20 raise it and success resets it to
     * 0. Once it reaches LOGIN_FAIL_MAX_COUNT, the captcha row is shown.
     */
    private static int mLoginFailCount = 0;
    private final int LOGIN_FAIL_MAX_COUNT = 3;
    /**
     * Message codes for LoginActivityHandler: one toggles the captcha row from a failure count,
     * the other shows an error toast.
     */
    private final int MODIFY_AUTHCODE_VISIBLE_MSG = 256;
    private final int LOGIN_ERROR_MSG = 512;

    private ImageView mQQLogin;
    private ImageView mAuthCodeImg;

    private AutoCompleteTextView mUserName;
    private EditText mUserPassword;
    private EditText mAuthCode;
    private Button mYDTLogin;
    private Button mRegister;
    private Button mFindPassword;
    private LinearLayout mRefreshAuthCode;
    private FrameLayout mQuickLook;
    private RelativeLayout mAuthcodeInfoLayout;

    private NetworkStateReceiver mNetworkStateReceiver;
    private LoginActivityHandler mHandler;
    private PromptDialog mPromptDialog;

    private AutoCompleteTextViewAdapter mUserAdapter;
    private List<String> mAllUserName;
    private Map<String, String> mAllUser;

    private Tencent mTencent = null;
    /**
     * Selects the stage of the QQ flow. True means the next onComplete carries the login response;
     * false means it carries the user-info response.
     */
    private boolean mIsQQLogin = true;
    private UserInfo mQQUserInfo = null;
    private String mQQOpenID = "";
    private String mQQToken = "";
    private String mQQNickName = "";
    private final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private AuthCode mAuthCodeProduct = AuthCode.getInstance();

    private YDTService mYDTService = null;
    private LoginReceiver mLoginReceiver = null;

    /**
     * True from the moment a login request is sent until ydtLoginFinish runs, so onResume can show
     * the progress dialog again.
     */
    private boolean mIsLogining = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        PushAgent.getInstance(this).onAppStart();

        // Fetched before the views are set up because initUserInfo and all three login paths need
        // it; when null, no accounts load and no login is sent.
        mYDTService = CrashApplication.getCrashApplicationInstance().getMyYDTService(this);
        initUIControl();
        CrashApplication.getCrashApplicationInstance().addActivity(this);
        // The dialog cannot be cancelled, so it stays up until the handler's error case or the
        // success path in ydtLoginFinish dismisses it.
        mPromptDialog = new PromptDialog(this);
        mPromptDialog.setDialogMessage(getResources().getString(R.string.logining));
        mPromptDialog.setCancelable(false);
        mHandler = new LoginActivityHandler();
        mNetworkStateReceiver = new NetworkStateReceiver();
        mTencent = Tencent.createInstance(QQ_APP_ID, this);
        // Registered here and unregistered in onDestroy, so a login result is still received while
        // the activity is paused, for example behind the QQ authorization screen.
        mLoginReceiver = new LoginReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.hbydt.message.YDTLoginFinish");
        registerReceiver(mLoginReceiver, filter);

        // Must exist before the setText calls below, because the text watcher added in
        // initUIControl reads mAllUser on every change.
        mAllUserName = new ArrayList<String>();
        mAllUser = new HashMap<String, String>();
        
        // Extras can prefill the account. At this point mAllUser is still empty, so setting the
        // name does not overwrite the password set just after it.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
        	mUserName.setText(bundle.getString("accountName", ""));
        	mUserPassword.setText(bundle.getString("accountPsw", ""));
        }
        // Because a prefilled field counts as input, initUserInfo keeps these values instead of
        // loading the first saved account.
        initUserInfo();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
        // The alternative login options, including QQ, are visible only when the app language is
        // zh_CN.
        if (CrashApplication.getCrashApplicationInstance().getLanguage(LoginActivity.this)
                .equals("zh_CN")) {
            ((LinearLayout)findViewById(R.id.other_login_method)).setVisibility(View.VISIBLE);
        } else {
            ((LinearLayout)findViewById(R.id.other_login_method)).setVisibility(View.GONE);
        }
        // Brings the progress dialog back if a request is still running when the screen returns,
        // such as after QQ authorization.
        if (mIsLogining) {
            mPromptDialog.show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CrashApplication.getCrashApplicationInstance().deleteActivity(this);
        unregisterReceiver(mLoginReceiver);
    }

    private void initUIControl() {

        mQQLogin = (ImageView)findViewById(R.id.qq_login);

        mUserName = (AutoCompleteTextView)findViewById(R.id.user_name);
        mUserPassword = (EditText)findViewById(R.id.user_password);
        mAuthCode = (EditText)findViewById(R.id.authcode);
        mAuthCodeImg = (ImageView)findViewById(R.id.authcode_image);
        mRefreshAuthCode = (LinearLayout)findViewById(R.id.refresh);
        mAuthcodeInfoLayout = (RelativeLayout)findViewById(R.id.authcodeinfo);
        mYDTLogin = (Button)findViewById(R.id.login);
        mRegister = (Button)findViewById(R.id.free_register);
        mFindPassword = (Button)findViewById(R.id.find_password);
        mQuickLook = (FrameLayout)findViewById(R.id.video_square);

        // A threshold of 1 lets the dropdown appear after the first typed character.
        mUserName.setThreshold(1);
        mUserName.setOnItemClickListener(this);
        mUserName.addTextChangedListener(new OnUserNameEditTextWatcher());

        mUserPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mQQLogin.setOnClickListener(this);
        mRefreshAuthCode.setOnClickListener(this);

        mYDTLogin.setOnClickListener(this);
        mRegister.setOnClickListener(this);
        mFindPassword.setOnClickListener(this);
        mQuickLook.setOnClickListener(this);
        // Shows "v" followed by the installed versionName. If the package lookup fails, the error
        // is only logged and the label keeps its layout text.
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            TextView appVersion = (TextView)findViewById(R.id.app_version);
            appVersion.setText("v" + packInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads each saved account, from index 0 to getUserCounts() - 1, as a [name, password] pair.
     * Every pair goes into mAllUser and mAllUserName. With a duplicate name, the map keeps the
     * last password while the list holds the name twice.
     */
    private void initUserInfo() {
        if (mYDTService != null) {

            String userName = mUserName.getText().toString();
            String userPwd = mUserPassword.getText().toString();
            // True when either field already has text. Then the first saved account does not
            // replace the caller's input.
            boolean isHaveInput = (!userName.equals("") || !userPwd.equals("")) ? true : false;
            int userCount = mYDTService.getUserCounts();
            for (int i = 0; i < userCount; ++i) {
                String[] userInfo = new String[2];
                mYDTService.getUserInfo(i, userInfo);
                mAllUser.put(userInfo[0], userInfo[1]);
                mAllUserName.add(userInfo[0]);
                if (0 == i && !isHaveInput) {
                    // Setting the name triggers afterTextChanged, which finds this account in
                    // mAllUser and fills its password; the next line then sets the same password
                    // directly.
                    mUserName.setText(userInfo[0]);
                    mUserPassword.setText(userInfo[1]);
                }
            }
            // Built only when the service exists, so mUserAdapter stays null otherwise.
            mUserAdapter = new AutoCompleteTextViewAdapter(this);
            mUserName.setAdapter(mUserAdapter);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.qq_login:
                qqLogin();
                break;
            case R.id.refresh:
                // Replaces the captcha image with a new one from the shared AuthCode instance.
                Bitmap bm = AuthCode.getInstance().getBitmap();
                mAuthCodeImg.setImageBitmap(bm);
                break;
            case R.id.login:
                loginYDT(mUserName.getText().toString(), mUserPassword.getText().toString());
                break;
            case R.id.free_register:
                // For zh_CN the in-app phone registration flow opens. Any other language gets a
                // web view whose title and URL come from string resources.
                if (CrashApplication.getCrashApplicationInstance().getLanguage(LoginActivity.this)
                        .equals("zh_CN")) {
                    Intent phoneRegisterIntent = new Intent(this,
                            PhoneRegisterStep1Activity.class);
                    startActivity(phoneRegisterIntent);
                } else {
                    Intent webview = new Intent(this,
                            WebViewActivity.class);
                    webview.putExtra("web_view_title", getString(R.string.register));
                    webview.putExtra("web_view_url", getString(R.string.en_register_url));
                    startActivity(webview);
                }
                break;
            case R.id.find_password:
                if (CrashApplication.getCrashApplicationInstance().getLanguage(LoginActivity.this)
                        .equals("zh_CN")) {
                    Intent findPassword = new Intent(this,
                            FindPasswordStep1Activity.class);
                    startActivity(findPassword);
                } else {
                    Intent webview = new Intent(this,
                            WebViewActivity.class);
                    webview.putExtra("web_view_title", getString(R.string.find_password));
                    webview.putExtra("web_view_url", getString(R.string.en_find_password_url));
                    startActivity(webview);
                }
                break;
            case R.id.video_square:
                quickLook();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Copies the chosen name into the field; the text watcher then fills the matching saved
        // password.
        if (null == parent) {
            return;
        }

        // Guards against a position beyond the adapter's item count before reading the item.
        if (position < parent.getCount()) {
            BaseAdapter adapter = (BaseAdapter)parent.getAdapter();
            if (adapter != null) {
                mUserName.setText(adapter.getItem(position).toString());
            }
        }
    }

    // 点击登录按钮
    private void loginYDT(String userName, String userPassword) {
        // 网络不通
        if (0 == mNetworkStateReceiver
                .getNetworkClassState(this)) {
            // Checks run in order: network, user name, password, then captcha. Each failure shows
            // a toast and returns without contacting the service.
            CommonMethod.toast(this, R.string.network_error, -22);
            return;
        }

        if (userName.length() == 0) {
            CommonMethod.toast(this, R.string.user_name_is_empty, -12);
            return;
        }

        if (userPassword.length() == 0) {
            CommonMethod.toast(this, R.string.password_is_empty, -12);
            return;
        }

        // The captcha row becomes visible only after the failure count reaches
        // LOGIN_FAIL_MAX_COUNT. The input is compared case-insensitively, and an empty or wrong
        // entry also draws a new image.
        if (mAuthcodeInfoLayout.getVisibility() == View.VISIBLE) {
            String userAuthCode = mAuthCode.getText().toString();
            if (userAuthCode.length() == 0) {
                mAuthCodeImg.setImageBitmap(mAuthCodeProduct.getBitmap());
                CommonMethod.toast(this, R.string.authcode_is_empty, -23);
                return;
            }
            if (!userAuthCode.equalsIgnoreCase(mAuthCodeProduct.getCode())) { // 验证码错误
                // 生成新的验证码
                mAuthCodeImg.setImageBitmap(mAuthCodeProduct.getBitmap());

                CommonMethod.toast(this, R.string.authcode_is_error, -23);
                return;
            }
        }

        // The dialog and flag are set before the request because the result arrives later through
        // the broadcast. If the service is null, the click does nothing.
        if (mYDTService != null) {
            mPromptDialog.show();
            mIsLogining = true;
            mYDTService.handleLoginYDT(userName, userPassword);
        }
    }

    private void qqLogin() {
        if (mTencent == null) {
            return;
        }
        if (0 == mNetworkStateReceiver
                .getNetworkClassState(this)) {
            CommonMethod.toast(this, R.string.network_error, -22);
        } else {
            // Ends any existing QQ session so that every attempt goes through authorization again
            // with the "all" scope.
            if (mTencent.isSessionValid()) {
                mTencent.logout(this);
            }

            IUiListener listener = new BaseUiListener();
            try {

                // Set before the SDK opens its authorization screen, so the dialog comes back when
                // this activity resumes.
                mIsLogining = true;
                // 启动时显示同意授权页面
                mTencent.login(this, "all", listener);
            } catch (ActivityNotFoundException exception) {
                // Shown when the SDK cannot find an activity to start for authorization.
                CommonMethod.toast(this, R.string.no_install_browser, -20);
            }
        }
    }

    /**
     * Browse login sends no credentials and ends through the same broadcast and ydtLoginFinish
     * path as the other logins.
     */
    private void quickLook() {
        if (0 == mNetworkStateReceiver
                .getNetworkClassState(this)) {
            CommonMethod.toast(this, R.string.network_error, -22);
        } else {
            if (mYDTService != null) {
                mPromptDialog.show();
                mIsLogining = true;
                mYDTService.handleBrowseLogin();
            }
        }
    }

    /**
     * One listener class serves both QQ stages, and mIsQQLogin tells them apart. Errors and
     * cancellation leave the flag and dialog as they are.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            doComplete((JSONObject)response);
        }

        /**
         * Stage one stores openid and access_token, flips the flag and requests the profile with a
         * new listener. Stage two reads the nickname, flips the flag back to true for the next
         * attempt, and sends nickname and openid to the service.
         */
        protected void doComplete(JSONObject values) {
            if (mIsQQLogin) {
                mIsQQLogin = false;
                try {
                    mQQOpenID = (String)values.get("openid");
                    mQQToken = (String)values.get("access_token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mQQUserInfo = new UserInfo(LoginActivity.this, mTencent.getQQToken());
                mQQUserInfo.getUserInfo(new BaseUiListener());

            } else {
                mIsQQLogin = true;
                try {
                    mQQNickName = (String)values.get("nickname");
                    mPromptDialog.show();
                    if (mYDTService != null) {
                        Log.d("qqlogin", "doComplete qqlogin name2 : " + mQQNickName + " "
                                + mQQOpenID);
                        mYDTService.handleQQLogin(mQQNickName, mQQOpenID);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mPromptDialog.dismiss();
                }
            }
        }

        @Override
        public void onError(UiError e) {
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * Reads the outer activity's mAllUserName directly instead of holding a copy, so it reflects
     * whatever initUserInfo loaded.
     */
    private class AutoCompleteTextViewAdapter extends BaseAdapter implements Filterable {

        private Context mContext;
        private CompleteTextViewFilter filter;

        public AutoCompleteTextViewAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return null == mAllUserName ? 0 : mAllUserName.size();
        }

        @Override
        public Object getItem(int index) {
            // An out-of-range index returns an empty string rather than throwing.
            String userName = "";
            if (null != mAllUserName && index < mAllUserName.size()) {
                userName = mAllUserName.get(index);
            }
            return userName;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            TextView userName = null;
            // The row's TextView is stored as the view's tag, so a recycled row skips
            // findViewById.
            if (null == convertView) {
                convertView = layoutInflater.inflate(R.layout.item_user_name_autocompletetextview,
                        null);
                userName = (TextView)convertView.findViewById(R.id.user_name);
                convertView.setTag(userName);
            } else {
                userName = (TextView)convertView.getTag();
            }
            userName.setText(mAllUserName.get(position));
            return convertView;
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new CompleteTextViewFilter();
            }
            return filter;
        }

        private class CompleteTextViewFilter extends Filter {

            /**
             * Ignores the typed text and always returns the whole saved-name list, so the dropdown
             * shows every account whenever it opens.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                results.values = mAllUserName;
                results.count = mAllUserName.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A non-empty result refreshes the dropdown; an empty one marks the data invalid,
                // which closes it.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

        }
    }

    /**
     * Hides the dropdown while the user deletes text and restores it on typing, and fills the
     * password whenever the name matches a saved account.
     */
    private class OnUserNameEditTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
            int before = lengthBefore;
            int after = lengthAfter;
            // Deleting one character gives lengthBefore 1 and lengthAfter 0, so the adapter is
            // detached. Typing one character gives 0 and 1, so it is attached again.
            if (before > after) {
                if (mUserName.getAdapter() != null) {
                    mUserAdapter.notifyDataSetInvalidated();
                    mUserName.setAdapter(null);
                }
            } else {
                if (mUserName.getAdapter() == null) {
                    mUserName.setAdapter(mUserAdapter);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // An empty name or an empty account list leaves the password untouched. An exact name
            // match fills the saved password, and any other name clears it.
            if (!mUserName.getText().toString().equals("") && !mAllUser.isEmpty()) {
                String curName = mUserName.getText().toString();
                if (mAllUser.containsKey(curName)) {
                    mUserPassword.setText((mAllUser.get(curName)).toString());
                } else {
                    mUserPassword.setText("");
                }
            }
        }

    }

    /**
     * Runs on the main thread, so ydtLoginFinish, called from the broadcast receiver, routes its
     * UI changes through here.
     */
    private class LoginActivityHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MODIFY_AUTHCODE_VISIBLE_MSG:
                    // obj holds the boxed failure count. For example, 3 shows the captcha row with
                    // a new image, while 0 after a success hides it.
                    if (Integer.parseInt(msg.obj.toString()) >= LOGIN_FAIL_MAX_COUNT) {
                        mAuthcodeInfoLayout.setVisibility(View.VISIBLE);
                        mAuthCodeImg.setImageBitmap(mAuthCodeProduct.getBitmap());
                    } else {
                        mAuthcodeInfoLayout.setVisibility(View.GONE);
                    }
                    break;
                case LOGIN_ERROR_MSG:
                    // obj is a string resource id and arg1 is the result code, passed as the
                    // toast's third argument.
                    mPromptDialog.dismiss();
                    CommonMethod.toast(
                            LoginActivity.this,
                            Integer.parseInt(msg.obj.toString()), msg.arg1);
                default:
                    break;
            }
        }
    }

    private class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent) {
                return;
            }

            if (intent.getAction().equals("com.hbydt.message.YDTLoginFinish")) {
                // A missing result extra is treated as -20.
                int loginRet = intent.getIntExtra("result", -20);
                Log.d(TAG, "loginret: " + loginRet);
                ydtLoginFinish(loginRet);
            }
        }
    }

    /**
     * Maps a login result to UI actions and clears mIsLogining first. 0 resets the count, hides
     * the captcha, opens MainActivity and finishes. -22 reports the network without counting, and
     * any code not listed shows the unknown error without counting either.
     */
    private void ydtLoginFinish(int loginRet) {
        mIsLogining = false;
        Message msg = mHandler.obtainMessage();
        if (loginRet == 0) {
            mLoginFailCount = 0;
            msg.what = MODIFY_AUTHCODE_VISIBLE_MSG;
            // Autoboxed to Integer 0, which the handler reads back with parseInt on its text.
            msg.obj = mLoginFailCount;
            mHandler.sendMessage(msg);
            Intent mainIntent = new Intent(this, MainActivity.class);
            startActivity(mainIntent);
            // Closed before finish() so the dialog does not outlive this activity's window.
            mPromptDialog.dismiss();
            finish();
        } else {
            if (-22 == loginRet) {
            	msg.obj = R.string.network_is_unavailable;
                msg.arg1 = -22;
                msg.what = LOGIN_ERROR_MSG;
                mHandler.sendMessage(msg);
            } else if (-12 == loginRet) {
                // A parameter error counts as a failure. For example, with the count at 2, this
                // makes it 3, so the captcha appears and the parameter_error toast follows.
                mLoginFailCount++;
                // A separate Message is needed because msg is sent too. The visibility update is
                // queued first, so the handler processes it before the error toast.
                Message msg1 = new Message();
                msg1.what = MODIFY_AUTHCODE_VISIBLE_MSG;
                msg1.obj = mLoginFailCount;
                mHandler.sendMessage(msg1);
                msg.obj = R.string.parameter_error;
                msg.arg1 = -12;
                msg.what = LOGIN_ERROR_MSG;
                mHandler.sendMessage(msg);
            } else if (-20 == loginRet) {
                // The -20 result also counts toward the captcha threshold, through the same
                // two-message sequence as -12.
                mLoginFailCount++;
                Message msg1 = new Message();
                msg1.what = MODIFY_AUTHCODE_VISIBLE_MSG;
                msg1.obj = mLoginFailCount;
                mHandler.sendMessage(msg1);
                msg.obj = R.string.unknown_error;
                msg.what = LOGIN_ERROR_MSG;
                msg.arg1 = -20;
                mHandler.sendMessage(msg);

            } else {
                msg.obj = R.string.unknown_error;
                msg.what = LOGIN_ERROR_MSG;
                msg.arg1 = -20;
                mHandler.sendMessage(msg);
            }
        }
    }
}
