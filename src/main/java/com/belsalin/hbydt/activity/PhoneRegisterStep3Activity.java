/*
 * Runs the last step of phone registration or password recovery. It reads the phone number, user
 * name, user id, server token and mode from the launching intent, asks for a new password twice
 * and submits it through YdtSDK on a worker thread. parseSetPasswordXMLRet reduces the raw reply
 * to an internal status, and setPasswordFinishToast either opens LoginYdtActivity with the new
 * credentials or picks an error message. closePromptDialog hands the outcome back to the main
 * thread through mHandler to dismiss the progress dialog. Two TextChangedWatcher instances keep
 * the submit button enabled only while both password fields hold text.
 */
package com.belsalin.hbydt.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.login.LoginYdtActivity;
import com.belsalin.hbydt.widget.PromptDialog;
import com.belsalin.ydtsdk.CommonMethod;
import com.belsalin.ydtsdk.YdtSDK;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * PhoneRegisterStep3Activity class
 * Existing user or new user set password.
 */
public class PhoneRegisterStep3Activity extends Activity {
    
    private final String TAG = "PhoneRegisterStep3Activity";
    
    //It's the user's phone number
    private String mPhoneNum;
    
    //This is user's name.
    private String mUserName;
    
    //The password is entered twice, in order to ensure that users do not key in a wrong password.
    private EditText mInputPassword, mAgainInputPassword;
        
    // The back layout to return to the previous activity
    private LinearLayout mBack;
    
    // The title of activity TextView
    private TextView mTitle;
    
    // Enabled only when both password fields are filled in
    private Button mSetPassword;
    
    /**
     * Created on the main thread in onCreate, so runnables posted from the worker thread in
     * closePromptDialog run on the UI thread. It stays null if onCreate returns early.
     */
    private Handler mHandler;
    
    /**
     * Shown before the network request starts and dismissed only through closePromptDialog, on
     * success and on each failure path.
     */
    private PromptDialog mProgressDialog;
    
    //User ID
    private String mUserId;
    
    //Valid token in the server
    private String mToken;
    
    //Register or find password
    private boolean mIsRegister;
    
    /**
     * Holds the confirmed password so the success branch of setPasswordFinishToast can pass it on
     * to the login screen after the request finishes.
     */
    private String mPassword;
    private String mRegetAuthcode;
    private TextView mSetPasswordTip;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ydt_phone_register_step3);
        PushAgent.getInstance(this).onAppStart();
        
        Intent intent = getIntent();
        if(null != intent) {
            mPhoneNum = intent.getStringExtra("register_phone");
            mUserName = intent.getStringExtra("user_name");
            mUserId = intent.getStringExtra("user_id");
            mToken = intent.getStringExtra("user_token");              
            // A missing flag defaults to true, so the screen is treated as registration unless the
            // caller asks for password recovery. In initUI this only changes the title text.
            mIsRegister = intent.getBooleanExtra("is_register", true);  
            // An empty value in any of the four extras stops setup here. The layout is then shown
            // without listeners, the dialog or mHandler.
            if(mPhoneNum.equals("") || mUserName.equals("") || mToken.equals("") || mUserId.equals("")) {
                return;
            }
            mHandler = new Handler();
            initUI();
        }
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
    }
   
    /**
     * Initialize the UI layout
     */
    private void initUI() {
        // The dialog is created once per screen and reused for every submit attempt.
        mProgressDialog = new PromptDialog(this);
        mProgressDialog.setPromptText(getResources().getString(R.string.seting_password));
        mBack = (LinearLayout)findViewById(R.id.back_layout);
        mTitle = (TextView)findViewById(R.id.title);
        if(mIsRegister) {
            mTitle.setText(getResources().getString(R.string.title_register));
        } else {
            mTitle.setText(getResources().getString(R.string.title_find_password));
        }
        mInputPassword = (EditText)findViewById(R.id.input_password);
        mAgainInputPassword = (EditText)findViewById(R.id.reinput_password);
        mSetPassword = (Button)findViewById(R.id.set_password);
        
        String mSetPasswordTipString = getResources().getString(R.string.set_password_description);
              
        // Each watcher remembers which field it is attached to. afterTextChanged uses this to know
        // which field's text arrives as s and which field to read directly.
        TextChangedWatcher textChangedWatcher;
        textChangedWatcher = new TextChangedWatcher(R.id.input_password);
        mInputPassword.addTextChangedListener(textChangedWatcher);
        textChangedWatcher = new TextChangedWatcher(R.id.reinput_password);
        mAgainInputPassword.addTextChangedListener(textChangedWatcher);
        
        /**
         * Click on the return button function that associates
         */
        mBack.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    
        mSetPassword.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                setPasswordForNewUser();
            }
        });
    }
    
    /**
     * Text content change listening
     *
     */
    private class TextChangedWatcher implements TextWatcher {
        
        private int id;
        
        public TextChangedWatcher(int id) {
            this.id = id;
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            //The complete button can only be clicked when both input boxes have content
            if(id == R.id.reinput_password) {
                // Example: the first field holds "abc" and the second is cleared to "", so s is
                // empty and the button is disabled.
                if(!s.toString().equals("") && !mInputPassword.getText().toString().equals("")) {
                    mSetPassword.setEnabled(true);
                } else {
                    mSetPassword.setEnabled(false);
                }
            } else {
                // The same rule applies to edits in the first field, with the roles of the two
                // fields swapped.
                mSetPassword.setEnabled(!s.toString().equals("") && !mAgainInputPassword.getText().toString().equals(""));
            }
        }
    }
    
    /**
    * If you are a new user, you need to set your password
    */
    @SuppressLint("NewApi")
    private void setPasswordForNewUser() {
        // The second field's text becomes mPassword; the first field is only used for the match
        // check.
        String inputPassword = mInputPassword.getText().toString();
        mPassword = mAgainInputPassword.getText().toString();
        // The button is normally disabled while either field is empty, but the check is repeated
        // here before any request is made.
        if(inputPassword.equals("") || mPassword.equals("")) {
            Toast.makeText(this, getResources().getString(R.string.user_name_or_psd_is_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // A mismatch clears both fields, which through the watchers also disables the button until
        // both are refilled.
        if(!inputPassword.equals(mPassword)) {
            mInputPassword.setText("");
            mAgainInputPassword.setText("");
            Toast.makeText(this, getResources().getString(R.string.two_input_password_is_not_same),
                    Toast.LENGTH_SHORT).show();
            return;
        }
     
        mProgressDialog.show();
        // The SDK call runs off the main thread. Every outcome, including an exception, ends in
        // closePromptDialog, so the dialog is dismissed each time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String retXmlStr = YdtSDK.getInstance().setAccountPassword(mUserId, 
                            mToken, mPassword);
                    // A non-numeric code makes Integer.parseInt throw, which lands in the catch
                    // below and shows the unknown-exception message instead of a status-based one.
                    int result = parseSetPasswordXMLRet(retXmlStr);
                    setPasswordFinishToast(result);
                } catch(Exception e) {
                    e.printStackTrace();
                    closePromptDialog(false, R.string.unknown_exception);
                }
            }
        }).start();
    }
    
    /**
     * Parse set password return information.
     * 
     * @param xmlRet the xml content.
     * @return the value that stands for the analysis status.
     */
    private int parseSetPasswordXMLRet(String xmlRet) {
        // No value gives -20, code 0 gives 0, code -3 gives -13 and any other number gives -12.
        // For example, a reply containing <Code>-3</Code> yields -13, which setPasswordFinishToast
        // reports as an expired token.
        String strStartSet = "<Code>";
        String strStopSet = "</Code>";
        String statusSet = CommonMethod.getValueOfKey(xmlRet, strStartSet, strStopSet);
        if(null == statusSet || statusSet.equals("")){
            return -20;
        } else if(Integer.parseInt(statusSet) == 0) {
            return 0;
        } else if(-3 == Integer.parseInt(statusSet)) {
            return -13;
        }
        return -12;
    }
    
    /**
     * Set the Toast content according to the return state 
     * 
     * @param result set password status return.
     */
    private void setPasswordFinishToast(int result) {
        // Called from the worker thread. Only the dialog and toast work is moved to the main
        // thread by closePromptDialog; the success case starts LoginYdtActivity directly and does
        // not finish this screen.
        switch(result) {
            case 0:
                closePromptDialog(true, 0);
                Intent intent = new Intent(PhoneRegisterStep3Activity.this, LoginYdtActivity.class);
                // The login screen receives the account name and the new password under
                // "accountName" and "accountPsw".
                Bundle bundle = new Bundle();
                bundle.putString("accountName", mUserName);
                bundle.putString("accountPsw", mPassword);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case -13:
                closePromptDialog(false, R.string.token_time_out);
                break;   
            case -12:
                closePromptDialog(false, R.string.parameter_is_wrong);
                break;
            case -20:
                closePromptDialog(false, R.string.unknown_error);
                break;
            // Any status outside the four produced by parseSetPasswordXMLRet falls back to the
            // same message as -20.
            default:
                closePromptDialog(false, R.string.unknown_error);
                break;
        }
    }
    
    /**
     * Close Progress Dialog.
     * 
     * @param setSuccess whether setting the password succeeded.
     * @param resId the message shown when it failed.
     */
    private void closePromptDialog(final boolean setSuccess, final int resId) {
        // Posting through mHandler moves the dismissal and toast onto the main thread, since this
        // method is reached from the worker thread.
        mHandler.post(new Runnable() {
            
            @Override
            public void run() {
                mProgressDialog.dismiss();
                // resId is ignored on success, which is why the success path passes 0.
                if(!setSuccess) {
                    Toast.makeText(PhoneRegisterStep3Activity.this, 
                            getResources().getString(resId), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
