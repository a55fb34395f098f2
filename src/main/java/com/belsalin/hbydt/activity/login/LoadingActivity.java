/*
 * Shows a splash screen whose chained animation runs while the account manager initializes, then
 * opens the introduction, main or login screen. Starting the cloud animation kicks off account
 * initialization, and the fade-in of the version label releases a semaphore when it ends. The
 * account callbacks pick the next screen, and startNextActivity waits on that semaphore in a pool
 * thread, so navigation happens only after the animation has finished. The timestamp fields serve
 * only to log how long lifecycle spans took.
 */
package com.belsalin.hbydt.activity.login;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.account.AccountInfo;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.util.Log;

import java.util.List;
import java.util.concurrent.Semaphore;

public class LoadingActivity extends BaseActivity {
	final static String TAG = LoadingActivity.class.getSimpleName();
	
	ImageView mCloud;
	TextView  mAppName;
	TextView  mAppVersion;
	TextView  mCopyright;
	
	/**
	 * Starts with zero permits and gets one permit when the version fade-in ends, so the single
	 * acquire in startNextActivity blocks until then.
	 */
	Semaphore   mWaitAnimation = new Semaphore(0);
	
	long mStartOnCreate = 0L;
	long mStartOnResume = 0L;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	mStartOnCreate = System.nanoTime();
    	Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        
        //1、开启当前界面
        setContentView(R.layout.activity_loading);
        
        //2、初始化组件
        initView();
        
        //3、开启闪屏动画
        splashAnimation();
    }
    
    @Override
    public void onBackPressed() {
    	// Ignoring back keeps the splash from being dismissed while initialization or login is
    	// still running.
    	return; //禁用系统的返回键
    }
    
    @Override
    protected void onDestroy() {
    	Log.i(TAG, "onDestroy");
    	super.onDestroy();
    	long now = System.nanoTime();
    	// Nanoseconds divided by 1,000,000 give milliseconds, e.g. 2,500,000,000 ns becomes 2500
    	// ms.
    	long elapsed = (now - mStartOnCreate) / 1000000; //转换为ms
    	Log.i(TAG, "onCreate ==> onDestroy运行了" + elapsed + "ms");
    }
    
    @Override
    protected void onPause() {
    	Log.i(TAG, "onPause");
    	super.onPause();
    	long now = System.nanoTime();
    	long elapsed = (now - mStartOnResume) / 1000000; //转换为ms
    	Log.i(TAG, "onResume ==> onPause运行了" + elapsed + "ms");
    }
    
    @Override
    protected void onResume() {
    	mStartOnResume = System.nanoTime();
    	Log.i(TAG, "onResume");
        super.onResume();
    }
    
    void initView() {
    	mCloud = (ImageView)findViewById( // 云
				 R.id.cloud);
    	mCloud.setVisibility(View.INVISIBLE); // 暂时隐藏
    	
    	mAppName = (TextView)findViewById( // 程序名称
    			   R.id.app_name);
    	mAppName.setVisibility(View.INVISIBLE);
    	
    	mAppVersion = (TextView)findViewById( // 程序版本
    			   R.id.app_version);
    	mAppVersion.setVisibility(View.INVISIBLE);
    	
    	mCopyright = (TextView)findViewById( // 版权信息
 			   	     R.id.copyright);
    }
    
    //累计运行次数，并检测是否为新版本首次启动
    boolean isNewVersion() {
    	boolean newVersion = false;
    	// Runs inside the init callback, so the stored count goes up once per successful
    	// initialization.
    	long runCount = mAccount.getConfig().getAppTotalRunCount() + 1;
    	mAccount.getConfig().setAppTotalRunCount(runCount);
    	Log.i(TAG, "APP第" + runCount  + "次运行");
    	
    	int lastVersionCode = mAccount.getConfig().getLastVersionCode();
    	try { //获取当前应用程序的版本name和code
			PackageManager pm = getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			String versionName = getString(R.string.app_version_name_formatter);
			// The version label is filled here, inside the account callback, not in initView.
			mAppVersion.setText(String.format(versionName, packageInfo.versionName));
			// With a stored code of 3 and an installed code of 4 this returns true and stores 4,
			// so the next launch returns false; any exception leaves it false.
			if (packageInfo.versionCode > lastVersionCode) {
				newVersion = true;
				mAccount.getConfig().setLastVersionCode(packageInfo.versionCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return newVersion;
    }
    
    void splashAnimation() {
    	// The cloud animation's start is what triggers initAccount, so account setup overlaps the
    	// animation.
    	Animation animationCloud = AnimationUtils.loadAnimation(this, R.anim.could);
    	animationCloud.setFillAfter(true);
    	animationCloud.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Log.i(TAG, "闪屏动画开始");
				initAccount(); //尽早启动初始化账号
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
    	mCloud.startAnimation(animationCloud);
    	// Each view starts when the previous one ends: a cloud offset of 0 and duration of 1000 ms
    	// make the name start at 1000 ms, and the version starts at the name's offset plus the
    	// platform's short animation time.
    	long startOffset = animationCloud.getStartOffset() + animationCloud.getDuration();
    	
    	Animation animationAppName = AnimationUtils.loadAnimation(this, R.anim.fade_in);
    	animationAppName.setStartOffset(startOffset);
    	animationAppName.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
    	animationAppName.setFillAfter(true);
    	mAppName.startAnimation(animationAppName);
    	startOffset = animationAppName.getStartOffset() + animationAppName.getDuration();
    	
    	Animation animationAppVersion = AnimationUtils.loadAnimation(this, R.anim.fade_in);
    	animationAppVersion.setStartOffset(startOffset);
    	animationAppVersion.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
    	animationAppVersion.setFillAfter(true);
    	animationAppVersion.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}	
			@Override
			public void onAnimationEnd(Animation animation) {
				Log.i(TAG, "闪屏动画结束");
				// Lets a waiting startNextActivity go ahead; if the callback already fired, its
				// pool thread is blocked here until now.
				mWaitAnimation.release();
			}
		});
    	mAppVersion.startAnimation(animationAppVersion);
    }
    
    void initAccount() {
		//初始化Account
		mAccount.init(this, new FinishCallback() {
			@Override
			public void onFinish(int error, Object userData) {
				// Zero means success, and only then is the version checked; a new version goes to
				// the introduction instead of logging in.
				if (error == 0) { // 初始化成功
					if (isNewVersion()) { // 新版本首次启动
						startNextActivity(IntroductionActivity.class, 
								R.anim.slide_in_right, R.anim.slide_out_left);
					} else {
						loginLastAccount();
					}
				} else {
					String errorMessage = ManagerError.getErrorMessage(
										  LoadingActivity.this, error);
					Log.e(TAG, "初始化Account失败，error=" + errorMessage);
					// Initialization failure ends the whole process with the error code as its
					// exit status.
					System.exit(error); //初始化失败，直接结束程序
				}
			}
		}, null);
    }
    
    void loginLastAccount() {
		//使用上次登录的账号信息登录，找不到时用户名和密码为空
		String name = "";
		String pwd = "";
		String avatar="";
		String lastAccountId = mAccount.getConfig().getLastAccountId();
		int loginType = AccountInfo.ACCOUNT_TYPE_UNKNOWN;
		if (!lastAccountId.isEmpty()) {
			List<AccountInfo> accountInfos = mAccount.getSavedAccountInfos();
			for (AccountInfo accountInfo : accountInfos) {
				// The first saved entry whose id matches wins.
				if (accountInfo.accountId.equals(lastAccountId)) {
					name = accountInfo.loginName;
					pwd = accountInfo.loginPassword;
					loginType = accountInfo.accountType;
					break;
				}
			}
		}
		
			//触发登录流程
			mAccount.loginAccount(name, pwd, loginType, avatar, new FinishCallback() {
				@Override
				public void onFinish(int error, Object userData) {
					if (error == 0) { // 登录成功
						startNextActivity(MainActivity.class, 
								          R.anim.slide_in_right, R.anim.slide_out_left);
					} else {
						// Any nonzero error sends the user to the login screen, with a bottom
						// slide-in instead of the right slide.
						startNextActivity(LoginYdtActivity.class, 
						          R.anim.slide_in_bottom, R.anim.fade_out);
					}
				}}, null);
    }
    
    //等待闪屏动画结束后再跳转
    void startNextActivity(final Class<?> cls, final int enterAnim, final int exitAnim) {
    	// The acquire runs on a pool thread, so waiting for the animation does not block the UI
    	// thread.
    	Account.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					mWaitAnimation.acquire();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(LoadingActivity.this, cls);
				        startActivity(intent);
				        finish();
				        // Called right after startActivity and finish so the given enter and exit
				        // transitions replace the default ones.
				        overridePendingTransition(enterAnim, exitAnim);
					}
				});
			}
		});
    }   
}
