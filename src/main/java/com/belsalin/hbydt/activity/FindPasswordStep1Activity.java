/*
 * First step of password recovery: the user enters either a phone number or a user name, and
 * pressing next requests a check code on a background thread. Input that matches the phone pattern
 * is used directly. Any other input is sent to the SDK to look up the bound phone number, which is
 * read from the Code and Mobile tags of the XML reply. When the check code request returns Code 0,
 * PhoneRegisterStep2Activity is started with the phone number. The worker threads hand dialog and
 * toast work to closePrompDialog, which posts it to the Handler created in onCreate.
 */
package com.belsalin.hbydt.activity;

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
import com.belsalin.hbydt.widget.PromptDialog;
import com.belsalin.ydtsdk.CommonMethod;
import com.belsalin.ydtsdk.YdtSDK;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FindPasswordStep1Activity extends Activity implements View.OnClickListener
{
    /**
     * Page name reported to MobclickAgent in onResume and onPause.
     */
    private final String TAG = "FindPasswordStep1Activity";

    private PromptDialog mPromptDialog = null;   // 获取授权码对话框
    private Handler mHandler = null;

    private TextView mTitle = null;              // 标题
    private LinearLayout mBack = null;           // 返回
    private EditText mPhoneNum = null;           // 手机号
    private Button mNext = null;                 // 下一步
    /**
     * Phone number the check code is requested for. In the user-name branch it is written on the
     * worker thread and then read there by getAuthCode.
     */
    private String mPhoneNumStr = null;

    /**
     * activity 启动调用
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ydt_find_password_step1);
        PushAgent.getInstance(this).onAppStart();
        // Created in onCreate on the main thread, so runnables posted by closePrompDialog from
        // worker threads run on the main thread.
        mHandler = new Handler();
        mPromptDialog = new PromptDialog(this);
        mPromptDialog.setPromptText(getResources().getString(R.string.geting_authcode));
        mTitle = (TextView)findViewById(R.id.title);
        mBack = (LinearLayout)findViewById(R.id.back_layout);
        mTitle.setText(getResources().getString(R.string.title_find_password));
        mPhoneNum = (EditText)findViewById(R.id.phone_num);
        mNext = (Button)findViewById(R.id.next);
        mBack.setOnClickListener(this);
        mNext.setOnClickListener(this);
        // Keeps the next button enabled only while the field holds text.
        mPhoneNum.addTextChangedListener(new TextChangedWatcher());
    }

    @Override protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override protected void onResume()
    {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
    }

    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.back_layout:
                finish();
                break;

            // 下一步
            case R.id.next:
                // 获取授权码
                getAuthCodeForFindPassword();
                break;

            default:
                break;
        }
    }

    /**
     * 检测是否为手机号。
     */
    private boolean isPhoneNum(String mobiles)
    {
        // Accepts exactly eleven digits whose first two are 13, 14, 15, 17 or 18. For example,
        // 13812345678 matches, while 16812345678 and 138123456789 do not and are treated as user
        // names. The pattern is compiled again on every call.
        Pattern p = Pattern.compile("^((13[0-9])|(14[0-9])|(15[0-9])|(17[0-9])|(18[0-9]))\\d{8}$");
        Matcher m = p.matcher(mobiles);

        return m.matches();
    }

    /**
     * 获取用于找回密码的授权码。
     */
    private void getAuthCodeForFindPassword()
    {
        final String inputStr = mPhoneNum.getText().toString();   // 手机号或用户名

        // An empty field shows a toast and starts no request.
        if (inputStr.equals(""))
        {
            Toast.makeText(this, getString(R.string.please_input_phone_num_or_user_name), Toast.LENGTH_SHORT).show();
        }
        else
        {
            // Any input that fails the phone pattern goes to the user-name lookup below, including
            // digit strings of the wrong length.
            if (isPhoneNum(inputStr))
            {
                // 如果输入的手机号
                mPhoneNumStr = inputStr;

                if (mPhoneNumStr.equals(""))
                {
                    Toast.makeText(this, getString(R.string.please_input_phone_num), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    mPromptDialog.show();

                    // Any exception from the SDK call or from parsing closes the dialog with the
                    // failure toast instead of ending the thread silently.
                    new Thread(new Runnable()
                    {
                        @Override public void run()
                        {
                            try
                            {
                                // 获取授权码
                                getAuthCode(mPhoneNumStr);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();

                                // 关闭提示框
                                closePrompDialog(false);
                            }
                        }
                    }
                    ).start();
                }
            }
            else
            {
                mPromptDialog.show();
                // Two requests run one after the other on this one thread: the phone lookup, then
                // the check code request inside getAuthCode.
                new Thread(new Runnable()
                {
                    @Override public void run()
                    {
                        try
                        {
                            // The XML reply is read by parseXMLRetGetPhone; a null or empty reply
                            // counts as failure.
                            String xmlRet = YdtSDK.getInstance().getPhoneNumberByUserName(inputStr);
                            StringBuilder builder = new StringBuilder();        // 手机号
                            // On success the builder holds the text between the Mobile tags.
                            if (parseXMLRetGetPhone(xmlRet, builder))
                            {
                                // 获取用户名对应的手机号成功
                                mPhoneNumStr = builder.toString();

                                // 获取注册授权码
                                getAuthCode(mPhoneNumStr);
                            }
                            else
                            {
                                // 关闭提示框
                                closePrompDialog(false);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            // 关闭提示框
                            closePrompDialog(false);
                        }
                    }
                }
                ).start();
            }
        }
    }

    /**
     * 获取授权码
     */
    private void getAuthCode(String phoneNum) throws Exception
    {
        // 获取注册授权码
        String xmlRet = YdtSDK.getInstance().getRegisterCheckCode(phoneNum);

        // 解析注册授权码结果
        if (parseXMLRetGetAuthCode(xmlRet))
        {
            // 获取注册授权码成功
            // 关闭提示框
            closePrompDialog(true);

            // 获取注册授权码正确，则跳转到输入验证码界面。
            Intent inputAuthcodeIntent = new Intent(FindPasswordStep1Activity.this,
                PhoneRegisterStep2Activity.class);

            // 手机号
            inputAuthcodeIntent.putExtra("register_phone", phoneNum);
            // PhoneRegisterStep2Activity is shared with registration; false marks this start as
            // coming from password recovery.
            inputAuthcodeIntent.putExtra("is_register", false);

            // 跳转到输入授权码界面
            startActivity(inputAuthcodeIntent);
        }
        else
        {
            // 关闭提示框
            closePrompDialog(false);
        }
    }

    /**
     * 关闭提示框
     * 主要是因为提示框要在主线程关闭
     */
    private void closePrompDialog(final boolean registerSuccess)
    {
        // Worker threads call this, so dismissal and the toast are posted to mHandler. true only
        // dismisses the dialog, and false also shows the get_authcode_fail toast, so every failure
        // path shows the same message.
        mHandler.post(new Runnable()
        {
            @Override public void run()
            {
                mPromptDialog.dismiss();

                if (!registerSuccess)
                {
                    Toast.makeText(FindPasswordStep1Activity.this, getResources().getString(R.string.get_authcode_fail),
                        Toast.LENGTH_SHORT).show();
                }
            }
        }
        );
    }

    /**
     * 解析 XML 返回值，获取手机号
     */
    private boolean parseXMLRetGetPhone(String xmlRet, StringBuilder builder)
    {
        boolean ret = false;

        // A null or empty reply returns false and leaves the builder untouched.
        if (xmlRet != null && !xmlRet.equals(""))
        {
            // 结果代码
            String startKey = "<Code>";
            String endKey = "</Code>";
            String codeValue = CommonMethod.getValueOfKey(xmlRet, startKey, endKey);

            if (codeValue != null && !codeValue.equals(""))
            {
                // Integer.parseInt throws on a non-numeric code, and the caller's catch turns that
                // into the failure toast. For example, <Code>0</Code><Mobile>13812345678</Mobile>
                // appends 13812345678 and returns true, while <Code>3</Code> returns false.
                if (Integer.parseInt(codeValue) == 0)
                {
                    // 获取成功
                    startKey = "<Mobile>";
                    endKey = "</Mobile>";
                    builder.append(CommonMethod.getValueOfKey(xmlRet, startKey, endKey));
                    ret = true;
                }
                else
                {
                    ret = false;
                }
            }
        }

        return ret;
    }

    /**
     * 解析 XML 返回值,验证码结果
     */
    private boolean parseXMLRetGetAuthCode(String xmlRet)
    {
        boolean ret = false;

        if (xmlRet != null && !xmlRet.equals(""))
        {
            // 结果代码
            String startKey = "<Code>";
            String endKey = "</Code>";
            String codeValue = CommonMethod.getValueOfKey(xmlRet, startKey, endKey);
            // A missing or empty Code tag leaves ret false.
            if (codeValue != null && !codeValue.equals(""))
            {
                // Only a Code of 0 counts as success; any other number, such as 1, returns false.
                if (Integer.parseInt(codeValue) == 0)
                {
                    // 获取成功
                    ret = true;
                }
                else
                {
                    ret = false;
                }
            }
        }

        return ret;
    }

    /**
     * EditText 内容改变监听
     */
    private class TextChangedWatcher implements TextWatcher
    {
        @Override public void afterTextChanged(Editable editable)
        {
            // Runs after every edit, so clearing the field disables next again at once.
            if (!editable.toString().equals(""))
            {
                mNext.setEnabled(true);
            }
            else
            {
                mNext.setEnabled(false);
            }
        }

        @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
        {
        }

        @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count)
        {
        }
    }
}
