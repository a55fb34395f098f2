/*
 * Holds the app-wide singleton that owns the login state, the device collections and the shared
 * services. Most operations run as perform* tasks on a cached thread pool, and their results come
 * back to the main thread through a Handler. Initialization must finish first: isInited gates
 * lifecycle handling and login, and performInit creates the database, config, network-stats,
 * version-update and communication objects. Each device lives once in a pool and is referenced
 * from named groups: the current account id, a public demo group, and chat ids for shared devices.
 * A reentrant lock guards the pool, the groups and the scanned LAN list, and trimDevicePool logs
 * out and drops pool entries that no group maps.
 */
package com.belsalin.hbydt.manager.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.FutureTarget;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.manager.callback.ApplicationCallback;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.communication.Communication;
import com.belsalin.hbydt.manager.config.Config;
import com.belsalin.hbydt.manager.database.DatabaseManager;
import com.belsalin.hbydt.manager.device.Channel;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.manager.device.DeviceParam;
import com.belsalin.hbydt.manager.device.LocalDeviceInfo;
import com.belsalin.hbydt.manager.networkStats.NetworkStats;
import com.belsalin.hbydt.util.AlbumFile;
import com.belsalin.hbydt.util.EnumFiles;
import com.belsalin.hbydt.util.Log;
import com.belsalin.netsdk.HBSearchDevice;
import com.belsalin.netsdk.HBSearchedDeviceInfo;
import com.belsalin.ydtsdk.AlarmUploadResultInfo;
import com.belsalin.ydtsdk.YdtBindingDeviceInfo;
import com.belsalin.ydtsdk.YdtDeviceInfo;
import com.belsalin.ydtsdk.YdtDeviceParam;
import com.belsalin.ydtsdk.YdtGlobalConfigParam;
import com.belsalin.ydtsdk.YdtLocalCameraInfo;
import com.belsalin.ydtsdk.YdtNetSDK;
import com.belsalin.ydtsdk.YdtSdkErrorCode;
import com.belsalin.ydtsdk.YdtUserInfo;
import com.talnorix.ydtimsdk.YdtIMSdk;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户管理类
 */

public final class Account implements ApplicationCallback {
    /**
     * Log tag taken from the class's simple name, so renaming the class changes every log line
     * written here.
     */
    static final String TAG = Account.class.getSimpleName();
    /**
     * Unbounded cached pool that runs every asynchronous perform* task in this class. Tasks can
     * run at the same time, which is why the shared device state is reached only through
     * mLockDevice.
     */
    private final static ExecutorService smThreadPool = Executors.newCachedThreadPool();
    /**
     * Scheduled pool of eight threads handed out by getTimerPool; nothing in this class schedules
     * work on it itself.
     */
    private final static ScheduledExecutorService smTimerPool = Executors.newScheduledThreadPool(8);
    /**
     * Lazily created singleton, assigned inside getInstance's double-checked block.
     */
    private static Account smInstance = null;
    /**
     * Starts as an empty reference, so getContext returns null until performInit stores the
     * application context; the weak reference does not keep that context alive.
     */
    private WeakReference<Context> mRefContext = new WeakReference<>(null);
    private DatabaseManager mDbManager = null;
    /**
     * Created by performInit on the main looper; until then runOnUiThread drops the actions given
     * to it.
     */
    private Handler mMainHandler;
    /**
     * Set to true at the end of a performInit that threw nothing; lifecycle callbacks,
     * isNetworkConnected, login and alarm handling all check it.
     */
    private boolean mInit = false;
    private final YdtNetSDK mYdtSdk = new YdtNetSDK();
    /**
     * Single mutable record of the logged-in account: login fills its fields and logout calls
     * reset. Its accountId also keys the user's own device group, the database rows and the
     * private storage folder.
     */
    private final AccountInfo mCurrentAccount = new AccountInfo();
    /**
     * Result of the last LAN scan, replaced wholesale by performRefreshLocalDeviceInfo and read
     * under mLockDevice to fill the lanIp and lanPort of device params.
     */
    private final LinkedList<HBSearchedDeviceInfo> mLanDeviceList = new LinkedList<>();
    /**
     * Maps a group id to its device list: the current accountId, "LOCAL_PUBLIC_ACCOUNT@HBYDT" for
     * demo devices, and chat ids for shared devices. One Device may appear in several lists, and
     * the lists hold the same objects as mDevicePool.
     */
    private final Map<String, List<Device>> mDeviceMap = new HashMap<>();
    /**
     * Every live Device object. The add paths check findDeviceBySn before inserting, so each
     * serial normally has a single pooled object that the groups in mDeviceMap point to.
     */
    private final List<Device> mDevicePool = new LinkedList<>();
    /**
     * Reentrant, so code that already holds it can call findDeviceBySn, updateDeviceLanIp and
     * getMappedDevices, which lock it again on the same thread without deadlocking.
     */
    private final ReentrantLock mLockDevice = new ReentrantLock();
    /**
     * Created and initialized once by the first performInit; onLoginSuccessfully and
     * performLogoutAccount use it for IM login and reset.
     */
    private Communication mCommunication;
    private NetworkStats mNetworkStats;
    /**
     * Chosen once in performInit; the cache size and clear methods read it when their tasks run.
     */
    private File mCacheDir; // 缓存目录
    /**
     * Null until the first login, when initPrivateDir points it at the per-account picture folder.
     */
    private File mPictureDir; // 图片目录
    /**
     * Set together with mPictureDir by initPrivateDir; album scanning reads both folders.
     */
    private File mRecordDir; // 录像目录
    private VersionUpdate mVersionUpdate;
    private Config mConfig;
    /**
     * Non-null only between onForeground and onBackground: onBackground unregisters and clears it,
     * and onForeground builds a new one when it is null.
     */
    private BroadcastReceiver mConnectivityReceiver;

    //************* START: 全局常用函数与数据结构等 ************//
    public static final String APP_ID = "YOUR_APP_ID";

    private static final String DEVELOPER_ID = "YOUR_DEVELOPER_ID";
    private static final String APP_KEY = "YOUR_APP_KEY";


    /**
     * Double-checked locking on the class object, so concurrent first callers end up with one
     * instance and later calls skip the synchronized block.
     */
    public static Account getInstance() {
        if (null == smInstance) {
            synchronized (Account.class) {
                if (null == smInstance) {
                    smInstance = new Account();
                }
            }
        }

        return smInstance;
    }

    /**
     * Exposed so other classes can queue their background work on the same cached pool.
     */
    public static ExecutorService getThreadPool() {
        return smThreadPool;
    }

    public static ScheduledExecutorService getTimerPool() {
        return smTimerPool;
    }

    /**
     * 构造函数
     */
    private Account() {
        // Calls super.toString so the log shows the class name and identity hash rather than this
        // class's own toString, which reads account fields.
        Log.i(TAG, "构造" + super.toString());
    }

    /**
     * 对象序列化
     *
     * @return 字符串描述串
     */
    @Override
    public String toString() {
        return "账户" + mCurrentAccount.accountName + "(Id=" + mCurrentAccount.accountId + ")";
    }

    /**
     * 回调 在 应用程序在收到系统的整理内存的通知后 调用此函数
     */
    @Override
    public void onTrimMemory(int level) {
        // Forwards the memory level to every pooled device under the device lock; before init
        // nothing is forwarded. The switch has only a default branch and changes nothing.
        if (isInited()) {
            mLockDevice.lock();
            try {
                for (Device device : mDevicePool) {
                    device.onTrimMemory(level);
                }
            } finally {
                mLockDevice.unlock();
            }
            switch (level) {
                default:
                    break;
            }
        }
    }

    /**
     * 回调 在 应用进入前台后 调用此函数
     */
    @Override
    synchronized public void onForeground() {
        // Registers the connectivity receiver first, then enables network statistics, then resumes
        // each device. A registration failure is caught and printed, so the later steps still run.
        if (isInited()) {
            try {
                IntentFilter networkConnectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                if (null == mConnectivityReceiver) {
                    mConnectivityReceiver = new ConnectivityBroadcastReceiver();
                }
                // The CONNECTIVITY_ACTION filter routes network changes to
                // ConnectivityBroadcastReceiver, which either rescans the LAN or logs the devices
                // out.
                getContext().registerReceiver(mConnectivityReceiver, networkConnectivityFilter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mNetworkStats.enable(true);
            mLockDevice.lock();
            try {
                for (Device device : mDevicePool) {
                    device.onForeground();
                }
            } finally {
                mLockDevice.unlock();
            }
        }
    }

    /**
     * 回调 在 应用进入后台后 调用此函数
     */
    @Override
    synchronized public void onBackground() {
        // Runs onForeground's steps in reverse: devices are paused first, statistics are disabled
        // next, and the receiver is unregistered last. Both methods are synchronized on this
        // instance, so a foreground transition and a background transition cannot interleave.
        if (isInited()) {
            mLockDevice.lock();
            try {
                for (Device device : mDevicePool) {
                    device.onBackground();
                }
            } finally {
                mLockDevice.unlock();
            }
            mNetworkStats.enable(false);

            try {
                if (mConnectivityReceiver != null) {
                    getContext().unregisterReceiver(mConnectivityReceiver);
                    // Clearing the field makes the next onForeground create a fresh receiver
                    // instead of registering this one again.
                    mConnectivityReceiver = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isInited() {
        return mInit;
    }

    /**
     * 获取全局App运行Context
     *
     * @return Context
     */
    public Context getContext() {
        // Returns null before performInit runs or after the referenced context has been collected.
        return mRefContext.get();
    }

    /**
     * 获取 IM通信模块 实例的引用
     *
     * @return IM通信模块 实例的引用
     */
    public Communication getCommunication() {
        return mCommunication;
    }

    /**
     * 获取 VersionUpdate模块 实例的引用
     *
     * @return VersionUpdate模块 实例的引用
     */
    public VersionUpdate getVersionUpdate() {
        return mVersionUpdate;
    }

    /**
     * 获取 通用缓存文件目录
     */
    public File getCacheDir() {
        return mCacheDir;
    }

    /**
     * 获取 图片或截图缓存文件目录
     */
    public File getPictureDir() {
        return mPictureDir;
    }

    /**
     * 获取 录像缓存文件目录
     */
    public File getRecordDir() {
        return mRecordDir;
    }

    public boolean isNetworkConnected() {
        boolean connected = false;

        // Returns false before init. Afterwards it asks ConnectivityManager for the active
        // network, and a null active network also yields false.
        if (isInited()) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                connected = activeNetwork.isConnected();
            }
        }

        return connected;
    }

    public YdtNetSDK getYdtNetInstance() {
        return mYdtSdk;
    }

    /**
     * 获取 配置文件的引用
     *
     * @return 配置文件的引用
     */
    public Config getConfig() {
        return mConfig;
    }

    /**
     * 获取 数据库管理器
     *
     * @return 数据库管理器
     */
    public DatabaseManager getDatabaseManager() {
        return mDbManager;
    }

    public NetworkStats getNetworkStats() {
        return mNetworkStats;
    }

    public void runOnUiThread(@NonNull Runnable action) {
        // Posts to the main looper. If performInit has not created the handler yet, the action is
        // dropped without running and without any error.
        if (mMainHandler != null) {
            mMainHandler.post(action);
        }
    }

    /**
     * Wraps callback.onFinish(error, tag) in a posted runnable so that listeners run on the main
     * thread; a null callback posts nothing.
     */
    public void runFinishCallbackOnUiThread(final int error,
                                            final FinishCallback callback,
                                            final Object tag) {
        if (callback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish(error, tag);
                }
            });
        }
    }
    //************* END: 全局常用函数与数据结构等 ************//

    //************* START: APP初始化管理 ************//
/*
    初始化步骤后(异步)，将回调 FinishCallback::onFinish(int error, Object tag) 函数
    (其中error为错误码，当error==0时表示没有错误发生，其它负值表示错误，Object tag为传入参数)。

    init()
       |
   performInit()
       |
       v
   回调_onFinish()
 */

    /**
     * step1. APP初始化 函数
     *
     * @param context  Context
     * @param callback 回调
     * @param tag      回调标签
     */
    public void init(final Context context, final FinishCallback callback, final Object tag) {
        // Returns at once, while performInit runs on the cached pool and reports through the
        // callback. If the pool rejects the task, the exception is printed and no callback is
        // made.
        try {
            smThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    performInit(context, callback, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * step2. APP初始化 内部函数
     *
     * @param context  Context
     * @param callback 回调
     * @param tag      回调标签
     */
    void performInit(Context context, final FinishCallback callback, final Object tag) {
        // Runs on a pool thread. It stores the context, creates the main-thread handler and the
        // shared services, starts the public device refresh, and then reports 0 or -306 on the
        // main thread.
        long nTimeStart = System.nanoTime();
        try {
            // Keeps the application context rather than the caller's context, so an Activity
            // passed in here is not what getContext later returns.
            mRefContext = new WeakReference<>(context.getApplicationContext());
            mMainHandler = new Handler(Looper.getMainLooper());
            // The cache directory is chosen once, using the external app cache when available and
            // the internal cache otherwise; a later init keeps the first choice.
            if (null == mCacheDir) {
                mCacheDir = context.getExternalCacheDir();
                if (null == mCacheDir) {
                    mCacheDir = context.getCacheDir();
                }
            }

            // The SDK is initialized on every call, while the objects below sit behind null
            // checks, so a repeated init reuses the existing instances.
            mYdtSdk.init(context, DEVELOPER_ID, APP_ID, APP_KEY);
            if (null == mDbManager) {
                mDbManager = new DatabaseManager(context);
            }

            if (null == mConfig) {
                mConfig = new Config(context);
            }

            if (null == mNetworkStats) {
                mNetworkStats = new NetworkStats(context);
            }

            if (null == mVersionUpdate) {
                mVersionUpdate = new VersionUpdate(this);
            }

            // Communication is initialized right after it is constructed, and only when it is
            // first created.
            if (null == mCommunication) {
                mCommunication = new Communication(this);
                mCommunication.init();
            }

            // Queues the public demo device refresh as its own pool task, so that refresh may
            // still be running after this method has reported success.
            refreshPublicDevice(null, null);

            // Reached only when every step above returned without throwing; any exception skips
            // this line.
            mInit = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: if the SDK init throws, mInit stays false and the callback receives -306 on the
        // main thread.
        runFinishCallbackOnUiThread((mInit ? 0 : -306), callback, tag);

        long nTimeEnd = System.nanoTime();
        // Elapsed nanoseconds divided by 1,000,000 gives whole milliseconds, so 2,500,000 ns is
        // logged as 2ms.
        Log.i(TAG, "performInit执行用时" + (nTimeEnd - nTimeStart) / 1000000 + "ms");
    }

    /**
     * Builds the per-account storage. The account id's MD5 digest, written as two lowercase hex
     * digits per byte (32 characters for 16 bytes), names a folder under the app's external files
     * directory, or under internal files when the external lookup returns null. Picture and record
     * subfolders are created inside it. Called from onLoginSuccessfully, so the folders follow the
     * account that logged in last.
     */
    private void initPrivateDir() {
        Context context = getContext();
        StringBuilder account = new StringBuilder();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(mCurrentAccount.accountId.getBytes("UTF-8"));
            for (byte b : md5.digest()) {
                account.append(String.format("%02x", b));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        File filesDir = context.getExternalFilesDir(account.toString());
        if (null == filesDir) {
            filesDir = new File(context.getFilesDir(), account.toString());
        }
        // 私有图片目录
        mPictureDir = new File(filesDir, "picture");
        // exists() short-circuits mkdirs(). The path is logged only when the folder is usable, and
        // a failed mkdirs leaves the field pointing at a folder that does not exist.
        if (mPictureDir.exists() || mPictureDir.mkdirs()) {
            Log.i(TAG, "mPictureDir=\"" + mPictureDir + "\"");
        }

        // 私有录像目录
        mRecordDir = new File(filesDir, "record");
        if (mRecordDir.exists() || mRecordDir.mkdirs()) {
            Log.i(TAG, "mRecordDir=\"" + mRecordDir + "\"");
        }
    }

    /**
     * Copies srcFile into a folder named after the app name resource at the root of external
     * storage, keeps the source's modification time, and broadcasts a media scan so gallery apps
     * see the copy. Returns true only when the copy succeeded; a null, missing or non-regular
     * source, a null context, or any exception gives false.
     */
    public boolean save2MediaStore(File srcFile) {
        boolean fileSaved = false;
        if (srcFile != null && srcFile.exists() && srcFile.isFile()) {
            Context context = getContext();
            if (context != null) {
                File destFile = null;
                try {
                    String albumName = context.getString(R.string.app_name);
                    File destDir = new File(Environment.getExternalStorageDirectory(), albumName);
                    // The result of mkdirs is ignored: an existing folder is fine, and a folder
                    // that could not be created shows up later as a failed copy.
                    destDir.mkdirs();

                    destFile = new File(destDir, srcFile.getName());
                    // A short copy counts as failure, so destFile is cleared and no scan broadcast
                    // is sent.
                    if (copyFile(srcFile, destFile)) {
                        destFile.setLastModified(srcFile.lastModified());
                    } else {
                        destFile = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    destFile = null;
                }
                if (destFile != null) {
                    // 通知媒体扫描器，使新文件立即出现在系统图库中
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(destFile));
                    context.sendBroadcast(intent);
                    Log.i(TAG, "保存\"" + destFile.getName() + "\"到系统图库");
                    fileSaved = true;
                }
            }
        }

        return fileSaved;
    }

    /**
     * Copies with FileChannel.transferFrom from position 0 for the source's full size. Success
     * means the transferred count equals that size: for a 1,000-byte file, a return of 1,000 gives
     * true and 600 gives false. Each channel is closed in its own try, so a close failure on the
     * first does not skip the second.
     */
    private static boolean copyFile(File src, File dest) {
        FileChannel in = null;
        FileChannel out = null;
        long count;
        long size;
        boolean isCopied = false;

        try {
            in = new FileInputStream(src).getChannel();
            out = new FileOutputStream(dest).getChannel();
            count = in.size();
            size = out.transferFrom(in, 0, count);
            isCopied = (size == count);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return isCopied;
    }
    //************* END: APP初始化管理 ************//

    //************* START: 账户管理 ************//

    /**
     * 获取 之前曾经登陆过的账户列表
     *
     * @return 账户列表
     */
    public List<AccountInfo> getSavedAccountInfos() {
        // Sorts the list returned by the database in place: newest lastLoginTime first, with ties
        // ordered by loginName ascending. Example: (500, "bob"), (900, "amy"), (500, "al") come
        // out as amy, al, bob.
        List<AccountInfo> returnedList = mDbManager.getAccountInfosV3();
        Collections.sort(returnedList, new Comparator<AccountInfo>() {
            @Override
            public int compare(AccountInfo a, AccountInfo b) {
                // Returning 1 when a is older moves larger, more recent times toward the front.
                return (a.lastLoginTime == b.lastLoginTime
                        ? a.loginName.compareTo(b.loginName)
                        : (a.lastLoginTime < b.lastLoginTime ? 1 : -1));
            }
        });
        return returnedList;
    }

    /**
     * 删除 指定的曾经登陆过得有效账户信息
     *
     * @param accountInfo 账户返回信息
     * @return 错误码
     */
    public int deleteSavedAccountInfo(AccountInfo accountInfo) {
        // Returns -305 for a null argument. Otherwise it deletes the account's device rows by
        // accountId and the account row by loginName, and returns 0 without checking either
        // database result.
        int error = 0;
        if (null == accountInfo) {
            error = -305;
        } else {
            mDbManager.deleteAllDeviceInfoV2(accountInfo.accountId);
            mDbManager.deleteAccountInfoV3(accountInfo.loginName);
        }

        return error;
    }


    /**
     * 异步登陆用户账号
     */
    public void loginAccount(final String loginName,
                             final String loginPassword,
                             final int accountType,
                             final String loginHead,
                             final FinishCallback callback,
                             final Object tag) {
        // Same asynchronous pattern as init: the login and its callback happen on the pool, and a
        // rejected task only prints the exception.
        try {
            smThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    performLoginAccount(loginName, loginPassword, accountType, loginHead, callback, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates state, logs in by account type, and on success restores the saved verify token,
     * persists the account with a fresh login time, records it as the last account, and runs
     * onLoginSuccessfully before reporting. It must run on a worker thread because the SDK logins
     * and onLoginSuccessfully block.
     */
    void performLoginAccount(final String loginName,
                             final String loginPassword,
                             final int accountType,
                             final String loginHead,
                             final FinishCallback callback,
                             final Object tag) {
        long nTimeStart = System.nanoTime();
        // Reads the push registration id and discards the value.
        PushAgent mPushAgent = PushAgent.getInstance(getContext());
        mPushAgent.getRegistrationId();

        // 逻辑核查
        int error;

        // Checks run in this order: not initialized gives -306, a null name or password gives
        // -305, and a different loginName while another account is logged in gives -332. Logging
        // in again with the same loginName passes. These early exits report and return without the
        // timing log or the login log.
        if (!isInited()) {
            error = -306;
            runFinishCallbackOnUiThread(error, callback, tag);
        } else if (loginName == null || loginPassword == null) {
            error = -305;
            runFinishCallbackOnUiThread(error, callback, tag);
        } else if (mCurrentAccount.isLogined() && !mCurrentAccount.loginName.equals(loginName)) {
            error = -332;
            runFinishCallbackOnUiThread(error, callback, tag);
        } else {
            // Each cloud case copies the SDK's user record into mCurrentAccount only when
            // nErrorCode is 0, so a failed attempt leaves the previous fields unchanged.
            switch (accountType) {
                // Local mode makes no network call and uses one fixed id and name, so every local
                // login shares a single device group, database key and private folder.
                case AccountInfo.ACCOUNT_TYPE_LOCAL: {
                    mCurrentAccount.loginName = loginName;
                    mCurrentAccount.loginPassword = loginPassword;
                    mCurrentAccount.accountType = AccountInfo.ACCOUNT_TYPE_LOCAL;
                    mCurrentAccount.accountId = "LOCAL_GUEST_ACCOUNT@HBYDT";
                    mCurrentAccount.accountName = "LOCAL_GUEST_ACCOUNT@HBYDT";
                    error = 0;
                }
                break;
                case AccountInfo.ACCOUNT_TYPE_HB_YDT: {
                    YdtUserInfo ydtLoginInfo = mYdtSdk.loginByYdtAccount(loginName, loginPassword, "");
                    error = ydtLoginInfo.nErrorCode;
                    if (error == 0) {
                        mCurrentAccount.loginName = loginName;
                        mCurrentAccount.loginPassword = loginPassword;
                        mCurrentAccount.accountType = AccountInfo.ACCOUNT_TYPE_HB_YDT;
                        mCurrentAccount.accountId = ydtLoginInfo.userId;
                        mCurrentAccount.accountName = ydtLoginInfo.userName;
                        mCurrentAccount.email = ydtLoginInfo.email;
                        mCurrentAccount.phoneNumber = ydtLoginInfo.phoneNumber;
                        mCurrentAccount.nickname = ydtLoginInfo.nickName;
                        mCurrentAccount.avatarUrl = ydtLoginInfo.avatarUrl;
                    } else {
                        Log.w(TAG, "YdtNetSDK.loginByYdtAccount失败, error=" + error);
                        // For this single SDK error code, the login name is also reported as an
                        // analytics event.
                        if (error == YdtSdkErrorCode.ERR_ACCOUNT_WRONG_PARAMETER) {
                            Context context = Account.getInstance().getContext();
                            HashMap<String, String> mapLN = new HashMap<>();
                            mapLN.put("login_username",loginName);
                            MobclickAgent.onEventValue(context, "ydt_login_1007", mapLN, 200000);
                        }
                    }
                }
                break;
                case AccountInfo.ACCOUNT_TYPE_TENCENT_QQ: {
                    YdtUserInfo ydtLoginInfo = mYdtSdk.loginYdtByQQ(loginName, loginPassword, "");
                    error = ydtLoginInfo.nErrorCode;
                    if (error == 0) {
                        mCurrentAccount.loginName = loginName;
                        mCurrentAccount.loginPassword = loginPassword;
                        mCurrentAccount.accountType = AccountInfo.ACCOUNT_TYPE_TENCENT_QQ;
                        mCurrentAccount.accountId = ydtLoginInfo.userId;
                        mCurrentAccount.accountName = ydtLoginInfo.userName;
                        mCurrentAccount.email = ydtLoginInfo.email;
                        mCurrentAccount.phoneNumber = ydtLoginInfo.phoneNumber;
                        mCurrentAccount.nickname = ydtLoginInfo.nickName;
                        mCurrentAccount.avatarUrl = ydtLoginInfo.avatarUrl;
                    } else {
                        Log.w(TAG, "YdtNetSDK.loginYdtByQQ失败, error=" + error);
                    }
                }
                break;
                case AccountInfo.ACCOUNT_TYPE_TENCENT_WECHAT: {
                    YdtUserInfo ydtLoginInfo = mYdtSdk.loginYdtByWeiXin(loginName, loginPassword, "");
                    error = ydtLoginInfo.nErrorCode;
                    if (error == 0) {
                        mCurrentAccount.loginName = loginName;
                        mCurrentAccount.loginPassword = loginPassword;
                        mCurrentAccount.accountType = AccountInfo.ACCOUNT_TYPE_TENCENT_WECHAT;
                        mCurrentAccount.accountId = ydtLoginInfo.userId;
                        mCurrentAccount.accountName = ydtLoginInfo.userName;
                        mCurrentAccount.email = ydtLoginInfo.email;
                        mCurrentAccount.phoneNumber = ydtLoginInfo.phoneNumber;
                        mCurrentAccount.nickname = ydtLoginInfo.nickName;
                        mCurrentAccount.avatarUrl = ydtLoginInfo.avatarUrl;
                    } else {
                        Log.w(TAG, "YdtNetSDK.loginYdtByWeChat失败, error=" + error);
                    }
                }
                break;
                case AccountInfo.ACCOUNT_TYPE_SINA_WEIBO: {
                    YdtUserInfo ydtLoginInfo = mYdtSdk.loginYdtByWeiBo(loginName, loginPassword, "");
                    error = ydtLoginInfo.nErrorCode;
                    if (error == 0) {
                        mCurrentAccount.loginName = loginName;
                        mCurrentAccount.loginPassword = loginPassword;
                        mCurrentAccount.accountType = AccountInfo.ACCOUNT_TYPE_SINA_WEIBO;
                        mCurrentAccount.accountId = ydtLoginInfo.userId;
                        mCurrentAccount.accountName = ydtLoginInfo.userName;
                        mCurrentAccount.email = ydtLoginInfo.email;
                        mCurrentAccount.phoneNumber = ydtLoginInfo.phoneNumber;
                        mCurrentAccount.nickname = ydtLoginInfo.nickName;
                        mCurrentAccount.avatarUrl = ydtLoginInfo.avatarUrl;
                    } else {
                        Log.w(TAG, "YdtNetSDK.loginYdtByWeibo失败, error=" + error);
                    }
                }
                break;
                // An unknown accountType yields -302 without touching mCurrentAccount.
                default: {
                    error = -302;
                    Log.w(TAG, "不支持的账户类型，accountType=" + accountType);
                }
            }

            // The saved record's myDeviceVerify is copied back so the next cloud device sync sends
            // the last verify token. An account with no saved record keeps whatever the field
            // already held.
            if (error == 0) {
                List<AccountInfo> infos = getSavedAccountInfos();
                for (AccountInfo info : infos) {
                    if (info.accountId.equals(mCurrentAccount.accountId)) {
                        mCurrentAccount.myDeviceVerify = info.myDeviceVerify;
                        break;
                    }
                }
                mCurrentAccount.lastLoginTime = System.currentTimeMillis();
                // The account is persisted before onLoginSuccessfully, so it is saved even if a
                // later step such as the device refresh fails.
                mDbManager.setAccountInfoV3(mCurrentAccount.loginName, mCurrentAccount);
                mConfig.setLastAccountId(mCurrentAccount.accountId);

                // Runs synchronously on this worker thread, so the callback below fires only after
                // folders, push settings, IM login, avatar upload and the first device refresh are
                // done.
                onLoginSuccessfully(loginHead);

                Log.i(TAG, "登录账户成功：" + "\n" + mCurrentAccount.toString());
            }
            runFinishCallbackOnUiThread(error, callback, tag);

            long nTimeEnd = System.nanoTime();
            Log.i(TAG, "performLoginAccount执行用时" + (nTimeEnd - nTimeStart)/ 1000000 + "ms");
            // Sent after every attempt that passed the early checks, whether the login succeeded
            // or failed.
            ydtLoginLog();
        }
    }

    /**
     * Builds a login record from fixed type, step, class and service codes, the SDK's UID and the
     * current time. It attaches the SDK's own login-log object, extended with a location
     * placeholder and the app version. When that object is null, nothing is kept under recordData,
     * because org.json removes a key that is put with null.
     */
    private void ydtLoginLog(){
        final JSONObject jsonContent = new JSONObject();

        try {
            jsonContent.put("Type", "RZ");// 登录类型为RZ
            jsonContent.put("Steep", "0");// 登录步骤为0
            jsonContent.put("classNo", "CU1001");// 用户登录
            jsonContent.put("fromImei", getYdtNetInstance().getUID());
            jsonContent.put("recordTime", String.valueOf(System.currentTimeMillis()) );
            jsonContent.put("serviceType", "B0101");
            JSONObject jsonRecordData = getYdtNetInstance().getYdtLoginLog();
            if(null != jsonRecordData) {
                jsonRecordData.put("Location", "xxx, xxx");// 地址填入占位值xxx
                // appVersion joins versionName and versionCode with no separator; for example
                // "1.2.3" and 45 give "1.2.345".
                String verName = getPackageInfo(getContext()).versionName;
                int verCode = getPackageInfo(getContext()).versionCode;
                jsonRecordData.put("appVersion", verName + verCode);
            }
            jsonContent.put("recordData", jsonRecordData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // run() is called directly, so sendLog executes on the current thread, which is the login
        // worker, and not as a separate pool task.
        new Runnable() {
            @Override
            public void run() {
                getYdtNetInstance().sendLog(jsonContent);
            }
        }.run();
    }

    /**
     * Post-login setup in a fixed order: private folders first, because album and recording code
     * reads them, then the global playback setting, push configuration, analytics sign-in, IM
     * login for non-local accounts, avatar setup, and finally a synchronous device refresh with no
     * callback.
     */
    void onLoginSuccessfully(String loginAvatar) {
        initPrivateDir();

        YdtGlobalConfigParam ydtGlobalConfigParam = mYdtSdk.getGlobalParametersInfo();
        // playDuration is stored only when the SDK call returns 0; otherwise the config keeps its
        // previous value.
        if (ydtGlobalConfigParam.nErrorCode == 0) {
            mConfig.setPlayDuration(ydtGlobalConfigParam.playDuration);
        }
        //注意：本地模式，不使用推送
        if (mCurrentAccount.isLocalAccount()) {
            // Turning alarms off in the config for local accounts sends them into the disable
            // branch below.
            mConfig.setEnableAlarm(false);
        }

        // 按配置开启或关闭推送
        PushAgent mPushAgent = PushAgent.getInstance(getContext());
        if (mConfig.getEnableAlarm() == true) {
            mPushAgent.enable(new IUmengCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(String s, String s1) {
                }
            });

            mPushAgent.addAlias(mCurrentAccount.accountId, "HB_YDT", new UTrack.ICallBack(){
                @Override
                public void onMessage(boolean isSuccess, String message) {
                }
            });

            // Quiet hours start at the configured hour and last the configured number of hours,
            // wrapping past midnight. Example: start 22 with duration 8 gives end 30, reduced to
            // 6, so 22:00 to 06:00. A duration of 0 sets both start and end to 0.
            int nStartHour = mConfig.getAlarmNoDisturbTime();
            int nDuration = mConfig.getAlarmNoDisturbDuration();
            int nEndHour = nStartHour + nDuration;
            if (nEndHour >= 24) {
                nEndHour -= 24;
            }
            if (nDuration == 0) {
                nStartHour = nEndHour = 0;
            }
            // Minutes are fixed at 0, so quiet hours begin and end on whole hours.
            mPushAgent.setNoDisturbMode(nStartHour, 0, nEndHour, 0);
        } else {
            // With alarms off, the alias that ties this account id to the device is removed and
            // push is disabled; none of the push callbacks here use their results.
            mPushAgent.removeAlias(mCurrentAccount.accountId, "HB_YDT", new UTrack.ICallBack(){
                @Override
                public void onMessage(boolean isSuccess, String message) {
                }
            });

            mPushAgent.disable(new IUmengCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(String s, String s1) {
                }
            });
        }

        // 注册事件
        switch (mCurrentAccount.accountType) {
            // Accounts of type HB_YDT sign in to analytics with the id alone; the other types pass
            // their type name as the provider argument.
            case AccountInfo.ACCOUNT_TYPE_HB_YDT: {
                MobclickAgent.onProfileSignIn(mCurrentAccount.accountId);
            }
            break;
            case AccountInfo.ACCOUNT_TYPE_LOCAL: {
                MobclickAgent.onProfileSignIn("ACCOUNT_TYPE_LOCAL", mCurrentAccount.accountId);
            }
            break;
            case AccountInfo.ACCOUNT_TYPE_TENCENT_QQ: {
                MobclickAgent.onProfileSignIn("ACCOUNT_TYPE_TENCENT_QQ", mCurrentAccount.accountId);
            }
            break;
            case AccountInfo.ACCOUNT_TYPE_TENCENT_WECHAT: {
                MobclickAgent.onProfileSignIn("ACCOUNT_TYPE_TENCENT_WECHAT", mCurrentAccount.accountId);
            }
            break;
            case AccountInfo.ACCOUNT_TYPE_SINA_WEIBO: {
                MobclickAgent.onProfileSignIn("ACCOUNT_TYPE_SINA_WEIBO", mCurrentAccount.accountId);
            }
            break;
            default:
                break;
        }

        // 有条件注册IM通信
        if (!mCurrentAccount.isLocalAccount()) {
            // IM login is skipped for local accounts, which have no cloud identity.
            mCommunication.loginIm();
        }

        // 有条件修改头像
        initAvatarForYdtAccount(loginAvatar);

        // 刷新"我的设备"
        performRefreshMyDevice(null, null);
    }

    /**
     * Picks an avatar to upload. An HB_YDT account with an empty avatarUrl gets a random built-in
     * drawable from three resource arrays, and the social account types use the non-empty
     * loginAvatar they brought; if nothing is chosen, nothing happens. The image is loaded through
     * Glide, PNG-encoded, uploaded and set on the account, and mCurrentAccount.avatarUrl changes
     * only when both the upload and the set return 0.
     */
    void initAvatarForYdtAccount(String loginAvatar) {
        String newAvatar = "";

        switch (mCurrentAccount.accountType) {
            case AccountInfo.ACCOUNT_TYPE_HB_YDT: {
                if (mCurrentAccount.avatarUrl.isEmpty()) {
                    List<Integer> existentAvatarArray = new ArrayList<>();
                    TypedArray ta = getContext().getResources().obtainTypedArray(R.array.img_human);
                    for (int i = 0; i < ta.length(); i++) {
                        int resId = ta.getResourceId(i, 0);
                        // Entries that do not resolve to a resource come back as 0 and are
                        // skipped, so only valid drawables can be chosen.
                        if (resId != 0) {
                            existentAvatarArray.add(resId);
                        }
                    }
                    ta.recycle();
                    ta = getContext().getResources().obtainTypedArray(R.array.img_personality);
                    for (int i = 0; i < ta.length(); i++) {
                        int resId = ta.getResourceId(i, 0);
                        if (resId != 0) {
                            existentAvatarArray.add(resId);
                        }
                    }
                    ta.recycle();
                    ta = getContext().getResources().obtainTypedArray(R.array.img_constellation);
                    for (int i = 0; i < ta.length(); i++) {
                        int resId = ta.getResourceId(i, 0);
                        if (resId != 0) {
                            existentAvatarArray.add(resId);
                        }
                    }
                    ta.recycle();
                    Random rand = new Random();
                    // Picks uniformly across all ids collected from the three arrays; for example,
                    // arrays with 10, 5 and 12 valid entries give indexes 0 to 26.
                    int randIndex = rand.nextInt(existentAvatarArray.size());
                    newAvatar = "drawable://" + String.valueOf(existentAvatarArray.get(randIndex));
                }
            }
            break;
            case AccountInfo.ACCOUNT_TYPE_TENCENT_QQ:
            case AccountInfo.ACCOUNT_TYPE_TENCENT_WECHAT:
            case AccountInfo.ACCOUNT_TYPE_SINA_WEIBO: {
                if (loginAvatar != null && !loginAvatar.isEmpty()) {
                    newAvatar = loginAvatar;
                }
            }
            break;
            default:
                break;
        }

        if (!newAvatar.isEmpty()) {
            Bitmap bitmap = null;
            {
                RequestBuilder<Bitmap> requestBuilder = Glide.with(getContext()).asBitmap();
                FutureTarget<Bitmap> target = requestBuilder.load(newAvatar).submit();
                try {
                    // get() blocks until Glide has decoded the bitmap, which works here because
                    // the caller is a pool thread. Any load failure leaves bitmap null and skips
                    // the upload.
                    bitmap = target.get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (null != bitmap) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 does not change the output.
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)) {
                    AlarmUploadResultInfo uploadResultInfo = mYdtSdk.uploadFile(bos.toByteArray(), "png");
                    if (uploadResultInfo.nErrorCode == 0) {
                        // The uploaded file's download URL replaces the source string before it is
                        // set as the account avatar.
                        newAvatar = uploadResultInfo.downloadUrl;
                        if (mYdtSdk.setUserAvatarUrl(newAvatar) == 0) {
                            mCurrentAccount.avatarUrl = newAvatar;
                        }
                    }
                }
            }
        }
    }

    /**
     * 同步本地账户的设备参数
     *
     * @param returnedList 返回设备参数列表
     * @param localParams  当前持有设备参数列表
     * @return 错误码
     */
    int syncMyDeviceParamForLocalAccount(List<DeviceParam> returnedList, List<DeviceParam> localParams) {
        // Fills returnedList for a local account from the stored params. In LAN-only mode or
        // without a network they are copied unchanged; otherwise each serial is looked up in the
        // cloud without login. The result is 0 unless an argument is null (-305), because
        // per-device SDK errors do not change it.
        long nTimeStart = System.nanoTime();

        int error = 0;
        if (returnedList == null || localParams == null) {
            error = -305;
        } else if (mConfig.getEnableLanOnly()) {
            returnedList.addAll(localParams);
        } else if (!isNetworkConnected()) {
            returnedList.addAll(localParams);
        } else {
            for (DeviceParam localDp : localParams) {
                YdtDeviceInfo ydtDeviceInfo = mYdtSdk.getSpecifiedDeviceWithoutLogin(localDp.deviceSn);
                switch (ydtDeviceInfo.nErrorCode) {
                    // A serial that the cloud reports with -2013, the code verifyDeviceSn's
                    // comment marks as bound to another account, is left out of the result, so the
                    // following pool and group update drops the device from this account.
                    case -2013: {
                        continue;
                    }
                    case 0: {
                        if (!ydtDeviceInfo.deviceList.isEmpty()) {
                            // Cloud data replaces the stored entry but keeps the local ordering,
                            // login credentials and zero-channel flag, which are not taken from
                            // the cloud on this path.
                            DeviceParam dp = YdtDeviceParamToDeviceParam(ydtDeviceInfo.deviceList.get(0));
                            dp.deviceOrder = localDp.deviceOrder;
                            dp.userName = localDp.userName;
                            dp.userPassword = localDp.userPassword;
                            dp.supportZeroChannel = localDp.supportZeroChannel;
                            returnedList.add(dp);
                        } else {
                            returnedList.add(localDp);
                        }
                        break;
                    }
                    default: {
                        // Any other SDK error keeps the stored entry, so a failing lookup does not
                        // remove the device.
                        returnedList.add(localDp);
                    }
                }
            }

            // Timing is logged only on the online path.
            long nTimeEnd = System.nanoTime();
            Log.i(TAG, "syncMyDeviceParamForLocalAccount同步了" + this + "的" + returnedList.size()
                    + "个设备参数，执行用时" + (nTimeEnd - nTimeStart) / 1000000 + "ms");
        }

        return error;
    }

    /**
     * 同步云端账户的设备参数
     *
     * @param returnedList 返回设备参数列表
     * @param localParams  当前持有设备参数列表
     * @return 错误码
     */
    int syncMyDeviceParamForYdtAccount(List<DeviceParam> returnedList, List<DeviceParam> localParams) {
        // Fetches the user's own devices from the cloud, passing the verify token from the
        // previous sync. A failed call returns its SDK error with returnedList empty, so
        // performRefreshMyDevice skips its update. Being offline gives -325 and null arguments
        // give -305.
        long nTimeStart = System.nanoTime();

        int error = 0;
        if (returnedList == null || localParams == null) {
            error = -305;
        } else if (!isNetworkConnected()) {
            error = -325;
        } else {
            YdtDeviceInfo ydtDeviceInfo = mYdtSdk.getDevices("myself", null, mCurrentAccount.myDeviceVerify);
            error = ydtDeviceInfo.nErrorCode;
            if (error == 0) {
                // The new token is stored only on success, so a failed sync tries again later with
                // the old one.
                mCurrentAccount.myDeviceVerify = ydtDeviceInfo.lastverify;
                // When the cloud reports no change, the stored list is reused as it is. Otherwise
                // the list is rebuilt from the cloud, and entries with empty serials are dropped
                // by the converter.
                if (ydtDeviceInfo.isDifferent) {
                    for (YdtDeviceParam y : ydtDeviceInfo.deviceList) {
                        DeviceParam dp = YdtDeviceParamToDeviceParam(y);
                        if (dp != null) {
                            for (DeviceParam localDp : localParams) {
                                // Serials match case-insensitively. Only the ordering and the
                                // zero-channel flag come from the local copy; credentials and
                                // addresses come from the cloud, and a device with no local match
                                // keeps its cloud weight as its order.
                                if (localDp.deviceSn.equalsIgnoreCase(dp.deviceSn)) {
                                    dp.deviceOrder = localDp.deviceOrder;
                                    dp.supportZeroChannel = localDp.supportZeroChannel;
                                    break;
                                }
                            }
                            returnedList.add(dp);
                        }
                    }

                    long nTimeEnd = System.nanoTime();
                    Log.i(TAG, "syncMyDeviceParamForYdtAccount同步了" + this + "的" + returnedList.size()
                            + "个设备参数，执行用时" + (nTimeEnd - nTimeStart) / 1000000 + "ms");
                } else {
                    returnedList.addAll(localParams);
                }
            } else {
                Log.w(TAG, "YdtNetSDK.getDevices(YdtNetSDK.DEVICE_OWNER_MINE)失败，error=" + error);
            }
        }

        return error;
    }

    /**
     * 从Web接口 同步公共设备参数
     *
     * @param returnedList 返回设备参数列表
     * @return 错误码
     */
    int syncPublicDeviceParam(List<DeviceParam> returnedList) {
        // Gets the public demo device list into returnedList. Returns -305 for a null list, -325
        // when offline, and otherwise the SDK error code.
        long nTimeStart = System.nanoTime();

        int error = 0;
        if (returnedList == null) {
            error = -305;
        } else if (!isNetworkConnected()) {
            error = -325;
        } else {
            YdtDeviceInfo ydtDeviceInfo = mYdtSdk.getDemoDevices("");
            error = ydtDeviceInfo.nErrorCode;
            if (error == 0) {
                for (YdtDeviceParam y : ydtDeviceInfo.deviceList) {
                    DeviceParam dp = YdtDeviceParamToDeviceParam(y);
                    // The converter already returns null for an empty serial, so both tests admit
                    // only entries that have a serial.
                    if ((dp != null) && !dp.deviceSn.isEmpty()) {
                        returnedList.add(dp);
                    }
                }

                long nTimeEnd = System.nanoTime();
                Log.i(TAG, "syncPublicDeviceParam同步了" + returnedList.size()
                        + "个公共设备参数，执行用时" + (nTimeEnd - nTimeStart) / 1000000 + "ms");
            } else {
                Log.w(TAG, "YdtNetSDK.getDemoDevices()失败，error=" + error);
            }
        }

        return error;
    }

    /**
     * 将YdtNetSDK.YdtDeviceParam 转换 为 DeviceParam
     *
     * @param y YdtNetSDK.YdtDeviceParam
     * @return DeviceParam
     */
    static DeviceParam YdtDeviceParamToDeviceParam(YdtDeviceParam y) {
        // Maps an SDK device record to a DeviceParam, returning null for a null input or an empty
        // serial. An empty device name falls back to the serial, and the record's weight becomes
        // the order.
        DeviceParam dp = null;
        if ((y != null) && !y.devSN.isEmpty()) {
            dp = new DeviceParam();
            dp.deviceSn = y.devSN;
            dp.deviceId = y.devId;
            dp.deviceName = (y.devName.isEmpty() ? dp.deviceSn : y.devName);
            dp.deviceOrder = y.weight;
            dp.channelCount = y.devChannelCount;
            dp.ownerAccountId = y.deviceOwnerId;
            dp.shareType = y.nShareType;
            dp.userName = y.devUser;
            dp.userPassword = y.devPassword;
            // The net type is compared case-insensitively. "VV" fills the vveye fields and "GN"
            // fills the gnway fields, both from the same devVNIp and devVNPort values; any other
            // type leaves both pairs at their defaults.
            if (y.devNetType.equalsIgnoreCase("VV")) {
                dp.vveyeId = y.devVNIp;
                dp.vveyeRemotePort = y.devVNPort;
            } else if (y.devNetType.equalsIgnoreCase("GN")) {
                dp.gnwayIp = y.devVNIp;
                dp.gnwayPort = y.devVNPort;
            }
            dp.domain = y.devDomain;
            dp.domainPort = y.devDomainPort;
            dp.isSupportRtsp = y.isSupportRtsp;
            dp.province = y.province;
            dp.city = y.city;
            dp.longitude = y.longitude;
            dp.latitude = y.latitude;
        }

        return dp;
    }

    /**
     * 查找局域网中的设备并补充lan相关的信息
     */
    void updateDeviceLanIp(DeviceParam dp) {
        // Copies the address of the first scanned LAN entry whose serial matches
        // case-insensitively; with no match, lanIp and lanPort stay as they were. It takes the
        // lock even when the caller already holds it, which the reentrant lock allows.
        if (dp != null && dp.deviceSn != null && !dp.deviceSn.isEmpty()) {
            mLockDevice.lock();
            try {
                // O(n)模型，目前不优化
                for (HBSearchedDeviceInfo info : mLanDeviceList) {
                    if (dp.deviceSn.equalsIgnoreCase(info.serialNo)) {
                        dp.lanIp = info.ip;
                        dp.lanPort = info.port;
                        break;
                    }
                }
            } finally {
                mLockDevice.unlock();
            }
        }
    }

    /**
     * 登出当前帐号
     *
     * @param callback 回调
     * @param tag      回调标签
     */
    public void logoutAccount(final FinishCallback callback, final Object tag) {
        // Logout runs on the pool, and its callback arrives on the main thread.
        try {
            smThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    performLogoutAccount(callback, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the session. Push alias removal and push disabling sit in a try, so an exception there
     * does not stop the logout, and analytics sign-off follows.
     */
    void performLogoutAccount(final FinishCallback callback, final Object tag) {
        long nTimeStart = System.nanoTime();
        try{
            PushAgent mPushAgent = PushAgent.getInstance(getContext());
            mPushAgent.removeAlias(mCurrentAccount.accountId, "HB_YDT", new UTrack.ICallBack() {
                @Override
                public void onMessage(boolean isSuccess, String message) {
                }
            });

            mPushAgent.disable(new IUmengCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(String errCode, String errDesc) {

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

        // 注册事件
        MobclickAgent.onProfileSignOff();

        // Clearing every group except the public one and then trimming logs out and drops every
        // pooled device that is not also a public device. Trimming before the reset would keep the
        // old account's devices, because they would still be mapped.
        resetDeviceMap();
        trimDevicePool();

        // 登出云账户信息
        switch (mCurrentAccount.accountType) {
            // Cloud-backed account types log out of both the SDK and the IM SDK; local accounts
            // skip this step.
            case AccountInfo.ACCOUNT_TYPE_HB_YDT:
            case AccountInfo.ACCOUNT_TYPE_TENCENT_QQ:
            case AccountInfo.ACCOUNT_TYPE_TENCENT_WECHAT:
            case AccountInfo.ACCOUNT_TYPE_SINA_WEIBO: {
                mYdtSdk.logoutYdt();
                YdtIMSdk.getInstance().logout();
            }
            break;
            default:
                break;
        }

        // Reset comes after the switch, which reads accountType. Clearing the last account id
        // leaves the config with no remembered account.
        mCurrentAccount.reset();
        mCommunication.reset();
        mConfig.setLastAccountId("");

        // Reports 0 in every case, since none of the steps above return an error to check.
        runFinishCallbackOnUiThread(0, callback, tag);
        long nTimeEnd = System.nanoTime();
        Log.i(TAG, "performLogoutAccount执行用时" + (nTimeEnd - nTimeStart) / 1000000 + "ms");
    }

    /**
     * 获取当前登录账户
     *
     * @return 当前登录账户
     */
    public AccountInfo getCurrentAccount() {
        // Returns the live object rather than a copy, so callers see later login and logout
        // changes.
        return mCurrentAccount;
    }
    //************* END: 账户管理 ************//

    //************* START: 设备管理 ************//

    /**
     * 异步刷新当前登陆用户的设备列表
     */
    public void refreshMyDevice(final FinishCallback callback, final Object tag) {
        try {
            smThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    performRefreshMyDevice(callback, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads this account's stored params from the database and syncs them through the local or
     * cloud path. On 0 the pool is updated before the group is replaced, because updateDeviceMap
     * maps only serials that already have a pooled Device. Trimming then drops devices that no
     * group references, and the group is written back to the database. On an error nothing
     * changes.
     */
    void performRefreshMyDevice(final FinishCallback callback, final Object tag) {
        long nTimeStart = System.nanoTime();
        int error;
        List<DeviceParam> params = new LinkedList<>();
        List<DeviceParam> localParams = mDbManager.getDeviceInfosV2(mCurrentAccount.accountId);
        if (mCurrentAccount.isLocalAccount()) {
            error = syncMyDeviceParamForLocalAccount(params, localParams);
        } else {
            error = syncMyDeviceParamForYdtAccount(params, localParams);
        }

        if (error == 0) {
            updateDevicePool(params);
            updateDeviceMap(mCurrentAccount.accountId, params);
            trimDevicePool();
            saveMyDevices();
        }

        // The callback is optional; onLoginSuccessfully calls this method with null.
        if (callback != null) {
            runFinishCallbackOnUiThread(error, callback, tag);
        }

        long nTimeEnd = System.nanoTime();
        Log.i(TAG, "performRefreshMyDevice执行用时" + (nTimeEnd - nTimeStart) / 1000000 + "ms");
    }

    /**
     * 通过sn添加设备
     *
     * @param deviceSn      设备sn
     * @param userName      用户名
     * @param userPassword  密码
     * @param callback      添加设备返回回调
     * @param tag           回调标签
     */
    public void addDeviceBySn(final String deviceSn,
                              final String userName,
                              final String userPassword,
                              final AddDeviceCallback callback,
                              final Object tag) {

        // Null arguments are reported at once on the caller's thread, not posted to the main
        // thread like the asynchronous results.
        if (deviceSn == null || userName == null || userPassword == null) {
            if (callback != null) {
                callback.onAddDevice(-305, null, tag);
            }
        } else {
            try {
                final DeviceParam dp = new DeviceParam();
                dp.deviceSn = deviceSn;
                dp.userName = userName;
                dp.userPassword = userPassword;
                // A device added by the user is marked as owned by this account.
                dp.shareType = DeviceParam.SHARE_TYPE_MYSELF;
                smThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        performAddDeviceBySn(dp, callback, tag);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds a device by serial in steps, and each failure reports its error along with
     * dp.ownerAccountName. The steps are: verify the serial against the cloud, log in to the
     * device, register it with the account, put it into the pool and this account's group, then
     * save. Every failure after the device login logs the device out before reporting, and success
     * reports 0.
     */
    void performAddDeviceBySn(final DeviceParam dp,
                              final AddDeviceCallback callback,
                              final Object tag) {
        if (dp == null) {
            if (callback != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAddDevice(-305, null, tag);
                    }
                });
            }
        } else {
            int error = verifyDeviceSn(dp);
            if (error != 0) {
                if (callback != null) {
                    final int finalError = error;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onAddDevice(finalError, dp.ownerAccountName, tag);
                        }
                    });
                }
            } else {
                Device device = new Device(dp);
                // The flag passed here differs from the one in the LAN and domain path, and the
                // second argument is false in every add path.
                error = device.loginDevice(4145, false);
                if (error != 0) {
                    device.logoutDevice(true, true);
                    if (callback != null) {
                        final int finalError = error;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onAddDevice(finalError, dp.ownerAccountName, tag);
                            }
                        });
                    }
                } else {
                    error = addToCurrentAccount(dp);
                    if (error != 0) {
                        device.logoutDevice(true, true);
                        if (callback != null) {
                            final int finalError = error;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onAddDevice(finalError, dp.ownerAccountName, tag);
                                }
                            });
                        }
                    } else {
                        error = addToDevicePool(device);
                        if (error != 0) {
                            device.logoutDevice(true, true);
                            if (callback != null) {
                                final int finalError = error;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onAddDevice(finalError, dp.ownerAccountName, tag);
                                    }
                                });
                            }
                        } else {
                            saveMyDevices();
                            if (callback != null) {
                                final int finalError = error;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onAddDevice(finalError, dp.ownerAccountName, tag);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 通过局域网ip添加设备
     *
     * @param lanIp        局域网ip
     * @param lanPort      局域网端口
     * @param userName     用户名
     * @param userPassword 密码
     * @param callback     添加设备返回回调
     * @param tag          回调标签
     */
    public void addDeviceByLan(final String lanIp,
                               final int lanPort,
                               final String userName,
                               final String userPassword,
                               final AddDeviceCallback callback,
                               final Object tag) {
        // Null arguments are reported synchronously on the caller's thread, as in addDeviceBySn.
        if (lanIp == null || userName == null || userPassword == null) {
            if (callback != null) {
                callback.onAddDevice(-305, null, tag);
            }
        } else {
            try {
                // Only the LAN address and the credentials are set; the serial stays unset here.
                final DeviceParam dp = new DeviceParam();
                dp.lanIp = lanIp;
                dp.lanPort = lanPort;
                dp.userName = userName;
                dp.userPassword = userPassword;
                dp.shareType = DeviceParam.SHARE_TYPE_MYSELF;
                smThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        performAddDeviceByLanOrDomain(dp, callback, tag);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 通过域名添加设备
     *
     * @param domain       域名
     * @param domainPort   域名端口
     * @param userName     用户名
     * @param userPassword 密码
     * @param callback     添加设备返回回调
     * @param tag          回调标签
     */
    public void addDeviceByDomain(final String domain,
                                  final int domainPort,
                                  final String userName,
                                  final String userPassword,
                                  final AddDeviceCallback callback,
                                  final Object tag) {
        if (domain == null || userName == null || userPassword == null) {
            if (callback != null) {
                callback.onAddDevice(-305, null, tag);
            }
        } else {
            try {
                final DeviceParam dp = new DeviceParam();
                dp.domain = domain;
                dp.domainPort = domainPort;
                dp.userName = userName;
                dp.userPassword = userPassword;
                dp.shareType = DeviceParam.SHARE_TYPE_MYSELF;
                smThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        performAddDeviceByLanOrDomain(dp, callback, tag);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as the serial path, but the device login comes first and serial verification
     * second, so verifyDeviceSn sees dp after the login. If dp.deviceSn is still null or empty,
     * verifyDeviceSn returns 0 without a cloud lookup. Each failure after the login logs the
     * device out before reporting.
     */
    void performAddDeviceByLanOrDomain(final DeviceParam dp,
                                       final AddDeviceCallback callback,
                                       final Object tag) {
        if (dp == null) {
            if (callback != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAddDevice(-305, null, tag);
                    }
                });
            }
        } else {
            final Device device = new Device(dp);
            int error = device.loginDevice(4097, false);
            if (error != 0) {
                device.logoutDevice(true, true);
                if (callback != null) {
                    final int finalError = error;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onAddDevice(finalError, dp.ownerAccountName, tag);
                        }
                    });
                }
            } else {
                error = verifyDeviceSn(dp);
                if (error != 0) {
                    device.logoutDevice(true, true);
                    if (callback != null) {
                        final int finalError = error;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onAddDevice(finalError, dp.ownerAccountName, tag);
                            }
                        });
                    }
                } else {
                    error = addToCurrentAccount(dp);
                    if (error != 0) {
                        device.logoutDevice(true, true);
                        if (callback != null) {
                            final int finalError = error;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onAddDevice(finalError, dp.ownerAccountName, tag);
                                }
                            });
                        }
                    } else {
                        error = addToDevicePool(device);
                        if (error != 0) {
                            device.logoutDevice(true, true);
                            if (callback != null) {
                                final int finalError = error;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onAddDevice(finalError, dp.ownerAccountName, tag);
                                    }
                                });
                            }
                        } else {
                            saveMyDevices();
                            if (callback != null) {
                                final int finalError = error;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onAddDevice(finalError, dp.ownerAccountName, tag);
                                    }
                                });
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * 添加媒体网关设备
     *
     * @param nvrSn       NVR Sn
     * @param doorSn      门铃Sn
     * @param hardwareVer 硬件版本
     * @param callback    添加设备返回回调
     * @param tag         回调标签
     */
    public void addMediaGatewayDevice(final String nvrSn,
                                      final String doorSn,
                                      final String hardwareVer,
                                      final AddDeviceCallback callback,
                                      final Object tag) {

        // Only the gateway serial goes into dp; the door serial and hardware version are passed
        // separately to the bind call.
        if (nvrSn == null || doorSn == null || hardwareVer == null) {
            if (callback != null) {
                callback.onAddDevice(-305, null, tag);
            }
        } else {
            try {
                final DeviceParam dp = new DeviceParam();
                dp.deviceSn = nvrSn;
                dp.shareType = DeviceParam.SHARE_TYPE_MYSELF;
                smThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        performAddMediaGatewayDevice(dp, doorSn, hardwareVer, callback, tag);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds a media gateway for cloud accounts only: local accounts get -302 and null inputs get
     * -305. After serial verification, a dp with no cloud deviceId gets -2001. The result of
     * bindGWDevice, not of the device login, decides whether the add continues, and unlike the
     * other add paths this one does not call addToCurrentAccount.
     */
    void performAddMediaGatewayDevice(final DeviceParam dp,
                                      final String doorSn,
                                      final String hardwareVer,
                                      final AddDeviceCallback callback,
                                      final Object tag) {
        if (dp != null && doorSn != null && hardwareVer != null) {
            if (mCurrentAccount.isLocalAccount()) {
                if (callback != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onAddDevice(-302, null, tag);
                        }
                    });
                }
            } else {
                int error = verifyDeviceSn(dp);
                if (error != 0) {
                    if (callback != null) {
                        final int finalError = error;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onAddDevice(finalError, dp.ownerAccountName, tag);
                            }
                        });
                    }
                } else if (dp.deviceId.isEmpty()) {
                    if (callback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onAddDevice(-2001, null, tag);
                            }
                        });
                    }
                } else {
                    final Device device = new Device(dp);
                    device.loginDevice(196608, false);
                    // The gateway is bound by the cloud deviceId that verifyDeviceSn filled in,
                    // together with the door serial and hardware version.
                    error = mYdtSdk.bindGWDevice(dp.deviceId, doorSn, hardwareVer);
                    if (error != 0) {
                        device.logoutDevice(true, true);
                        if (callback != null) {
                            final int finalError = error;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onAddDevice(finalError, dp.ownerAccountName, tag);
                                }
                            });
                        }
                    } else {
                        error = addToDevicePool(device);
                        if (error != 0) {
                            device.logoutDevice(true, true);
                            if (callback != null) {
                                final int finalError = error;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onAddDevice(finalError, dp.ownerAccountName, tag);
                                    }
                                });
                            }
                        } else {
                            saveMyDevices();
                            if (callback != null) {
                                final int finalError = error;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onAddDevice(finalError, dp.ownerAccountName, tag);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (callback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onAddDevice(-305, null, tag);
                }
            });
        }
    }

    /**
     * 校验设备SN，并从云端补充设备信息
     *
     * @param dp 设备参数
     * @return 错误值
     */
    int verifyDeviceSn(DeviceParam dp) {
        // Checks a serial before a device is added and fills dp from cloud data. A null dp gives
        // -305, an empty serial passes with 0, and a serial already in this account's group gives
        // -323. Local accounts query the cloud without login unless LAN-only mode is on, while
        // cloud accounts read the binding record. In both branches an unknown device (-2001)
        // counts as success.
        int error = 0;

        if (dp == null) {
            error = -305;
        } else if (dp.deviceSn == null || dp.deviceSn.isEmpty()) {
            error = 0;
        } else if (findDeviceBySn(dp.deviceSn, mCurrentAccount.accountId) != null) {
            Log.w(TAG, "设备sn=" + dp.deviceSn + "已被添加");
            error = -323;
        } else if (mCurrentAccount.isLocalAccount()) {
            if (mConfig.getEnableLanOnly()) {
                // 忽略
            } else {
                YdtDeviceInfo ydtDeviceInfo = mYdtSdk.getSpecifiedDeviceWithoutLogin(dp.deviceSn);
                error = ydtDeviceInfo.nErrorCode;

                YdtDeviceParam y = null;
                if ((ydtDeviceInfo.deviceList != null) && !ydtDeviceInfo.deviceList.isEmpty()) {
                    y = ydtDeviceInfo.deviceList.get(0);
                }

                switch (error) {
                    case 0: {
                        if (y != null) {
                            dp.deviceId = y.devId;
                            // The cloud name replaces dp's name only while dp's name still equals
                            // its serial, so a name the user typed is kept. The channel count is
                            // taken from the cloud only when dp's count is 0.
                            if (!y.devName.isEmpty() && dp.deviceName.equalsIgnoreCase(dp.deviceSn)) {
                                dp.deviceName = y.devName;
                            }
                            dp.channelCount = (dp.channelCount == 0 ? y.devChannelCount : dp.channelCount);
                            if (y.devNetType.equalsIgnoreCase("VV")) {
                                dp.vveyeId = y.devVNIp;
                                dp.vveyeRemotePort = y.devVNPort;
                            } else if (y.devNetType.equalsIgnoreCase("GN")) {
                                dp.gnwayIp = y.devVNIp;
                                dp.gnwayPort = y.devVNPort;
                            }
                            // A domain already set on dp, such as one entered for a domain add, is
                            // not overwritten.
                            if (dp.domain == null || dp.domain.isEmpty()) {
                                dp.domain = y.devDomain;
                                dp.domainPort = y.devDomainPort;
                            }
                            dp.isSupportRtsp = y.isSupportRtsp;
                        }
                    }
                    break;
                    case -2013: {// 设备已被其它账户绑定
                        dp.ownerAccountName = ydtDeviceInfo.ownerAccount;
                        // The owner shown to the user prefers the phone number, then the email,
                        // and then the plain account name.
                        if (!ydtDeviceInfo.ownerPhone.isEmpty()) {
                            dp.ownerAccountName = ydtDeviceInfo.ownerPhone;
                        } else if (!ydtDeviceInfo.ownerEmail.isEmpty()) {
                            dp.ownerAccountName = ydtDeviceInfo.ownerEmail;
                        }
                    }
                    break;
                    case -2001: {// 不存在的设备，忽略
                        error = 0;
                    }
                    break;
                    default: {
                    }
                }
            }
        } else {
            YdtBindingDeviceInfo b = mYdtSdk.getBindingDeviceInfo(dp.deviceSn);
            error = b.nErrorCode;
            switch (error) {
                case -2001: {// 不存在的设备，忽略
                    error = 0;
                }
                break;
                case 0: {// 设备sn已在云端注册
                    // A device with an owner counts as bound to someone else unless the request
                    // uses the user name "admin" with a non-empty password other than the literal
                    // compared here. In that case it falls through with ownerAccountName set,
                    // which sends addToCurrentAccount down the transfer path. Example: owner "x"
                    // with user "guest" gives -2013, while owner "x" with user "admin" and
                    // password "p1" continues.
                    if (!b.deviceOwnerName.isEmpty() && (!dp.userName.equals("admin")
                            || dp.userPassword.isEmpty()
                            || dp.userPassword.equals("888888"))) {
                        // 设备已被其它账户绑定
                        dp.ownerAccountName = b.deviceOwnerName;
                        if (!b.deviceOwnerPhone.isEmpty()) {
                            dp.ownerAccountName = b.deviceOwnerPhone;
                        } else if (!b.deviceOwnerEmail.isEmpty()) {
                            dp.ownerAccountName = b.deviceOwnerEmail;
                        }
                        error = -2013;
                        break;
                    }
                    dp.deviceId = b.deviceId;
                    // The cloud name is used when dp has no name or its name equals the serial,
                    // which is a wider rule than in the local-account branch.
                    if (!b.deviceName.isEmpty() && (dp.deviceName.isEmpty() || dp.deviceName.equalsIgnoreCase(dp.deviceSn))) {
                        dp.deviceName = b.deviceName;
                    }
                    dp.channelCount = (dp.channelCount == 0 ? b.deviceChannelCount : dp.channelCount);
                    dp.ownerAccountName = b.deviceOwnerName;
                    if (b.deviceRegType.equalsIgnoreCase("VV")) {
                        dp.vveyeId = b.deviceVNIp;
                        dp.vveyeRemotePort = b.deviceAppPort;
                    } else if (b.deviceRegType.equalsIgnoreCase("GN")) {
                        dp.gnwayIp = b.deviceVNIp;
                        dp.gnwayPort = b.deviceAppPort;
                    }
                    if (dp.domain == null || dp.domain.isEmpty()) {
                        dp.domain = b.deviceDomain;
                        dp.domainPort = b.deviceMapPort;
                    }
                    dp.isSupportRtsp = b.isSupportRtsp;
                }
                break;
                default: {
                }
            }
        }

        return error;
    }

    /**
     * 向当前账户添加设备
     *
     * @param dp 设备参数
     * @return 错误值
     */
    int addToCurrentAccount(DeviceParam dp) {
        // Registers the device with the cloud account, and local accounts skip registration. With
        // no recorded owner, the device is added by serial or by domain according to
        // dp.networkType; a non-empty owner calls unboundDeviceAndBindToMe instead. On 0, dp
        // records the current account as its owner.
        int error = 0;

        if (dp == null) {
            error = -305;
        } else {
            if (mCurrentAccount.isLocalAccount()) {// 本地账户
                // 忽略
            } else if (dp.ownerAccountName.isEmpty()) {// 向云端添加即可
                switch (dp.networkType) {
                    case DeviceParam.NETWORK_LAN:
                    case DeviceParam.NETWORK_VVEYE:
                    case DeviceParam.NETWORK_GNWAY: {
                        // Registration by serial needs the cloud deviceId that verifyDeviceSn
                        // fills in; without it, -2001 is returned before any SDK call.
                        if (dp.deviceId.isEmpty()) {
                            error = -2001;
                            break;
                        }
                        YdtDeviceInfo ydtDeviceInfo = mYdtSdk.addDeviceBySN(dp.deviceSn, dp.deviceName, dp.userName,
                                dp.userPassword, dp.channelCount);
                        error = ydtDeviceInfo.nErrorCode;
                        if (error != 0) {
                            Log.w(TAG, "YdtNetSDK.addDeviceBySN()失败，error=" + error);
                        }
                    }
                    break;
                    case DeviceParam.NETWORK_DOMAIN: {
                        YdtDeviceInfo ydtDeviceInfo = mYdtSdk.addDeviceByDomain(dp.deviceSn, dp.deviceName, dp.userName,
                                dp.userPassword, dp.domain, dp.domainPort, dp.channelCount);
                        error = ydtDeviceInfo.nErrorCode;
                        if (error != 0) {
                            Log.w(TAG, "YdtNetSDK.addDeviceByDomain()失败，error=" + error);
                        }
                    }
                    break;
                    // Network types other than the four listed give -302.
                    default: {
                        error = -302;
                    }
                    break;
                }
            } else {// 采取过户模式
                error = mYdtSdk.unboundDeviceAndBindToMe(dp.deviceId);
                if (error != 0) {
                    Log.w(TAG, "YdtNetSDK.unboundDeviceAndBindToMe()失败，error=" + error);
                }
            }

            if (error == 0) {
                dp.ownerAccountId = mCurrentAccount.accountId;
                dp.ownerAccountName = mCurrentAccount.accountName;
            }
        }

        return error;
    }

    /**
     * 向设备池中添加设备
     *
     * @param device Device
     * @return 错误值
     */
    int addToDevicePool(Device device) {
        // Puts the device into the pool and the current account's group under the device lock. If
        // a Device with the same serial is already pooled, the new one is logged out and the
        // existing object is used, so that each serial keeps one pooled object.
        int error = 0;

        if (device == null) {
            error = -305;
        } else {
            mLockDevice.lock();
            try {
                Device existentDevice = findDeviceBySn(device.getDeviceSn());
                if (existentDevice == null) {
                    mDevicePool.add(device);
                } else {
                    device.logoutDevice(true, true);
                    device = existentDevice;
                }

                // Alarm binding is tried on whichever object is kept, and the alarm refresh runs
                // only after a successful bind.
                if (device.getAlarm().bind()) {
                    device.getAlarm().refreshAlarm(null, null);
                }

                // A missing group is created holding just this device, with its order left as it
                // is. An existing group gives the device one more than the highest order found
                // there.
                List<Device> devices = mDeviceMap.get(mCurrentAccount.accountId);
                if (devices == null) {
                    devices = new LinkedList<>();
                    devices.add(device);
                    mDeviceMap.put(mCurrentAccount.accountId, devices);
                } else {
                    int order = 0;
                    if (!devices.isEmpty()) {
                        // Example: a group with orders 0 and 3 gives the added device order 4, and
                        // an empty list gives 0.
                        Device maxDevice = Collections.max(devices, new Comparator<Device>() {
                            @Override
                            public int compare(Device lhs, Device rhs) {
                                return lhs.getDeviceParam().deviceOrder - rhs.getDeviceParam().deviceOrder;
                            }
                        });
                        order = maxDevice.getOrder() + 1;
                    }
                    device.setOrder(order);
                    devices.add(device);
                }
            } finally {
                mLockDevice.unlock();
            }
        }
        return error;
    }

    /**
     * 根据sn，从整个设备池中查找Device
     *
     * @param deviceSn 设备sn
     * @return Device，可能为null
     */
    public Device findDeviceBySn(String deviceSn) {
        // Linear, case-insensitive scan of the whole pool; a null or empty serial returns null
        // without taking the lock.
        Device device = null;

        if ((deviceSn != null) && !deviceSn.isEmpty()) {
            mLockDevice.lock();
            try {
                // O(n)模型，目前不优化
                for (Device localDevice : mDevicePool) {
                    if (deviceSn.equalsIgnoreCase(localDevice.getDeviceSn())) {
                        device = localDevice;
                        break;
                    }
                }
            } finally {
                mLockDevice.unlock();
            }
        }

        return device;
    }

    /**
     * 根据sn，从某个分组中查找Device
     *
     * @param deviceSn 设备sn
     * @param group    分组ID
     * @return Device，可能为null
     */
    public Device findDeviceBySn(String deviceSn, String group) {
        // The same search limited to one group's list; an unknown group returns null.
        Device device = null;

        if ((deviceSn != null) && !deviceSn.isEmpty()) {
            mLockDevice.lock();
            try {
                List<Device> devices = mDeviceMap.get(group);
                if (devices != null) {
                    // O(n)模型，目前不优化
                    for (Device subDevice : devices) {
                        if (deviceSn.equalsIgnoreCase(subDevice.getDeviceSn())) {
                            device = subDevice;
                            break;
                        }
                    }
                }
            } finally {
                mLockDevice.unlock();
            }
        }

        return device;
    }

    /**
     * 删除设备
     *
     * @param device   删除的设备
     * @param callback 返回回调
     * @param tag      回调标签
     */
    public void deleteDevice(final Device device, final FinishCallback callback, final Object tag) {
        try {
            smThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    performDeleteDevice(device, callback, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes a device from the current account. Not logged in gives -308, null gives -305, and a
     * device outside this account's group gives -302. Owned devices unbind their alarms and the
     * cloud binding, shared devices delete the share, and local accounts skip these cloud calls.
     * Any failure returns early and leaves the device where it is.
     */
    void performDeleteDevice(final Device device, final FinishCallback callback, final Object tag) {
        if (!mCurrentAccount.isLogined()) {
            if (callback != null) {
                runFinishCallbackOnUiThread(-308, callback, tag);
            }
        } else if (device == null) {
            if (callback != null) {
                runFinishCallbackOnUiThread(-305, callback, tag);
            }
        } else {
            boolean containDevice = false;

            mLockDevice.lock();
            try {
                List<Device> myDevices = mDeviceMap.get(mCurrentAccount.accountId);
                if (myDevices != null) {
                    containDevice = myDevices.contains(device);
                }
            } finally {
                mLockDevice.unlock();
            }

            if (!containDevice) {
                if (callback != null) {
                    runFinishCallbackOnUiThread(-302, callback, tag);
                }
            } else {
                switch (device.getDeviceParam().shareType) {
                    case DeviceParam.SHARE_TYPE_MYSELF: {
                        if (!mCurrentAccount.isLocalAccount()) {
                            if (!device.getAlarm().unbind()) {
                                if (callback != null) {
                                    runFinishCallbackOnUiThread(-308, callback, tag);
                                }
                                return;
                            }
                            int error = mYdtSdk.unboundDevice(device.getDeviceParam().deviceId);
                            if (error != 0) {
                                Log.w(TAG, "YdtNetSDK.unboundDevice()失败，error=" + error);
                                if (callback != null) {
                                    runFinishCallbackOnUiThread(error, callback, tag);
                                }
                                return;
                            }
                        }
                    }
                    break;
                    case DeviceParam.SHARE_TYPE_SHARED: {
                        if (!mCurrentAccount.isLocalAccount()) {
                            int error = mYdtSdk.deleteSharedDevice(device.getDeviceParam().deviceSn);
                            if (error != 0) {
                                Log.w(TAG, "YdtNetSDK.deleteSharedDevice()失败，error=" + error);
                                if (callback != null) {
                                    runFinishCallbackOnUiThread(error, callback, tag);
                                }
                                return;
                            }
                        }
                    }
                    break;
                    default: {
                        if (callback != null) {
                            runFinishCallbackOnUiThread(-302, callback, tag);
                        }
                        return;
                    }
                }

                device.enableDevice(true);

                mLockDevice.lock();
                try {
                    // Removal covers every group, including the public and shared ones, so the
                    // trim below finds the device unmapped and drops it from the pool.
                    for (Map.Entry<String, List<Device>> entrySet : mDeviceMap.entrySet()) {
                        List<Device> devices = entrySet.getValue();
                        devices.remove(device);
                    }
                } finally {
                    mLockDevice.unlock();
                }

                // Once no group lists the device, trimDevicePool removes it from the pool, and
                // saveMyDevices then rewrites this account's rows without it.
                trimDevicePool();

                saveMyDevices();

                device.logoutDevice(true, true);

                if (callback != null) {
                    runFinishCallbackOnUiThread(0, callback, tag);
                }
            }
        }
    }

    /**
     * 获取 当前持有的已启用Device
     */
    public List<Device> getMyDevices() {
        // getMappedDevices returns a sorted copy, so removing disabled devices here does not touch
        // the group list.
        List<Device> returnedList = getMappedDevices(mCurrentAccount.accountId);
        Iterator<Device> i = returnedList.iterator();
        while (i.hasNext()) {
            Device device = i.next();
            if (!device.isEnabled()) {
                i.remove();
            }
        }

        return returnedList;
    }

    /**
     * 获取 我被禁用的设备
     */
    public List<Device> getMyDisabledDevices() {
        // The inverse of getMyDevices on a fresh copy: only disabled devices remain.
        List<Device> returnedList = getMappedDevices(mCurrentAccount.accountId);
        Iterator<Device> i = returnedList.iterator();
        while (i.hasNext()) {
            Device device = i.next();
            if (device.isEnabled()) {
                i.remove();
            }
        }

        return returnedList;
    }

    /**
     * 获取 当前持有的公共演示设备
     */
    public List<Device> getPublicDevices() {
        // LAN-only mode hides the demo devices by returning a new empty list.
        List<Device> returnedList = (mConfig.getEnableLanOnly() ?
                new ArrayList<Device>() : getMappedDevices("LOCAL_PUBLIC_ACCOUNT@HBYDT"));
        return returnedList;
    }

    /**
     * 获取共享设备
     *
     * @param chatId 共享唯一性Id
     * @return 被共享到此chatId的设备列表
     */
    public List<Device> getSharedDevices(String chatId) {
        // Shared lists are stored under the chat id by refreshSharedDevice.
        return getMappedDevices(chatId);
    }

    /**
     * 从设备池中获取 被某个分组映射的设备（包括：公共演示设备、共享设备、当前持有的设备）
     */
    List<Device> getMappedDevices(String group) {
        // Copies the group under the lock and sorts the copy after releasing it; a null or unknown
        // group gives an empty list.
        List<Device> returnedList = new ArrayList<>();
        if (group != null) {
            mLockDevice.lock();
            try {
                List<Device> devices = mDeviceMap.get(group);
                if (devices != null) {
                    returnedList.addAll(devices);
                }
            } finally {
                mLockDevice.unlock();
            }
        }

        return sortDevices(returnedList);
    }

    /**
     * 排序设备列表
     *
     * @return 排序后的设备列表
     */
    List<Device> sortDevices(List<Device> list) {
        // Sorts in place by order, highest first, and by serial ascending when orders tie.
        // Example: orders 2, 5 and 2 with serials "B", "A" and "A" give A(5), A(2), B(2). A null
        // list comes back as null.
        if (list == null) {
            list = null;
        } else {
            Collections.sort(list, new Comparator<Device>() {
                @Override
                public int compare(Device lhs, Device rhs) {
                    int lo = lhs.getOrder();
                    int ro = rhs.getOrder();
                    return (lo == ro ? lhs.getDeviceSn().compareTo(rhs.getDeviceSn()) : (lo > ro ? -1 : 1));
                }
            });
        }

        return list;
    }

    /**
     * 异步刷新局域网设备列表
     */
    public void refreshLocalDeviceInfo(final FinishCallback callback, final Object tag) {
        try {
            smThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    performRefreshLocalDeviceInfo(callback, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the LAN scan, a blocking call, before taking the lock, then replaces the scanned list
     * and refreshes lanIp and lanPort of every pooled device while holding the lock. Being offline
     * gives -325 with no scan.
     */
    void performRefreshLocalDeviceInfo(final FinishCallback callback, final Object tag) {
        long nTimeStart = System.nanoTime();

        if (!isNetworkConnected()) {
            if (callback != null) {
                runFinishCallbackOnUiThread(-325, callback, tag);
            }
        } else {
            List<HBSearchedDeviceInfo> searchedList = HBSearchDevice.searchDevice();
            mLockDevice.lock();
            try {
                mLanDeviceList.clear();
                mLanDeviceList.addAll(searchedList);
                // A device missing from the new scan keeps its old LAN address, because
                // updateDeviceLanIp changes nothing when there is no match.
                for (Device device : mDevicePool) {
                    updateDeviceLanIp(device.getDeviceParam());
                }
                StringBuilder sb = new StringBuilder();
                sb.append("在局域网内，扫描到").append(searchedList.size()).append("个设备：\n");
                for (HBSearchedDeviceInfo info : searchedList) {
                    sb.append("sn=").append(info.serialNo).append(", ip=").append(info.ip)
                            .append(":").append(info.port).append("\n");
                }
                Log.i(TAG, sb.toString());
            } finally {
                mLockDevice.unlock();
            }

            if (callback != null) {
                runFinishCallbackOnUiThread(0, callback, tag);
            }

            long nTimeEnd = System.nanoTime();
            Log.i(TAG, "performRefreshLocalDeviceInfo执行用时" + (nTimeEnd - nTimeStart) / 1000000 + "ms");
        }
    }

    /**
     * 获取扫描到的局域网设备列表
     */
    public List<LocalDeviceInfo> getLocalDeviceInfos() {
        List<LocalDeviceInfo> returnedList = new ArrayList<>();
        mLockDevice.lock();
        try {
            for (HBSearchedDeviceInfo info : mLanDeviceList) {
                // Scan entries with a null or empty serial or IP are skipped.
                if (info.serialNo != null && !info.serialNo.isEmpty() && info.ip != null && !info.ip.isEmpty()) {
                    LocalDeviceInfo localDeviceInfo = new LocalDeviceInfo();
                    localDeviceInfo.deviceSn = info.serialNo;
                    localDeviceInfo.deviceName = info.name;
                    localDeviceInfo.lanIp = info.ip;
                    localDeviceInfo.lanPort = info.port;
                    returnedList.add(localDeviceInfo);
                }
            }
        } finally {
            mLockDevice.unlock();
        }

        Collections.sort(returnedList, new Comparator<LocalDeviceInfo>() {
            @Override
            public int compare(LocalDeviceInfo lhs, LocalDeviceInfo rhs) {
                return lhs.lanIp.compareTo(rhs.lanIp);
            }
        });

        return returnedList;
    }

    /**
     * 异步刷新公共演示设备
     */
    public void refreshPublicDevice(final FinishCallback callback, final Object tag) {
        try {
            smThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    performRefreshPublicDevice(callback, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Syncs the demo devices, updates the pool before replacing the public group, trims, and then
     * enables live comments on every channel of each public device. In LAN-only mode
     * getPublicDevices returns an empty list, so no channel is touched.
     */
    void performRefreshPublicDevice(final FinishCallback callback, final Object tag) {
        long nTimeStart = System.nanoTime();
        List<DeviceParam> params = new LinkedList<>();
        int error = syncPublicDeviceParam(params);
        if (error == 0) {
            updateDevicePool(params);
            updateDeviceMap("LOCAL_PUBLIC_ACCOUNT@HBYDT", params);
            trimDevicePool();

            List<Device> publicDevices = getPublicDevices();
            for (Device device : publicDevices) {
                List<Channel> channels = device.getChannels();
                for (Channel channel : channels) {
                    channel.getLiveComment().enable(true);
                }
            }
        }

        if (callback != null) {
            runFinishCallbackOnUiThread(error, callback, tag);
        }

        long nTimeEnd = System.nanoTime();
        Log.i(TAG, "performRefreshPublicDevice执行用时" + (nTimeEnd - nTimeStart) / 1000000 + "ms");
    }

    /**
     * 刷新共享设备
     */
    public void refreshSharedDevice(String chatId, List<DeviceParam> params) {
        // Shared lists follow the same pool, group and trim order as the other refreshes, keyed by
        // chat id, and this runs synchronously on the caller's thread.
        if (chatId != null && params != null) {
            updateDevicePool(params);
            updateDeviceMap(chatId, params);
            trimDevicePool();
        }
    }

    /**
     * 更新分组设备列表
     *
     * @param group  参数分组ID
     * @param params 设备参数列表
     */
    void updateDeviceMap(String group, List<DeviceParam> params) {
        // Replaces the group's list wholesale. Params whose serial has no pooled Device are
        // skipped, so updateDevicePool must run first, and an empty params list leaves the group
        // present but empty.
        if (group != null && params != null) {
            mLockDevice.lock();
            try {
                List<Device> devices = new LinkedList<>();
                for (DeviceParam dp : params) {
                    Device device = findDeviceBySn(dp.deviceSn);
                    if (device != null) {
                        devices.add(device);
                    }
                }
                mDeviceMap.put(group, devices);
            } finally {
                mLockDevice.unlock();
            }
        }
    }

    /**
     * 清空除公共设备外的分组设备列表
     */
    void resetDeviceMap() {
        // Keeps only the public demo group. The user's own and shared groups are removed, which
        // leaves their devices unmapped for the next trim.
        mLockDevice.lock();
        try {
            for (Iterator<String> i = mDeviceMap.keySet().iterator(); i.hasNext(); ) {
                String group = i.next();
                if (!"LOCAL_PUBLIC_ACCOUNT@HBYDT".equals(group)) {
                    i.remove();
                    mDeviceMap.remove(group);
                }
            }
        } finally {
            mLockDevice.unlock();
        }
    }

    /**
     * 更新设备池
     *
     * @param params 设备参数列表
     */
    void updateDevicePool(List<DeviceParam> params) {
        // For each param, refreshes its LAN address, then either updates the pooled Device with
        // the same serial or creates a new one. An update copies the credentials and connection
        // fields and logs in again when the connection state is not 1. A new device with a
        // non-empty serial is logged in and added to the pool.
        if (params != null) {
            mLockDevice.lock();
            try {
                for (DeviceParam dp : params) {
                    updateDeviceLanIp(dp);
                    Device device = findDeviceBySn(dp.deviceSn);
                    if (device != null) {
                        DeviceParam existentDp = device.getDeviceParam();
                        if (existentDp.deviceSn.equalsIgnoreCase(dp.deviceSn)) {
                            // Share type can only change to SHARE_TYPE_MYSELF, so an owned device
                            // does not turn shared when it also appears in a shared list.
                            if (dp.shareType == DeviceParam.SHARE_TYPE_MYSELF) {
                                existentDp.shareType = dp.shareType;
                            }
                            existentDp.userName = dp.userName;
                            existentDp.userPassword = dp.userPassword;
                            existentDp.lanIp = dp.lanIp;
                            existentDp.lanPort = dp.lanPort;
                            existentDp.vveyeId = dp.vveyeId;
                            existentDp.vveyeRemotePort = dp.vveyeRemotePort;
                            existentDp.gnwayIp = dp.gnwayIp;
                            existentDp.gnwayPort = dp.gnwayPort;
                            existentDp.domain = dp.domain;
                            existentDp.domainPort = dp.domainPort;
                            existentDp.isSupportRtsp = dp.isSupportRtsp;
                            existentDp.province = dp.province;
                            existentDp.city = dp.city;
                            existentDp.longitude = dp.longitude;
                            existentDp.latitude = dp.latitude;
                            device.mContinueGetSms = true;
                            if (1 != device.getConnectionState()) {
                                // The relogin uses the same flag value as a newly created device
                                // below, with the second argument true.
                                device.loginDevice(200753, true);
                            }
                        }
                    } else if (!dp.deviceSn.isEmpty()) {
                        // 生成新设备，登录并加入设备池
                        final Device newDevice = new Device(dp);
                        newDevice.loginDevice(200753, true);
                        try {
                            // Alarm binding runs as a separate pool task, so this loop does not
                            // wait for it.
                            smThreadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (newDevice.getAlarm().bind()) {
                                        newDevice.getAlarm().refreshAlarm(null, null);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mDevicePool.add(newDevice);
                    }
                }
            } finally {
                mLockDevice.unlock();
            }
        }
    }

    /**
     * 修剪设备池，清除孤儿型设备
     */
    void trimDevicePool() {
        // Looks for each pooled device in every group; a device found in none is logged out and
        // removed through the iterator. The cost grows with the pool size times the total number
        // of group entries.
        mLockDevice.lock();
        try {
            for (Iterator<Device> i = mDevicePool.iterator(); i.hasNext(); ) {
                Device device = i.next();
                boolean mapped = false;
                for (Map.Entry<String, List<Device>> entry : mDeviceMap.entrySet()) {
                    List<Device> devices = entry.getValue();
                    mapped = devices.contains(device);
                    if (mapped) {
                        break;
                    }
                }
                if (!mapped) {
                    device.logoutDevice(true, true);
                    i.remove();
                }
            }
        } finally {
            mLockDevice.unlock();
        }
    }

    /**
     * 保存当前持有设备到数据库
     */
    void saveMyDevices() {
        // Deletes and rewrites this account's device rows under the device lock, so the saved rows
        // match the group at a single moment. The rows come from getMappedDevices' sorted copy.
        mLockDevice.lock();
        try {
            mDbManager.deleteAllDeviceInfoV2(mCurrentAccount.accountId);
            List<Device> devices = getMappedDevices(mCurrentAccount.accountId);
            List<DeviceParam> list = new ArrayList<>();
            for (Device device : devices) {
                DeviceParam dp = device.getDeviceParam();
                list.add(dp);
            }
            mDbManager.setDeviceInfoV2(mCurrentAccount.accountId, list);
        } finally {
            mLockDevice.unlock();
        }
    }
    //************* END: 设备管理 ************//

    //************* START: 常用杂项 ************//

    /**
     * 设置用户昵称
     *
     * @param nickname 昵称
     * @param callback 设置完成后执行的回调
     * @param tag      回调标签
     */
    public void setNickname(final String nickname, final FinishCallback callback, final Object tag) {
        try {
            smThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    performSetNickname(nickname, callback, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void performSetNickname(String nickname, final FinishCallback callback, final Object tag) {
        // The SDK result code goes straight to the callback on the main thread.
        int result = mYdtSdk.setNickname(nickname);
        if (callback != null) {
            runFinishCallbackOnUiThread(result, callback, tag);
        }
    }

    /**
     * 设置云账户密码
     *
     * @param oldPassword 原密码
     * @param newPassword 新密码
     * @param callback    设置完成后执行的回调
     * @param tag         回调标签
     */
    public void setAccountPassword(final String oldPassword,
                                   final String newPassword,
                                   final FinishCallback callback,
                                   final Object tag) {
        try {
            smThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    performSetAccountPassword(oldPassword, newPassword, callback, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void performSetAccountPassword(String oldPassword,
                                   String newPassword,
                                   final FinishCallback callback,
                                   final Object tag) {
        // The SDK result code goes to the callback unchanged; no local account field is updated.
        int result = mYdtSdk.modifyAccountPassword(oldPassword, newPassword);
        if (callback != null) {
            runFinishCallbackOnUiThread(result, callback, tag);
        }
    }

    /**
     * 报警通知响应函数
     *
     * @param nvrSn       报警Device序列号
     * @param alarmMsgUrl 报警消息标识
     */
    public void onAlarmNotification(final String nvrSn, final String alarmMsgUrl) {
        // Notifications that arrive before init, with a null serial or message, or with no
        // logged-in account are dropped.
        if (isInited() && (alarmMsgUrl != null) && (nvrSn != null) && mCurrentAccount.isLogined()) {
            try {
                smThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        performAlarmNotification(nvrSn, alarmMsgUrl);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void performAlarmNotification(String nvrSn, String alarmMsgUrl) {
        // The serial is searched across the whole pool, so a device in any group receives the
        // notification.
        Device device = findDeviceBySn(nvrSn);
        if (device != null) {
            device.getAlarm().onPerformAlarmNotification(alarmMsgUrl);
        }
    }

    /**
     * 获取当前账户的总未读报警数
     */
    public int getAllUnreadCount() {
        // Sums the unread alarm counts over this account's group only, under the lock, and returns
        // 0 when no one is logged in. Example: three devices with 2, 0 and 5 unread give 7.
        int count = 0;

        if (mCurrentAccount.isLogined()) {
            mLockDevice.lock();
            try {
                List<Device> devices = mDeviceMap.get(mCurrentAccount.accountId);
                if (devices != null) {
                    for (Device device : devices) {
                        count += device.getAlarm().getUnreadCount();
                    }
                }
            } finally {
                mLockDevice.unlock();
            }
        }

        return count;
    }

    /**
     * 异步计算缓存文件的容量函数
     *
     * @param callback 回调
     * @param tag      回调标签
     */
    public void calculateCachedFileSize(final CalculateCachedFileSizeCallback callback, final Object tag) {
        try {
            smThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // mCacheDir is read when the task runs, not when it is queued.
                    performCalculateCachedFileSize(mCacheDir, callback, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts only the regular files directly inside dir and does not enter subdirectories.
     * Example: files of 100 and 250 bytes plus a folder give 350. A missing path or a
     * non-directory reports -307 with size 0.
     */
    void performCalculateCachedFileSize(File dir, final CalculateCachedFileSizeCallback callback, final Object tag) {
        if ((dir == null) || !dir.exists() || !dir.isDirectory()) {
            if (callback != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCalculateCachedFileSize(-307, 0, tag);
                    }
                });
            }
        } else {
            long size = 0;
            try {
                File[] fileList = dir.listFiles();
                for (File file : fileList) {
                    if (file.isFile()) {
                        size += file.length();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i(TAG, "文件夹\"" + dir + "\"共包含" + size + "字节数据");
            if (callback != null) {
                final long total = size;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCalculateCachedFileSize(0, total, tag);
                    }
                });
            }
        }
    }

    /**
     * 清理缓存文件函数
     */
    public void clearCachedFiles() {
        try {
            smThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Empties the cache directory on the pool without a callback; the directory
                    // itself remains.
                    performClearDirectory(mCacheDir);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recurses depth first. Files are deleted, and each subdirectory is emptied before its own
     * delete so that the delete can succeed; delete results are ignored.
     */
    void performClearDirectory(File dir) {
        if ((dir == null) || !dir.exists() || !dir.isDirectory()) {
            return;
        }
        try {
            File[] fileList = dir.listFiles();
            for (File file : fileList) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    performClearDirectory(file);
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置云账户电话或邮箱
     *
     * @param verificationCode 验证码
     * @param phoneNumOrEmail  手机号或邮箱
     * @param callback         设置完成后执行的回调
     * @param tag              回调标签
     */
    public void setAccountPhoneOrEmail(final String verificationCode,
                                       final String phoneNumOrEmail,
                                       final FinishCallback callback,
                                       final Object tag) {
        try {
            smThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    performSetAccountPhoneOrEmail(verificationCode, phoneNumOrEmail, callback, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void performSetAccountPhoneOrEmail(String verificationCode,
                                       String phoneNumOrEmail,
                                       final FinishCallback callback,
                                       final Object tag) {
        // The SDK result code goes to the callback; mCurrentAccount's phone and email fields are
        // not updated here.
        int result = mYdtSdk.bindPhoneNumberOrEmail(verificationCode, phoneNumOrEmail);
        if (callback != null) {
            runFinishCallbackOnUiThread(result, callback, tag);
        }
    }

    // 获取应用包信息
    private PackageInfo getPackageInfo(Context context) {

        // Returns null when the package lookup throws; ydtLoginLog reads versionName and
        // versionCode from the result.
        PackageInfo pi = null;

        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);

            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * 注册本地摄像头
     */
    public void registerLocalCamara(final String name, final registerLocalCamaraCallback callback) {
        try {
            smThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    performRegisterLocalCamara(name, callback);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void performRegisterLocalCamara(final String name, final registerLocalCamaraCallback callback) {
        // The SDK's result object, whatever its error, is handed to the callback on the main
        // thread.
        final YdtLocalCameraInfo infor = mYdtSdk.registerLocalCamara(name);
        if (null != callback) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.OnRegisterLocalCamara(infor);
                }
            });
        }
    }

    public List<AlbumFile> getAlbumFiles() {
        // Album entries are stored per accountId, so another account's files are not listed.
        return mDbManager.getAlbumFiles(mCurrentAccount.accountId);
    }

    public void deleteAlbumFile(AlbumFile albumFile) {
        if (albumFile != null && albumFile.file != null) {
            // The database row, matched by absolute path, is removed before the file; if the file
            // delete fails, the file stays on disk without its row.
            mDbManager.deleteAlbumFile(mCurrentAccount.accountId, albumFile.file.getAbsolutePath());
            albumFile.file.delete();
        }
    }

    /**
     * 异步扫描相册文件
     */
    public void scanAlbumFile(final FinishCallback callback, final Object tag) {
        try {
            smThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    performScanAlbumFile(callback, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void performScanAlbumFile(final FinishCallback callback, final Object tag) {
        long nTimeStart = System.nanoTime();
        // Lists pictures by image extensions and recordings by video extensions, keeps only
        // AlbumFile entries whose type is 1 or 2, stores them under the current account id, and
        // then reports 0.
        List<File> files = EnumFiles.enumFiles(mPictureDir, ".jpg|.jpeg|.png");
        files.addAll(EnumFiles.enumFiles(mRecordDir, ".mp4|.mkv|.avi"));

        List<AlbumFile> albumFiles = new ArrayList<>(files.size());
        for (File file : files) {
            AlbumFile albumFile = new AlbumFile(file);
            if (1 == albumFile.type || 2 == albumFile.type) {
                albumFiles.add(albumFile);
            }
        }

        mDbManager.setAlbumFiles(mCurrentAccount.accountId, albumFiles);

        runFinishCallbackOnUiThread(0, callback, tag);

        long nTimeEnd = System.nanoTime();
        Log.i(TAG, "performScanAlbumFile()扫描" + albumFiles.size() + "个文件用时"
                + (nTimeEnd - nTimeStart) / 1000000 + "ms");
    }

    /**
     * 监听网络连接事件的广播接收器
     */
    class ConnectivityBroadcastReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread for each connectivity broadcast. When connected, it starts an
         * asynchronous LAN rescan. Otherwise every pooled device is logged out with the first flag
         * false while the lock is held, and exceptions are caught so that finally still releases
         * the lock.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Account.this.isNetworkConnected()) {
                Account.this.refreshLocalDeviceInfo(null, null);
            } else {
                mLockDevice.lock();
                try {
                    for (Device device : mDevicePool) {
                        device.logoutDevice(false, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mLockDevice.unlock();
                }
            }
        }
    }

    /**
     * 添加设备返回回调接口
     */
    public interface AddDeviceCallback {
        /**
         * 添加设备返回回调
         *
         * @param error        错误码
         * @param ownerAccount 拥有者账号
         * @param tag          回调标签
         */
        void onAddDevice(int error, String ownerAccount, Object tag);
    }


    /**
     * 计算缓存文件的容量返回回调接口
     */
    public interface CalculateCachedFileSizeCallback {
        /**
         * 计算缓存文件的容量返回回调接口
         *
         * @param error 错误码
         * @param size  缓存大小
         * @param tag   回调标签
         */
        void onCalculateCachedFileSize(int error, long size, Object tag);
    }

    //************* END: 常用杂项 ************//

    /**
     * 向服务端注册本地摄像头返回结果
     */
    public interface registerLocalCamaraCallback {
        /**
         * Called through runOnUiThread from performRegisterLocalCamara, so implementations run on
         * the main thread.
         */
        void OnRegisterLocalCamara(YdtLocalCameraInfo infor);
    }
}
