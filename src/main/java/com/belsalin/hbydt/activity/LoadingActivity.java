/*
 * Splash screen that starts and binds the YDT service, then picks the next screen. With no network
 * it opens LoginActivity at once. Otherwise it asks the service to auto-login and waits for the
 * YDTLoginFinish broadcast: result 0 opens MainActivity, and any other result opens LoginActivity
 * with the broadcast's extras. In every case this screen then finishes. onCreate also sets up
 * Umeng analytics, push and silent update and registers with CrashApplication, and onDestroy
 * undoes the registration, the receiver and the binding.
 */
package com.belsalin.hbydt.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.ant.liao.GifView;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.application.CrashApplication;
import com.belsalin.hbydt.service.YDTService;
import com.belsalin.playsdk.PlaySDK;
import com.belsalin.ydtsdk.CommonMethod;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;
import com.umeng.update.UmengUpdateAgent;

/**
 * 加载界面
 */
public class LoadingActivity extends BaseActivity
{
    private final String TAG = "LoadingActivity";

    private GifView mLoadingImage = null;
    /**
     * Set just before the auto-login request and cleared by the first broadcast that follows.
     * Broadcasts that arrive before the request, or after the first one, are ignored.
     */
    private boolean mHandleMessage = false;
    private AutoLoginReceiver mLoginReceiver = null;

    /**
     * Set from the binder on connect and reset to null on disconnect.
     */
    private YDTService mMyService = null;
    private ServiceConnection mServiceConnect = null;

    /**
     * activity 启动调用
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        MobclickAgent.updateOnlineConfig(this);
        AnalyticsConfig.enableEncrypt(true);
        MobclickAgent.openActivityDurationTrack(false);
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.enable();
        String deviceToken = UmengRegistrar.getRegistrationId(this);
        Log.d(TAG, "deviceToken=" + deviceToken);
        PushAgent.getInstance(this).onAppStart();

        // 静默检测更新
        UmengUpdateAgent.silentUpdate(this);
        CrashApplication.getCrashApplicationInstance().addActivity(this);

        mLoadingImage = (GifView)findViewById(R.id.loading_image);
        mLoadingImage.setGifImage(R.drawable.loading);

        // 创建一个 Service Connection
        mServiceConnect = createServiceConnection();

        // 连接 ydt service
        Intent service = new Intent("com.belsalin.hbydt.action.YDTService");
        // bindService with flags 0 does not create the service, so it is started first. It keeps
        // running after onDestroy unbinds.
        startService(service);
        bindService(service, mServiceConnect, 0);

        // 注册自动登录接收
        mLoginReceiver = new AutoLoginReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.hbydt.message.YDTLoginFinish");
        // Registered in onCreate and unregistered in onDestroy, so it listens for the whole life
        // of this screen.
        registerReceiver(mLoginReceiver, filter);

        String ver = PlaySDK.getVersion();
        Log.d(TAG, "加载libHBPlaySDK.so v" + ver);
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
        CrashApplication.getCrashApplicationInstance().deleteActivity(this);

        // 注销自动登录接收
        unregisterReceiver(mLoginReceiver);
        unbindService(mServiceConnect);
    }

    /**
     * 创建一个 ServiceConnection
     */
    private ServiceConnection createServiceConnection()
    {
        ServiceConnection connection = new ServiceConnection()
        {
            @Override public void onServiceDisconnected(ComponentName name)
            {
                mMyService = null;
            }

            @Override public void onServiceConnected(ComponentName name, IBinder binder)
            {
                // The cast needs the service to return its own MyYDTBinder, which only works when
                // the service runs in this process.
                mMyService = ((YDTService.MyYDTBinder)binder).getService();
                //将本地的service设置为全局的
                CrashApplication.getCrashApplicationInstance().setMyYDTService(mMyService);

                // 无网络时进入登录界面，否则请求自动登录
                if (!CommonMethod.isNetworkConnected(LoadingActivity.this))
                {
                    CommonMethod.toast(LoadingActivity.this, R.string.network_error, -22);

                    Intent intent = new Intent(LoadingActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
                else
                {
                    // Set before the request, so a broadcast sent in reply is acted on.
                    mHandleMessage = true;
                    mMyService.handleAutoLoginYDT();
                }
            }
        };

        return connection;
    }

    /**
     * 登录完毕
     *
     * @param ret    返回值
     * @param bundle bundle
     */
    private void loginFinish(int ret, Bundle bundle)
    {
        // 0 is the success result; any other value, including the -20 default, goes to the login
        // screen.
        if (ret == 0)
        {
            Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
            startActivity(intent);
        }
        else
        {
            Intent intent = new Intent(LoadingActivity.this, LoginActivity.class);
            // The broadcast's extras are passed on to LoginActivity unchanged.
            intent.putExtras(bundle);
            startActivity(intent);
        }

        // Finishing in both branches removes the splash screen from the back stack.
        finish();
    }

    /**
     * 自动登录完成广播
     */
    private class AutoLoginReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            if (mHandleMessage && intent != null)
            {
                // Cleared before the action is checked, so even a broadcast with another action
                // uses up the single handling.
                mHandleMessage = false;

                if (intent.getAction().equals("com.hbydt.message.YDTLoginFinish"))
                {
                    // 自动登录完成
                    int ret = intent.getIntExtra("result", -20);
                    // A missing result extra defaults to -20, which is non-zero and so leads to
                    // LoginActivity.
                    loginFinish(ret, intent.getExtras());
                }
            }
        }
    }
}
