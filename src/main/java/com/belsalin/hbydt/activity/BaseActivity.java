/*
 * Serves as the common base for the app's activities. On create it colors the status bar, takes
 * the communication and version-update objects from the Account singleton and reports app start to
 * the push agent. Each resume first checks that the account is initialized, and otherwise restarts
 * at LoadingActivity. It then registers error and auth-failure listeners that log in again with
 * the stored credentials or force a re-login dialog. Outside the login and loading screens it also
 * installs a device-unbound listener that offers to rebind. onPause removes that listener, and
 * both callbacks bracket page analytics. Permission and window-alpha helpers are included.
 */
package com.belsalin.hbydt.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.device.AddDeviceActivity;
import com.belsalin.hbydt.activity.login.FindPasswordActivity;
import com.belsalin.hbydt.activity.login.IntroductionActivity;
import com.belsalin.hbydt.activity.login.LoadingActivity;
import com.belsalin.hbydt.activity.login.LoginYdtActivity;
import com.belsalin.hbydt.activity.login.RegisterYdtActivity;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.account.AccountInfo;
import com.belsalin.hbydt.manager.account.VersionUpdate;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.communication.Communication;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.widget.ConfirmDialog;
import com.belsalin.hbydt.widget.PromptDialog;
import com.belsalin.hbydt.widget.StatusBarUtils;
import com.belsalin.ydtsdk.YdtNetSDK;
import com.talnorix.ydtimsdk.YdtIMListener;
import com.talnorix.ydtimsdk.YdtIMSdk;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class BaseActivity extends AppCompatActivity {

    /**
     * Matches a 1, one character from the bracketed class, then exactly nine digits; for example
     * 13812345678 matches.
     */
    public static final String REGEX_MOBILE     = "^1[3|4|5|7|8]\\d{9}$";
    public static final String REGEX_EMAIL      = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * A leading letter plus 5 to 51 letters, digits, underscores or hyphens gives 6 to 52
     * characters in total: abcdef passes, abcde fails.
     */
    public static final String REGEX_ACCOUNT_NAME = "^[a-zA-Z][a-zA-Z0-9_-]{5,51}$";
    protected Account mAccount;
    protected Communication mCommunication;
    VersionUpdate mVersionUpdate;
    /**
     * Created lazily on the first resume of a non-login screen and kept for the activity's life,
     * so later resumes re-register the same instance.
     */
    YdtIMListener.DeviceUnboundNotifyListener mUnboundNotifyListener;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        StatusBarUtils.setWindowStatusBarDefaultColor(this);
        mAccount = Account.getInstance();
        // Cached here because every resume and dialog callback below uses these fields, so
        // onCreate must run before them.
        mCommunication = mAccount.getCommunication();
        mVersionUpdate = mAccount.getVersionUpdate();

        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        // Only screens that created a listener clear the SDK slot, so unbound notifications do not
        // reach a paused activity; onResume puts it back.
        if(mUnboundNotifyListener != null) {
            YdtIMSdk.getInstance().setDeviceUnboundNotifyListener(null);
        }
        // Activities that return true from hasFragment skip activity-level page tracking, leaving
        // the page start and end calls to BaseFragment's visibility hooks.
        if(!hasFragment()){
            MobclickAgent.onPageEnd(getClass().getSimpleName());
        }
        MobclickAgent.onPause(this);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
        if(!hasFragment()){
            MobclickAgent.onPageStart(getClass().getSimpleName());
        }
        MobclickAgent.onResume(this);
        // Runs before any listener is registered; if it finishes the activity, the listeners below
        // are still added during this resume.
        onReinit();
        mAccount.getYdtNetInstance().addErrorListener(new YdtNetSDK.YdtErrorListener() {
            @Override
            public void onYdtError(int error) {
                // On error -5001, logs in again silently with the saved name, password and account
                // type.
                if(error == -5001) {
                    AccountInfo accountInfo = mAccount.getCurrentAccount();
                    mAccount.loginAccount(accountInfo.loginName, accountInfo.loginPassword, accountInfo.accountType, "",  null, null);
                }
            }
        });

        YdtIMSdk.getInstance().addAuthFailedListener(new YdtIMListener.AuthFailedListener() {
            @Override
            public void onAuthFailed() {
                //校验token可用性
                mCommunication.checkTokenAvailability(new FinishCallback() {
                    @Override
                    public void onFinish(int error, Object o) {
                        // -5001 gets the same silent re-login as the network error listener above;
                        // -5021 clears the token flag and blocks the screen with the re-login
                        // dialog.
                        if( error == -5001){
                            AccountInfo accountInfo = mAccount.getCurrentAccount();
                            mAccount.loginAccount(accountInfo.loginName, accountInfo.loginPassword, accountInfo.accountType, "",null, null);
                        } else if(error == -5021){
                            //替我们另一个登录用户了
                            isTokenState = false;
                            showReLoginDialog();
                        }
                    }
                }, null);
            }
        });


        // The loading, login, register, find-password and introduction screens run before a user
        // is signed in, so they never receive unbound-device prompts.
        if( !(this instanceof LoadingActivity)&&
                !(this instanceof LoginYdtActivity)
                && !(this instanceof RegisterYdtActivity)
                && !(this instanceof FindPasswordActivity)
                && !(this instanceof IntroductionActivity)) {

            if(mUnboundNotifyListener == null) {
                mUnboundNotifyListener = new YdtIMListener.DeviceUnboundNotifyListener() {

                    @Override
                    public void onDeviceUnbound(final String newOwner, final String deviceSn) {

                        // Refreshes the device list first so that other screens drop the device
                        // that is now bound to someone else.
                        mAccount.refreshMyDevice(null, null);

                        // The message begins with the device serial, followed by the two
                        // explanatory strings, for example the serial, then the bound-to-others
                        // text, then the how-to-unbind text.
                        final StringBuilder dialogTip = new StringBuilder(deviceSn);
                        dialogTip.append(getResources().getString(R.string.device_bound_to_others));
                        dialogTip.append(getResources().getString(R.string.device_how_to_unbound));
                        final ConfirmDialog dialog = new ConfirmDialog(BaseActivity.this);
                        // Not cancelable, so the user must choose either to give up the device or
                        // to enter a new password.
                        dialog.setCancelable(false);
                        dialog.mTitle.setText(R.string.me_alarm_reminder);
                        dialog.mText1.setText(dialogTip.toString());
                        dialog.mText2.setVisibility(View.GONE);
                        dialog.mDatePicker.setVisibility(View.GONE);
                        dialog.mTimePicker.setVisibility(View.GONE);

                        dialog.mButton1.setText(R.string.device_giveup_bind);
                        dialog.mButton2.setText(R.string.device_input_new_password);
                        dialog.mButton1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.mButton2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // Opens the add-device flow on its serial-number page, passing the
                                // serial, the new owner and error -2013 so that it starts from the
                                // bound-elsewhere state.
                                Intent intent = new Intent(BaseActivity.this, AddDeviceActivity.class);
                                intent.putExtra("fragment", "sn");
                                intent.putExtra("deviceSn", deviceSn);
                                intent.putExtra("owner", newOwner);
                                intent.putExtra("error", -2013);
                                BaseActivity.this.startActivity(intent);
                                BaseActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            }
                        });
                        try {
                            // Blocks the calling thread for 300 ms before the dialog is shown.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Log.e("Base", BaseActivity.this + " pop dialog");
                        dialog.show();
                    }
                };
            }

            YdtIMSdk.getInstance().setDeviceUnboundNotifyListener(mUnboundNotifyListener);
        }
	}

    /**
     * Starts true and is only set to false when the auth check returns -5021; nothing here sets it
     * back to true.
     */
    private boolean isTokenState = true;
    public boolean getTokenState(){
        return isTokenState;
    }

	/**
	 * LoadingActivity is excluded because it is the target of the restart, so it must not redirect
	 * to itself.
	 */
	boolean needReinit() {
        // 需要重新初始化，一般指的是Account对象被销毁了
        if(!mAccount.isInited() && !(this instanceof LoadingActivity)) {
            return true;
        }
        return false;
    }
	
	void onReinit() {
        // Finishes this screen after starting LoadingActivity so that the back button cannot
        // return to a screen whose account state is gone.
        if(needReinit()) {
            Log.w(getClass().getSimpleName(), "账户管理对象被销毁，需要重新初始化");
            Intent intent = new Intent(this, LoadingActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
	}

	/**
	 * Subclasses that host tracked fragments override this to return true.
	 */
	public boolean hasFragment(){
        return false;
    }
	
	private void showReLoginDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(BaseActivity.this);
		dialog.setCancelable(false);
		dialog.mTitle.setText(R.string.me_alarm_reminder);
        dialog.mText1.setText(R.string.account_kicked);
        dialog.mText2.setVisibility(View.GONE);
        dialog.mDatePicker.setVisibility(View.GONE);
        dialog.mTimePicker.setVisibility(View.GONE);
		// Only the re-login button is visible, so the user's only way out is to log out and sign
		// in again.
		dialog.mButton1.setVisibility(View.GONE);
        dialog.mButton2.setText(R.string.relogin);
        dialog.mButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BaseActivity.this, FindPasswordActivity.class);
                BaseActivity.this.startActivity(intent);
                dialog.dismiss();
                BaseActivity.this.finish();
            }
        });
		dialog.mButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				final PromptDialog dlg = PromptDialog.show(v.getContext(), R.string.logout, false);
				// The login screen opens from the finish callback whatever the error value, so the
				// user always lands on login after the progress dialog closes.
				mAccount.logoutAccount(new FinishCallback() {
					@Override
					public void onFinish(int error, Object o) {
						dlg.dismiss();
                        Intent intent = new Intent(BaseActivity.this, LoginYdtActivity.class);
                        BaseActivity.this.startActivity(intent);
                        BaseActivity.this.finish();
                        BaseActivity.this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
					}
				}, null);
			}
		});
		dialog.show();
	}

    //判断是否拥有指定权限
    protected boolean hasPermission(String request_callPhone) {
        // Returns false for any state other than granted, so callers request the permission only
        // when this fails.
        if(ContextCompat.checkSelfPermission(this, request_callPhone) != PackageManager.PERMISSION_GRANTED) {
            android.util.Log.i("123","hasPermission flase" );
            return false;
        }
        android.util.Log.i("123","hasPermission true" );
        return true;
    }
    //请求指定权限
    protected void requestPermission(int requestCode, String... permission) {
        ActivityCompat.requestPermissions(this, permission, requestCode);
    }

    // 回调方法,权限是否允许
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked, and the outcome is only logged, so subclasses
        // that need to act on it must override this method.
        if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
            Log.e("BaseActivity","已拥有权限");
        }else{
            Log.e("BaseActivity","未拥有权限");
        }
    }

    public void setBackgroundAlpha(float bgAlpha){
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Sets the opacity of the whole window, for example 0.5f to dim the page behind a popup
        // and 1.0f to restore it.
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }
}
