/*
 * Lets the user type a problem description and mails it to a fixed support address. Submitting
 * first checks for a network connection through NetworkStateReceiver and rejects a blank
 * description. It then builds a Mail with the screen title as subject and the description as body,
 * and sends it on a new thread whose outcome is only logged. The activity registers itself with
 * CrashApplication when created and removes itself when destroyed.
 */
package com.belsalin.hbydt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.Mail;
import com.belsalin.hbydt.NetworkStateReceiver;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.application.CrashApplication;
import com.belsalin.ydtsdk.CommonMethod;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * QuestionFeedbackActivity class
 * Users can feedback the difficult problems they encounter in using the process to the developer of the application.
 */
public class QuestionFeedbackActivity extends Activity implements View.OnClickListener {

    private final String TAG = "QuestionFeedbackActivity";
    
    // The back layout to return to main page.
    private LinearLayout mBack;
    
    // Activity title TextView
    private TextView mActivityTitle;
    
    // Question description content.
    private EditText mQuestionDescription;
    
    /**
     * The submit button and the back layout both route to this activity's onClick, which tells
     * them apart by view id.
     */
    private Button mSubmit;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_feedback);
        PushAgent.getInstance(this).onAppStart();
        // Paired with deleteActivity in onDestroy, so the application's activity list holds this
        // screen only while it exists.
        CrashApplication.getCrashApplicationInstance().addActivity(this);
        initUIControl();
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
        CrashApplication.getCrashApplicationInstance().deleteActivity(this);
    }
    
    /**
     * Initialize the UI
     */
    private void initUIControl() {
        mBack = (LinearLayout)findViewById(R.id.back_layout);
        mBack.setOnClickListener(this);
        mActivityTitle = (TextView)findViewById(R.id.title);
        // The mail subject is read back from this title, so changing this text changes the subject
        // of every submitted mail.
        mActivityTitle.setText(getResources().getString(R.string.question_feedback));
        mQuestionDescription = (EditText)findViewById(R.id.question_description);
        mSubmit = (Button)findViewById(R.id.submit);
        mSubmit.setOnClickListener(this);
    }
    
    private final String USER = "support@mail.example"; 
    private final String PASSWORD = "MAIL_PASSWORD_PLACEHOLDER";
    
    private void sendQuestionDescription() {
        NetworkStateReceiver networkStateReceiver = new NetworkStateReceiver();
        int networkType = networkStateReceiver.getNetworkClassState(this);
        
        // 0 means no network is available
        if(0 == networkType) {
            CommonMethod.toast(this, R.string.network_error, Toast.LENGTH_SHORT);
            return;
        }
        
        String des =  mQuestionDescription.getText().toString();
        // trim makes a whitespace-only description count as empty, while the body set below keeps
        // the original untrimmed text.
        if(des.trim().equals("")) {
            CommonMethod.toast(this, R.string.question_description, Toast.LENGTH_SHORT);
            return;
        }
        
        // Declared final so the sending thread below can use it.
        final Mail email = new Mail(USER, PASSWORD);
         
        String[] toArr={ "support@mail.example" };
        email.setTo(toArr);
        email.setFrom(USER);
        email.setSubject(mActivityTitle.getText().toString());
        email.setBody(mQuestionDescription.getText().toString());

        // Sending runs off the main thread, and its success or failure only reaches the log, not
        // the user.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(email.send()) {
                        Log.e(TAG, "Email was sent successfully.");
                    } else {
                        Log.e(TAG, "Email was not sent.");
                    }
                } catch(Exception e) {
                    Log.e(TAG, "Could not send email", e);
                }
            }
        }).start();
        
        // The success toast and finish run as soon as the thread has started, without waiting for
        // the send result.
        CommonMethod.toast(this, R.string.submit_sucess, Toast.LENGTH_SHORT);
        finish();
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.back_layout:
                finish();
                break;
            case R.id.submit:
                sendQuestionDescription();
                break;
            default:
                break;
        }
    }

}
