/*
 * Application entry point that logs device details, configures the analytics, share and push
 * libraries, and tracks whether any activity is visible. YdtActivityLifecycleCallbacks counts
 * started activities. The 0→1 transition runs onForeground, which initializes T2u, notifies
 * Account and turns the push foreground-notification flag off. The 1→0 transition notifies
 * Account, turns the flag on and schedules two delayed checks that act only if the count is still
 * zero. The push click and message handlers pass alarms to Account and open LoadingActivity or
 * AlarmListActivity. onCreate assigns mAccount before installing the callbacks and handlers,
 * because every one of them dereferences it.
 */
package com.belsalin.hbydt.application;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;

import com.belsalin.hbydt.activity.device.AlarmListActivity;
import com.belsalin.hbydt.activity.login.LoadingActivity;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.util.DeviceUniqueId;
import com.belsalin.hbydt.util.Log;
import com.belsalin.netsdk.HBNetCtrl;
import com.belsalin.playsdk.PlaySDK;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.umeng.socialize.PlatformConfig;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class YdtApplication extends Application {
    static final String TAG = YdtApplication.class.getSimpleName();

    private static final String APP_ID_WX = "YOUR_WECHAT_APP_ID";
    private static final String APP_SECRE_WX = "YOUR_WECHAT_APP_SECRET";
    private static final String APP_ID_QQ = "YOUR_QQ_APP_ID";
    private static final String APP_KEY_QQ = "YOUR_QQ_APP_KEY";
    private static final String APP_KEY_WB = "YOUR_WEIBO_APP_KEY";
    private static final String APP_SECRET_WB = "YOUR_WEIBO_APP_SECRET";


    /**
     * Singleton from Account.getInstance(), set in onCreate; the lifecycle callbacks, onTrimMemory
     * and both push handlers assume it is non-null.
     */
    private Account mAccount;
    /**
     * Delay before the background state is re-confirmed on the main thread: 60 000 ms.
     */
    private static final int DELAY_ON_BACKGROUND = 60 * 1000;
    /**
     * Delay before T2u is released after the app goes to the background: 100 000 ms, so it fires
     * after the re-confirmation.
     */
    private static final int DELAY_RELEASE_T2U = 100 * 1000;
    private static final int DELAY_EXIT = 5 * 60 * 1000;

    /**
     * Registered once in onCreate. Lifecycle callbacks arrive on the main thread, so
     * mForegroundPending is a plain field, while mRefStartStop is atomic because the T2u release
     * task reads it on the timer pool's thread.
     */
    private class YdtActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        /**
         * Number of activities started but not yet stopped; 0 means the app is in the background.
         */
        final AtomicInteger mRefStartStop = new AtomicInteger(0);
        /**
         * Set when the first started activity is LoadingActivity, so onForeground is deferred
         * until the next activity starts.
         */
        boolean mForegroundPending = false;
        final Handler mMainHandler = new Handler(Looper.getMainLooper());

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The deferred foreground is checked before the increment. For example,
            // LoadingActivity starts (count 1, pending set), then the next activity starts while
            // the count is 1 and onForeground runs here.
            if (mForegroundPending) {
                mForegroundPending = false;
                onForeground();
            }
            if (1 == mRefStartStop.incrementAndGet()) {
                Log.i(TAG, "APP被切入前台");
                if (activity instanceof LoadingActivity) {
                    mForegroundPending = true;
                } else {
                    onForeground();
                }
            }
        }

        /**
         * Runs on the 0→1 transition or on the deferred start. It re-initializes T2u, which the
         * background task may have released, and turns the push foreground-notification flag off.
         */
        void onForeground() {
            Log.i(TAG, "初始化T2u");
            HBNetCtrl.initT2u();
            mAccount.onForeground();
            PushAgent.getInstance(YdtApplication.this).setNotificaitonOnForeground(false);
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Only the stop that takes the count to 0 counts as going to the background. The
            // window is the stopping activity's, so only its keep-screen-on flag is cleared.
            if (mRefStartStop.decrementAndGet() == 0) {
                Log.i(TAG, "APP被切入后台");
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mAccount.onBackground();
                PushAgent.getInstance(YdtApplication.this).setNotificaitonOnForeground(true);
                onPostBackgroundTask();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        /**
         * Neither task is cancelled, and each reads the count when it runs. A return to the
         * foreground within the delay suppresses it, but leaving again before it fires lets it run
         * on the earlier schedule. For example: background at 0 s, foreground at 10 s, background
         * at 50 s; the first re-confirmation runs at 60 s, only 10 s after the latest
         * backgrounding.
         */
        private void onPostBackgroundTask() {
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Account.onBackground is repeated only if no activity is started when the 60
                    // s delay expires.
                    if (mRefStartStop.get() == 0) {
                        Log.i(TAG, "再次确认APP被切入后台");
                        mAccount.onBackground();
                    }
                }
            }, DELAY_ON_BACKGROUND);

            // This runs on Account's timer pool, not the main looper. After 100 s with still no
            // started activity, T2u is released; onForeground initializes it again on the next
            // foreground.
            Account.getTimerPool().schedule(new Runnable() {
                @Override
                public void run() {
                    if (mRefStartStop.get() == 0) {
                        Log.i(TAG, "释放T2u");
                        HBNetCtrl.releaseT2u();
                    }
                }
            },DELAY_RELEASE_T2U, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        Log.i(TAG, "Device Unique ID=" + DeviceUniqueId.getDeviceUniqueId(this));
        Log.i(TAG, android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
                + " Android " + android.os.Build.VERSION.RELEASE
                + ", API " + android.os.Build.VERSION.SDK_INT);
        Log.i(TAG, "加载libHBPlaySDK.so v" + PlaySDK.getVersion());

        // Assigned before initUmeng and the callback registration, since both install code that
        // uses it.
        mAccount = Account.getInstance();
        initUmeng(this);

        registerActivityLifecycleCallbacks(new YdtActivityLifecycleCallbacks());

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The name is for logging only; any level without a case is logged as TRIM_MEMORY_UNKNOWN.
        String sLevel = "TRIM_MEMORY_UNKNOWN";
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                sLevel = "TRIM_MEMORY_BACKGROUND";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                sLevel = "TRIM_MEMORY_COMPLETE";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                sLevel = "TRIM_MEMORY_MODERATE";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                sLevel = "TRIM_MEMORY_RUNNING_CRITICAL";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                sLevel = "TRIM_MEMORY_RUNNING_LOW";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                sLevel = "TRIM_MEMORY_RUNNING_MODERATE";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                sLevel = "TRIM_MEMORY_UI_HIDDEN";
                break;
            default:
                break;
        }
        Log.i(TAG, "onTrimMemory level=" + sLevel);
        // Account receives the raw integer level, not the logged name.
        mAccount.onTrimMemory(level);
    }

    /**
     * Builds a JSON string with the keys mac and device_id. device_id falls back from the
     * telephony device ID to the Wi-Fi MAC, then to Settings.Secure.ANDROID_ID, whenever the
     * previous value is null or empty. Any exception, such as a missing service or permission,
     * makes it return null; initUmeng only logs the result.
     */
    String getDeviceId(Context context) {
        String device_id = null;
        String mac = null;
        try {
            org.json.JSONObject json = new org.json.JSONObject();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            device_id = tm.getDeviceId();
            android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            mac = wifi.getConnectionInfo().getMacAddress();
            json.put("mac", mac);
            if (TextUtils.isEmpty(device_id)) {
                device_id = mac;
            }
            if (TextUtils.isEmpty(device_id)) {
                device_id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            }
            json.put("device_id", device_id);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Called once from onCreate. It configures analytics, share platform keys and push
     * registration, then installs the click and message handlers.
     */
    void initUmeng(Context context) {
        Log.i(TAG, getDeviceId(context));
        // Analytics setup: capture uncaught exceptions, encrypt reports and turn off automatic
        // activity-duration tracking.
        MobclickAgent.setCatchUncaughtExceptions(true);
        MobclickAgent.enableEncrypt(true);
        MobclickAgent.openActivityDurationTrack(false);

        PlatformConfig.setWeixin(APP_ID_WX, APP_SECRE_WX);
        PlatformConfig.setSinaWeibo(APP_KEY_WB, APP_SECRET_WB);
        PlatformConfig.setQQZone(APP_ID_QQ, APP_KEY_QQ);

        PushAgent pushAgent = PushAgent.getInstance(context);
        // The registration result arrives through this callback; success only logs the token, and
        // failure is ignored.
        pushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                Log.e("DeviceToken", deviceToken);
            }

            @Override
            public void onFailure(String s, String s1) {

            }
        });
        Log.i(TAG, "友盟消息推送device_token=" + pushAgent.getRegistrationId());
        pushAgent.setDisplayNotificationNumber(0);
        pushAgent.setNotificationClickHandler(new UmengNotificationClickHandler() {
            @Override
            public void dealWithCustomAction(Context context, UMessage uMessage) {
                // Without a logged-in account, every click opens LoadingActivity.
                // FLAG_ACTIVITY_NEW_TASK is set because the given context need not be an activity.
                if (!mAccount.getCurrentAccount().isLogined()) {
                    Intent intent = new Intent(context, LoadingActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else if (uMessage.extra != null) {
                    String deviceSn = uMessage.extra.get("deviceSn");
                    Device device = mAccount.findDeviceBySn(deviceSn);
                    if (device != null) {
                        Intent intent = new Intent(context, AlarmListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("DeviceSn", deviceSn);
                        context.startActivity(intent);
                    }
                }
            }
        });

        pushAgent.setMessageHandler(new UmengMessageHandler() {
            @Override
            public Notification getNotification(Context context, UMessage uMessage) {
                PushAgent pushAgent = PushAgent.getInstance(context);
                // A message with extras is treated as an alarm and passed to Account with deviceSn
                // and alarmId, either of which is null if its key is absent. A message with no
                // extras turns the foreground-notification flag on instead. Either way, the
                // default notification from super is returned.
                if (uMessage.extra != null && !uMessage.extra.isEmpty()) {
                    String deviceSn = uMessage.extra.get("deviceSn");
                    String alarmId = uMessage.extra.get("alarmId");
                    mAccount.onAlarmNotification(deviceSn, alarmId);
                } else {
                    pushAgent.setNotificaitonOnForeground(true);
                }
                return super.getNotification(context, uMessage);
            }
        });
    }

}
