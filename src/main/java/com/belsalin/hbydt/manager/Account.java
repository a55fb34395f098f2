/*
 * Keeps the app's single signed-in session: it logs accounts in and out, loads each account's
 * devices from the local database and the YdtNetSDK cloud, keeps a live Device list in step with
 * them, and fetches and stores alarm records. Public methods queue work on a shared cached pool,
 * and the synchronized perform methods then run one at a time on the Account monitor, reporting
 * through callbacks on that worker thread. mDeviceList and the LAN search list are guarded by
 * mLockDeviceList, taken after the monitor. performInit must finish before the database, context
 * and picture cache can be used.
 */
package com.belsalin.hbydt.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Environment;
import android.text.format.Time;
import android.util.LruCache;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.util.Log;
import com.belsalin.netsdk.HBSearchDevice;
import com.belsalin.netsdk.HBSearchedDeviceInfo;
import com.belsalin.ydtsdk.AlarmInformation;
import com.belsalin.ydtsdk.AlarmParam;
import com.belsalin.ydtsdk.YdtDeviceInfo;
import com.belsalin.ydtsdk.YdtDeviceParam;
import com.belsalin.ydtsdk.YdtNetSDK;
import com.belsalin.ydtsdk.YdtUserInfo;
import com.umeng.analytics.MobclickAgent;
import com.vveye.T2u;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import junit.framework.Assert;

/**
 * Obtained through getInstance; the constructor is private, so every caller shares one set of
 * lists, pools and SDK handle.
 */
public class Account {

    static final String TAG = Account.class.getSimpleName();

    public static final String BIND_DEVICE_ALARM_PW = "888888";

    /**
     * Last argument to bindDeviceAlarm: 1 when a device is added or newly created on refresh, 0
     * when a device is dropped on refresh or deleted.
     */
    public static final int DEVICE_ALARM_STATE_BINDING = 1;

    public static final int DEVICE_ALARM_STATE_UNBINGDING = 0;

    /**
     * Runs every public asynchronous request; it is unbounded and starts a thread per waiting
     * task, but the synchronized perform methods still run one at a time on this object.
     */
    final static ExecutorService smThreadPool = Executors.newCachedThreadPool();

    /**
     * Hosts the periodic traffic sampler scheduled by performRefreshCurrentAccount; sixteen core
     * threads are kept.
     */
    final static ScheduledExecutorService smTimerPool = Executors.newScheduledThreadPool(16);

    /**
     * Application context stored by performInit; getDevices and the cache pruning read it, so both
     * need init to have run.
     */
    Context mContext = null;

    /**
     * Created once in performInit; every account, device and alarm method that touches storage
     * assumes it is non-null.
     */
    DatabaseManager mDbManager = null;

    /**
     * Keyed by string and measured in bytes through the sizeOf override set up in performInit.
     */
    LruCache<String, byte[]> mPictureCache = null;

    boolean mInit = false;

    /**
     * One SDK handle for the session; login, device cloud calls and alarm calls go through it,
     * while the demo device list and the lookups without login use its static methods.
     */
    final YdtNetSDK mYdtSdk = new YdtNetSDK();

    /**
     * Final and changed in place: login copies fields in, logout resets it, and callbacks receive
     * this same object, so anyone holding it sees later changes.
     */
    final AccountInfo mCurrentAccount = new AccountInfo();

    /**
     * Raw result of the latest LAN search; replaced only under mLockDeviceList and read by
     * updateDeviceLanIp and filterLocalDevice.
     */
    List<HBSearchedDeviceInfo> mLanDeviceList = null;

    /**
     * Cache of filterLocalDevice output; null means it must be recomputed, which a forced search
     * or a logout brings about.
     */
    List<DeviceInfo> mFilteredLanDeviceList = null;

    /**
     * Reused across public searches: cleared and refilled on a forced search and handed to
     * callbacks as is.
     */
    final List<DeviceInfo> mPublicDeviceList = new ArrayList<DeviceInfo>();

    /**
     * A device is hidden when its city is in this set; null turns filtering off.
     */
    Set<String> mGroupFilter = null; // 设备分组的显示过滤器

    /**
     * Live devices of the current account; add, remove and iterate only while holding
     * mLockDeviceList.
     */
    final List<Device> mDeviceList = new ArrayList<Device>();

    final ReentrantLock mLockDeviceList = new ReentrantLock();

    /**
     * Set by every loginAccount call, including failed and local ones, from whatever YdtUserInfo
     * the attempt ended with.
     */
    private String mUserId;

    /**
     * One traffic sample: cumulative bytes for this app's uid and the System.nanoTime of the
     * reading.
     */
    class NetworkStats {
        long txBytes;
        long rxBytes;
        long timeStamp;
    }

    /**
     * Delay in milliseconds between samples; with a fixed delay the real spacing is this plus the
     * time a tick takes.
     */
    final static int NETWORK_STATS_PERIOD = 2000;

    /**
     * Maximum samples kept; the speed getters measure across the oldest and newest, about four
     * periods or eight seconds once the list is full.
     */
    final static int NETWORK_STATS_LIST_SIZE = 5;

    /**
     * Timer task that appends a sample and pushes fresh speeds to the registered callback.
     */
    class OnNetworkStatsTimer implements Runnable {

        @Override
        public void run() {

            // tryLock skips this tick instead of blocking a timer thread while a getter holds the
            // list.
            if (mLockNetworkStatsList.tryLock()) {
                try {
                    final NetworkStats stats;
                    // Below five samples a new object is made; at five the oldest is recycled, so
                    // the list acts as a fixed ring with the oldest at index 0.
                    if (mNetworkStatsList.size() < NETWORK_STATS_LIST_SIZE) {
                        stats = new NetworkStats();
                    } else {
                        stats = mNetworkStatsList.remove(0);
                    }
                    stats.txBytes = TrafficStats.getUidTxBytes(mUid);
                    stats.rxBytes = TrafficStats.getUidRxBytes(mUid);
                    stats.timeStamp = System.nanoTime();
                    mNetworkStatsList.add(stats);

                    // Read once into a local so a concurrent setNetworkStatsCallback(null) cannot
                    // clear it between the null check and the call.
                    NetworkStatsCallback l = mNetworkStatsCallback;
                    if (null != l) {
                        // The getters lock the same ReentrantLock again; that succeeds because
                        // this thread already holds it, so the speeds include the sample just
                        // added.
                        l.onNetworkStats(getNetworkTxSpeed(), getNetworkRxSpeed());
                    }
                } finally {
                    mLockNetworkStatsList.unlock();
                }
            }
        }
    }

    /**
     * Guarded by mLockNetworkStatsList and ordered oldest first.
     */
    final List<NetworkStats> mNetworkStatsList = new ArrayList<NetworkStats>();

    final int mUid = android.os.Process.myUid();

    final ReentrantLock mLockNetworkStatsList = new ReentrantLock();

    /**
     * Non-null while the sampler is scheduled; created by refresh, cancelled and cleared by pause.
     */
    ScheduledFuture<?> mNetworkStatsFuture = null;

    public boolean isHasFeedBackStatus() {
        return hasFeedBackStatus;
    }

    public void setHasFeedBackStatus(boolean hasFeedBackStatus) {
        this.hasFeedBackStatus = hasFeedBackStatus;
    }

    public boolean hasFeedBackStatus = false;

    static Account smInstance = null;

    private Account() {

    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static Account getInstance() {
        if (null == smInstance) {
            smInstance = new Account();
        }
        return smInstance;
    }

    /**
     * Exposed so other classes can queue work on the same pool as the account requests.
     */
    public static ExecutorService getThreadPool() {
        return smThreadPool;
    }

    public static ScheduledExecutorService getTimerPool() {
        return smTimerPool;
    }

    /**
     * Forwards the Android trim level to every device, holding the list lock so the list cannot
     * change during the loop.
     */
    public void onTrimMemory(int level) {
        mLockDeviceList.lock();
        try {
            for (Device device : mDeviceList) {
                if (null != device) {
                    device.onTrimMemory(level);
                }
            }
        } finally {
            mLockDeviceList.unlock();
        }
    }

    public boolean isInit() {
        return mInit;
    }

    /**
     * Reports 0 when initialization completed, -6 when an exception stopped it, and -5 for a null
     * context.
     */
    public interface InitCallback {
        public void onInit(int error, Object tag);
    }

    /**
     * Returns at once; performInit runs on the pool and the callback fires from that worker
     * thread. If the pool rejects the task the exception is only printed and the callback never
     * runs; the other wrappers below behave the same way.
     */
    public void init(final Context context, final InitCallback callback, final Object tag) {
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
     * Synchronized so concurrent init calls queue up; a later one finds mInit true and just
     * reports 0. Each resource is created only while its field is null, so after an exception a
     * later call resumes with whatever is still missing.
     */
    synchronized void performInit(Context context, InitCallback callback, Object tag) {
        if (null == context) {
            if (null != callback) {
                callback.onInit(-5, tag);
            }
            return;
        }

        if (!mInit) {
            long beginTime = System.nanoTime();

            try {
                if (null == mContext) {
                    // Keeps the application context rather than the caller's, so the long-lived
                    // singleton does not hold an Activity.
                    mContext = context.getApplicationContext();
                    Log.v(TAG, mContext.toString());
                }

                // 数据库
                if (null == mDbManager) {
                    // Created once; the step right after it prunes the alarm image folder and
                    // alarm rows older than three days, so pruning runs only when the database is
                    // first created in this process.
                    mDbManager = new DatabaseManager(mContext);
                    // 删除无效缓存数据
                    deleteDateByTimeAndLength();
                    Log.v(TAG, "创建数据库" + mDbManager.toString());
                }

                // 图片缓冲
                if (null == mPictureCache) {
                    ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                    int memoryClass = activityManager.getMemoryClass();
                    // The limit is one thirty-second of the app's memory class, in bytes: a 128 MB
                    // class gives 134,217,728 / 32 = 4,194,304 bytes.
                    final int cacheSize = memoryClass * 1024 * 1024 / 32;
                    mPictureCache = new LruCache<String, byte[]>(cacheSize) {

                        @Override
                        protected int sizeOf(String key, byte[] value) {
                            // Counts each entry by its array length, so the limit above is a byte
                            // budget rather than an entry count.
                            return value.length;
                        }
                    };
                    Log.v(TAG, "APP内存限制" + memoryClass + "MB，图像缓冲限制" + cacheSize + " bytes");
                }

                if (!mInit) {
                    // Runs each time this block is reached before mInit becomes true, so a retry
                    // after a failed attempt calls T2u.Init again.
                    T2u.Init("nat.vveye.net", (char) 8000, "");
                    Log.v(TAG, "初始化VVEYE");
                }

                // 局域网设备搜索
                if (null == mLanDeviceList) {
                    // The raw search runs on this init thread; the cloud filtering is handed to
                    // another pool thread.
                    mLanDeviceList = HBSearchDevice.searchDevice();
                    try {
                        smThreadPool.execute(new Runnable() {

                            @Override
                            public void run() {
                                // Locking the Account monitor makes this task wait until
                                // performInit, which holds it, has returned, so the filter sees
                                // the finished state.
                                synchronized (Account.this) {
                                    mFilteredLanDeviceList = filterLocalDevice();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // 公有云在线设备
                performSearchPublicDevice(true, null, null);

                // Set only after every step, including the forced public device load, returns
                // without an exception; that load's error code is not checked because its callback
                // is null.
                mInit = true;

                Log.v(TAG, "初始化完成，用时" + (System.nanoTime() - beginTime) / 1000000 + "ms");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (null != callback) {
            callback.onInit(mInit ? 0 : -6, tag);
        }
    }

    /**
     * Needs mDbManager from init. Rebuilds AccountInfo objects from database rows, parsing the
     * login time text that performLoginAccount writes with format2445, then sorts them.
     */
    public List<AccountInfo> getAllAccounts(int orderBy) {
        List<DB_ACCOUNT_INFO> list = mDbManager.getAccountInfo();
        List<AccountInfo> returnedList = new ArrayList<AccountInfo>();
        for (DB_ACCOUNT_INFO src : list) {
            AccountInfo dest = new AccountInfo();
            dest.accountName = src.account_name;
            dest.accountPassword = src.account_password;
            dest.accountType = src.account_type;
            dest.lastLoginTime.parse(src.last_login_time);
            returnedList.add(dest);
        }

        // 账户排序
        switch (orderBy) {
            // Newest login first: b is compared to a, so a later time sorts earlier; the ascending
            // case below puts the oldest first.
            case ORDER_BY_DESCENDING:
                Collections.sort(returnedList, new Comparator<AccountInfo>() {
                    @Override
                    public int compare(AccountInfo a, AccountInfo b) {
                        return Time.compare(b.lastLoginTime, a.lastLoginTime);
                    }
                });
                break;
            case ORDER_BY_ASCENDING:
                Collections.sort(returnedList, new Comparator<AccountInfo>() {
                    @Override
                    public int compare(AccountInfo a, AccountInfo b) {
                        return Time.compare(a.lastLoginTime, b.lastLoginTime);
                    }
                });
                break;
            // ORDER_BY_NONE and any other value keep the order the database returned.
            default:
                break;
        }

        return returnedList;
    }

    /**
     * Returns -5 for null, otherwise 0; the device rows stored under the account name are deleted
     * before the account record call, and both use the same accountName key.
     */
    public int deleteLocalAccount(AccountInfo accountInfo) {
        if (null == accountInfo) {
            return -5;
        }

        mDbManager.deleteAllDeivceInAccount(accountInfo.accountName);

        DB_ACCOUNT_INFO dbAccountInfo = new DB_ACCOUNT_INFO();
        dbAccountInfo.account_name = accountInfo.accountName;
        // Only account_name is filled here; the true flag with a name-only record follows the same
        // pattern performDeleteDevice uses with just the key columns set.
        mDbManager.setAccountInfo(dbAccountInfo, true);

        return 0;
    }

    public interface LoginAccountCallback {
        public void onLoginAccount(int error, AccountInfo account, Object tag);
    }

    public void loginAccount(final AccountInfo accountInfo, final LoginAccountCallback callback, final Object tag) {
        try {
            smThreadPool.execute(new Runnable() {

                @Override
                public void run() {
                    performLoginAccount(accountInfo, callback, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refuses a second login with -154 while mCurrentAccount is logged in, so performLogoutAccount
     * must run first. On success the credentials and a fresh login time are copied into
     * mCurrentAccount and written to the database; on failure mCurrentAccount is left untouched.
     */
    synchronized void performLoginAccount(final AccountInfo accountInfo, final LoginAccountCallback callback, final Object tag) {
        if (null == accountInfo) {
            if (null != callback) {
                callback.onLoginAccount(-5, null, tag);
            }
            return;
        }

        if (mCurrentAccount.isLogined()) {
            if (null != callback) {
                callback.onLoginAccount(-154, null, tag);
            }
            return;
        }

        // loginAccount sets logined and mUserId as side effects; logined is then copied across
        // below.
        final int error = loginAccount(accountInfo);
        if (0 == error) {

            mCurrentAccount.accountName = accountInfo.accountName;
            mCurrentAccount.accountPassword = accountInfo.accountPassword;
            mCurrentAccount.accountType = accountInfo.accountType;
            mCurrentAccount.logined = accountInfo.logined;
            // The login time is this moment, not anything supplied by the caller.
            mCurrentAccount.lastLoginTime.setToNow();

            DB_ACCOUNT_INFO dbAccountInfo = new DB_ACCOUNT_INFO();
            dbAccountInfo.account_name = mCurrentAccount.accountName;
            dbAccountInfo.account_password = mCurrentAccount.accountPassword;
            dbAccountInfo.account_type = mCurrentAccount.accountType;
            // Stored as text that getAllAccounts later parses back with Time.parse for sorting.
            dbAccountInfo.last_login_time = mCurrentAccount.lastLoginTime.format2445();
            mDbManager.setAccountInfo(dbAccountInfo, false);

            onUmengAccount(mCurrentAccount.accountType, mCurrentAccount.accountName);

            // The returned token is not kept by this method.
            mYdtSdk.getAlarmAccessToken();
        }

        if (null != callback) {
            // The account passed on success is the shared mCurrentAccount, not the caller's
            // object.
            callback.onLoginAccount(error, 0 == error ? mCurrentAccount : null, tag);
        }
    }

    /**
     * Dispatches on accountType: 1 is checked against stored accounts, 2 to 5 go to the matching
     * YdtNetSDK login, and any other value gives -2. Sets accountInfo.logined on success.
     */
    int loginAccount(AccountInfo accountInfo) {
        int error = 0;
        // This default object stays in place for type 1 and unknown types, so mUserId below takes
        // its userId in those cases.
        YdtUserInfo ydtLoginInfo = new YdtUserInfo();
        switch (accountInfo.accountType) {
            default:
                accountInfo.logined = false;
                error = -2;
                break;

            case 1:
                // These two built-in names log in without any database lookup or password check.
                if (accountInfo.accountName.equals("LOCAL_GUEST_ACCOUNT@HBYDT") || accountInfo.accountName.equals("LOCAL_LAN_ACCOUNT@HBYDT")) {
                    accountInfo.logined = true;
                    error = 0;
                } else {
                    // Starts at -150 for a name not found; a name match gives 0 with the same
                    // password or -152 with a different one, and the scan stops at the first name
                    // match. Example: rows u1/x and u2/y with input u2/z ends with -152.
                    error = -150;
                    List<DB_ACCOUNT_INFO> list = mDbManager.getAccountInfo();
                    for (DB_ACCOUNT_INFO dbAccountInfo : list) {
                        if (accountInfo.accountName.equals(dbAccountInfo.account_name)) {
                            if (accountInfo.accountPassword.equals(dbAccountInfo.account_password)) {
                                accountInfo.logined = true;
                                error = 0;
                            } else {
                                error = -152;
                            }

                            break;
                        }
                    }
                }
                break;

            case 2:
                ydtLoginInfo = mYdtSdk.loginByYdtAccount(accountInfo.accountName, accountInfo.accountPassword);
                // nErrorCode 0 means success here and in the three cases below; any other code is
                // returned to the caller unchanged.
                error = ydtLoginInfo.nErrorCode;
                if (0 == error) {
                    accountInfo.logined = true;
                } else {
                    Log.w(TAG, "YdtNetSDK.loginByYdtAccount失败, error=" + error);
                }
                break;

            case 3:
                ydtLoginInfo = mYdtSdk.loginYdtByQQ(accountInfo.accountName, accountInfo.accountPassword);
                error = ydtLoginInfo.nErrorCode;
                if (0 == error) {
                    accountInfo.logined = true;
                } else {
                    Log.w(TAG, "YdtNetSDK.loginYdtByQQ失败, error=" + error);
                }
                break;

            case 4:
                ydtLoginInfo = mYdtSdk.loginYdtByWeiXin(accountInfo.accountName, accountInfo.accountPassword);
                error = ydtLoginInfo.nErrorCode;
                if (0 == error) {
                    accountInfo.logined = true;
                } else {
                    Log.w(TAG, "YdtNetSDK.loginYdtByWeChat失败, error=" + error);
                }
                break;

            case 5:
                ydtLoginInfo = mYdtSdk.loginYdtByWeiBo(accountInfo.accountName, accountInfo.accountPassword);
                error = ydtLoginInfo.nErrorCode;
                if (0 == error) {
                    accountInfo.logined = true;
                } else {
                    Log.w(TAG, "YdtNetSDK.loginYdtByWeibo失败, error=" + error);
                }
                break;
        }

        // Runs after every branch, success or not.
        mUserId = ydtLoginInfo.userId;

        return error;
    }

    /**
     * Reports the sign-in to the analytics agent with one label per account type; unknown types
     * get the unknown label.
     */
    void onUmengAccount(int accountType, String accountName) {
        switch (accountType) {
            default:
                MobclickAgent.onProfileSignIn("ACCOUNT_TYPE_UNKNOWN", accountName);
                break;
            case 1:
                MobclickAgent.onProfileSignIn("ACCOUNT_TYPE_LOCAL", accountName);
                break;
            case 2:
                MobclickAgent.onProfileSignIn("ACCOUNT_TYPE_HB_YDT", accountName);
                break;
            case 3:
                MobclickAgent.onProfileSignIn("ACCOUNT_TYPE_TENCENT_QQ", accountName);
                break;
            case 4:
                MobclickAgent.onProfileSignIn("ACCOUNT_TYPE_TENCENT_WECHAT", accountName);
                break;
            case 5:
                MobclickAgent.onProfileSignIn("ACCOUNT_TYPE_SINA_WEIBO", accountName);
                break;
        }
    }

    /**
     * Fills returnList from the rows saved under the account name and returns 0, or -5 with no
     * change when an argument is null. The list is cleared first, so callers can reuse one.
     */
    int loadDeviceParamFromLocal(AccountInfo accountInfo, List<DeviceParam> returnList) {
        int error = 0;
        if (null != accountInfo && null != returnList) {
            returnList.clear();

            List<DB_DEVICE_INFO> list = mDbManager.getDeviceInfo(accountInfo.accountName);
            for (DB_DEVICE_INFO dbDeviceInfo : list) {
                DeviceParam dp = new DeviceParam();
                dp.deviceSn = dbDeviceInfo.device_sn;
                dp.deviceId = dbDeviceInfo.device_id;
                // An empty stored name falls back to the serial.
                if (dbDeviceInfo.device_name.isEmpty()) {
                    dp.deviceName = dp.deviceSn;
                } else {
                    dp.deviceName = dbDeviceInfo.device_name;
                }
                dp.channelCount = dbDeviceInfo.channel_count;
                dp.deviceOrder = dbDeviceInfo.device_order;
                dp.userName = dbDeviceInfo.device_user_name;
                dp.userPassword = dbDeviceInfo.device_user_password;
                dp.lanIp = dbDeviceInfo.lan_ip;
                dp.lanPort = dbDeviceInfo.lan_port;
                dp.vveyeId = dbDeviceInfo.vveye_id;
                dp.vveyeRemotePort = dbDeviceInfo.vveye_remote_port;
                dp.domain = dbDeviceInfo.domain;
                dp.domainPort = dbDeviceInfo.domain_port;
                dp.smsIp = dbDeviceInfo.sms_ip;
                dp.smsPort = dbDeviceInfo.sms_port;
                dp.city = dbDeviceInfo.city;
                dp.longitude = dbDeviceInfo.longitude;
                dp.latitude = dbDeviceInfo.latitude;

                // Overrides the stored LAN address with the latest LAN search result whenever the
                // serial was found there.
                updateDeviceLanIp(dp);

                returnList.add(dp);
            }
        } else {
            error = -5;
        }

        return error;
    }

    /**
     * Needs a logged-in SDK session to list the account's cloud devices. On an SDK error the
     * cleared list stays empty and the code is returned; a null deviceList counts as success with
     * no devices.
     */
    int loadDeviceParamFromYdt(AccountInfo accountInfo, List<DeviceParam> returnList) {
        int error = 0;
        if (null != accountInfo && null != returnList) {
            returnList.clear();

            YdtDeviceInfo ydtDeviceInfo = mYdtSdk.getDevicesBelongsToAccount();
            error = ydtDeviceInfo.nErrorCode;
            if (0 == error) {
                if (null != ydtDeviceInfo.deviceList) {
                    for (YdtDeviceParam y : ydtDeviceInfo.deviceList) {
                        final DeviceParam dp = new DeviceParam();
                        dp.deviceSn = y.devSN;
                        dp.deviceId = y.devId;
                        if (y.devName.isEmpty()) {
                            dp.deviceName = dp.deviceSn;
                        } else {
                            dp.deviceName = y.devName;
                        }
                        dp.channelCount = y.devChannelCount;
                        dp.userName = y.devUser;
                        dp.userPassword = y.devPassword;
                        // Only devices whose net type is VV get the vveye fields; others keep the
                        // DeviceParam defaults.
                        if (y.devNetType.equals("VV")) {
                            dp.vveyeId = y.devVNIp;
                            dp.vveyeRemotePort = y.devVNPort;
                        }
                        dp.domain = y.devDomain;
                        dp.domainPort = y.devDomainPort;
                        dp.nShareType = y.nShareType;
                        dp.city = y.city;
                        dp.longitude = y.longitude;
                        dp.latitude = y.latitude;

                        returnList.add(dp);
                    }
                }
            } else {
                Log.w(TAG, "YdtNetSDK.getDevicesBelongsToAccount()失败，error=" + error);
            }
        } else {
            error = -5;
        }

        return error;
    }

    /**
     * Loads the demo device list through the static SDK call, so no login is required; unlike the
     * account list, names are taken as is with no serial fallback.
     */
    int loadPublicDeviceParamFromYdt(List<DeviceParam> returnList) {
        int error;

        if (null == returnList) {
            error = -5;
        } else {
            returnList.clear();

            YdtDeviceInfo ydtDeviceInfo = YdtNetSDK.getDemoDevices();
            error = ydtDeviceInfo.nErrorCode;
            if (0 == error) {
                if (null != ydtDeviceInfo.deviceList) {
                    for (YdtDeviceParam y : ydtDeviceInfo.deviceList) {
                        final DeviceParam dp = new DeviceParam();
                        dp.deviceSn = y.devSN;
                        dp.deviceId = y.devId;
                        dp.deviceName = y.devName;
                        dp.channelCount = y.devChannelCount;
                        dp.userName = y.devUser;
                        dp.userPassword = y.devPassword;
                        dp.nShareType = y.nShareType;
                        dp.city = y.city;
                        dp.longitude = y.longitude;
                        dp.latitude = y.latitude;

                        returnList.add(dp);
                    }
                }
            } else {
                Log.w(TAG, "YdtNetSDK.getDemoDevices()失败，error=" + error);
            }
        }

        return error;
    }

    /**
     * Type 1 reads only the local database. Types 2 to 5 take the cloud account list, then the
     * public list and the saved local list, stopping at the first non-zero code, in which case
     * returnList may already hold the cloud account devices.
     */
    int loadDeviceParam(AccountInfo accountInfo, List<DeviceParam> returnList) {
        int error = 0;
        if (null == accountInfo || null == returnList) {
            error = -5;
        } else {
            returnList.clear();

            switch (accountInfo.accountType) {
                default:
                    error = -2;
                    break;

                case 1:
                    error = loadDeviceParamFromLocal(accountInfo, returnList);
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                    final List<DeviceParam> publicList = new ArrayList<DeviceParam>();
                    final List<DeviceParam> localList = new ArrayList<DeviceParam>();

                    error = loadDeviceParamFromYdt(accountInfo, returnList);
                    if (0 == error) {
                        error = loadPublicDeviceParamFromYdt(publicList);
                        if (0 == error) {
                            error = loadDeviceParamFromLocal(accountInfo, localList);
                        }
                    }
                    // Public devices join returnList only if the local database also has their
                    // serial, compared case-insensitively. Example: cloud list A, public list P
                    // and Q, local list A and P gives returnList A then P.
                    if (0 == error) {
                        // 将本地保存过的公有云设备信息填充到returnList中
                        for (DeviceParam publicDp : publicList) {
                            for (DeviceParam localDp : localList) {
                                if (publicDp.deviceSn.equalsIgnoreCase(localDp.deviceSn)) {
                                    returnList.add(publicDp);
                                    break;
                                }
                            }
                        }

                        // 补全returnList中设备的排序和局域网地址
                        for (DeviceParam dp : returnList) {
                            // Order and LAN address live only in the local database, so they are
                            // copied onto each returned device whose serial is saved there;
                            // unsaved ones keep their defaults.
                            for (DeviceParam localDp : localList) {
                                if (dp.deviceSn.equalsIgnoreCase(localDp.deviceSn)) {
                                    dp.deviceOrder = localDp.deviceOrder;
                                    // localDp.lanIp was already refreshed from the LAN search by
                                    // loadDeviceParamFromLocal.
                                    dp.lanIp = localDp.lanIp;
                                    dp.lanPort = localDp.lanPort;
                                    break;
                                }
                            }
                        }
                    }
                    break;
            }
        }

        return error;
    }

    /**
     * Ignores null or blank serials. Takes mLockDeviceList because performSearchLocalDevice swaps
     * mLanDeviceList under it; the first case-insensitive serial match wins, and no match leaves
     * dp as it was.
     */
    void updateDeviceLanIp(DeviceParam dp) {
        if (null != dp
                && null != dp.deviceSn
                && !dp.deviceSn.isEmpty()) {
            mLockDeviceList.lock();
            try {
                if (null != mLanDeviceList) {
                    for (HBSearchedDeviceInfo info : mLanDeviceList) {
                        if (dp.deviceSn.equalsIgnoreCase(info.serialNo)) {
                            dp.lanIp = info.ip;
                            dp.lanPort = info.port;
                            break;
                        }
                    }
                }
            } finally {
                mLockDeviceList.unlock();
            }
        }
    }

    public interface LogoutAccountCallback {
        public void onLogoutAccount(int error, Object tag);
    }

    public void logoutAccount(final LogoutAccountCallback callback, final Object tag) {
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
     * Logs out and drops every device, then clears mCurrentAccount and signs off analytics. Always
     * reports 0; the code from logoutAccount is not passed on. The traffic sampler keeps running
     * here; only performPauseCurrentAccount cancels it.
     */
    synchronized void performLogoutAccount(final LogoutAccountCallback callback, final Object tag) {
        mLockDeviceList.lock();
        try {
            Iterator<Device> i = mDeviceList.iterator();
            while (i.hasNext()) {
                Device device = i.next();
                // logoutDevice(true) is used for devices that leave the list; pause passes false
                // and keeps them.
                device.logoutDevice(true);
                // Removing through the iterator avoids a ConcurrentModificationException.
                i.remove();
            }
            Assert.assertTrue(mDeviceList.isEmpty());
        } finally {
            mLockDeviceList.unlock();
        }

        logoutAccount(mCurrentAccount);

        MobclickAgent.onProfileSignOff();

        // The filtered LAN list depends on the account kind, so it is recomputed for the next
        // account on its next search.
        mFilteredLanDeviceList = null;

        if (null != callback) {
            callback.onLogoutAccount(0, tag);
        }
    }

    /**
     * Only types 2 to 5 call the SDK logout; reset runs for every type, so the object is cleared
     * even when the type is unknown.
     */
    int logoutAccount(AccountInfo accountInfo) {
        int error = -1;
        switch (accountInfo.accountType) {
            default:
                error = -2;
                break;
            case 1:
                error = 0;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                mYdtSdk.logoutYdt();
                break;
        }

        accountInfo.reset();

        return error;
    }

    /**
     * Returns the live shared object, not a copy.
     */
    public AccountInfo getCurrentAccount() {
        return mCurrentAccount;
    }

    public String getUserId() {
        return mUserId;
    }

    public interface RefreshCurrentAccountCallback {
        public void onReRefreshCurrentAccount(int error, Object tag);
    }

    public void refreshCurrentAccount(final RefreshCurrentAccountCallback callback, final Object tag) {
        try {
            smThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    performRefreshCurrentAccount(callback, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reconciles mDeviceList with the account's current device list, then rewrites the account's
     * database rows from the result. The traffic sampler is started first if it is not scheduled,
     * so a refresh after pause resumes sampling even when loading then fails.
     */
    synchronized void performRefreshCurrentAccount(RefreshCurrentAccountCallback callback, Object tag) {
        if (null == mNetworkStatsFuture) {
            // Initial delay 0 takes the first sample at once; the speeds need a second sample two
            // seconds later.
            mNetworkStatsFuture = smTimerPool.scheduleWithFixedDelay(new OnNetworkStatsTimer(), 0, NETWORK_STATS_PERIOD, TimeUnit.MILLISECONDS);
        }

        int error = 0;

        // 加载当前帐户下所有设备信息
        final List<DeviceParam> accountDeviceParamList = new ArrayList<DeviceParam>();
        error = loadDeviceParam(mCurrentAccount, accountDeviceParamList);
        if (0 == error) {
            // 加载公有云设备信息
            final List<DeviceParam> publicDeviceParamList = new ArrayList<DeviceParam>();
            // Local LAN accounts skip the cloud, so their public list stays empty and only account
            // matches count.
            if (!mCurrentAccount.isLocalLanAccount()) {
                error = loadPublicDeviceParamFromYdt(publicDeviceParamList);
                // Returns before taking the lock, so a failed public load leaves mDeviceList and
                // the database untouched.
                if (0 != error) {
                    if (null != callback) {
                        callback.onReRefreshCurrentAccount(error, tag);
                    }
                    return;
                }
            }

            mLockDeviceList.lock();
            try {
                // 处理已存在的设备
                Iterator<Device> i = mDeviceList.iterator();
                while (i.hasNext()) {
                    Device device = i.next();

                    boolean foundDevice = false;

                    // 搜索帐户设备信息
                    Iterator<DeviceParam> j = accountDeviceParamList.iterator();
                    // An existing device matches at most one account entry; the matched entry is
                    // removed so it is not created again as new below.
                    while (j.hasNext() && !foundDevice) {
                        DeviceParam dp = j.next();

                        if (device.mDeviceParam.deviceSn.equalsIgnoreCase(dp.deviceSn)) {
                            foundDevice = true;

                            // Name, channel count, order and LAN address are not taken from dp;
                            // the device keeps its own values for those.
                            device.mDeviceParam.deviceId = dp.deviceId;
                            device.mDeviceParam.userName = dp.userName;
                            device.mDeviceParam.userPassword = dp.userPassword;
                            device.mDeviceParam.vveyeId = dp.vveyeId;
                            device.mDeviceParam.vveyeRemotePort = dp.vveyeRemotePort;
                            device.mDeviceParam.domain = dp.domain;
                            device.mDeviceParam.domainPort = dp.domainPort;
                            device.mDeviceParam.city = dp.city;
                            device.mDeviceParam.longitude = dp.longitude;
                            device.mDeviceParam.latitude = dp.latitude;

                            device.mContinueGetSms = true;

                            if (!device.isOnline()) {
                                // Offline devices get a fresh login with the same flags used for
                                // newly created devices; online ones keep their session.
                                device.loginDevice(false, true);
                            }

                            j.remove();
                        }
                    }

                    // 搜索公有云设备信息
                    Iterator<DeviceParam> k = publicDeviceParamList.iterator();
                    // There is no foundDevice guard here, so a device can also take share type,
                    // name and location from the public list after matching the account list.
                    while (k.hasNext()) {
                        DeviceParam dp = k.next();

                        if (device.mDeviceParam.deviceSn.equalsIgnoreCase(dp.deviceSn)) {
                            foundDevice = true;

                            device.mDeviceParam.nShareType = dp.nShareType;
                            device.mDeviceParam.deviceId = dp.deviceId;
                            // The serial is overwritten with the public list's spelling, which may
                            // differ only in letter case.
                            device.mDeviceParam.deviceSn = dp.deviceSn;
                            device.mDeviceParam.deviceName = dp.deviceName;
                            device.mDeviceParam.city = dp.city;
                            device.mDeviceParam.longitude = dp.longitude;
                            device.mDeviceParam.latitude = dp.latitude;

                            device.mContinueGetSms = true;

                            if (!device.isOnline()) {
                                device.loginDevice(false, true);
                            }

                            k.remove();
                        }
                    }

                    // A device in neither list is gone from the account: its alarms are unbound,
                    // it is logged out and removed.
                    if (!foundDevice) {
                        mYdtSdk.bindDeviceAlarm(device.getDeviceSn(), device.mDeviceParam.userPassword, device.mDeviceParam.nShareType, DEVICE_ALARM_STATE_UNBINGDING);
                        device.logoutDevice(true);
                        i.remove();
                    }
                }

                // 处理新增的设备
                for (int index = 0; index < accountDeviceParamList.size(); index++) {
                    // Whatever is left in the account list has no Device yet. Removing at index
                    // and stepping back keeps index at 0, so each pass takes the head: three
                    // entries take three passes and empty the list, which the assert checks.
                    DeviceParam dp = accountDeviceParamList.get(index);
                    // Entries with both serial and id empty are dropped without creating a Device.
                    if (!dp.deviceSn.isEmpty() || !dp.deviceId.isEmpty()) {
                        Device device = new Device(this, dp);
                        // Login starts before the device is listed, and its result is not checked
                        // here.
                        device.loginDevice(false, true);
                        mDeviceList.add(device);
                        int errorCode = mYdtSdk.bindDeviceAlarm(device.getDeviceSn(), device.mDeviceParam.userPassword, device.mDeviceParam.nShareType, DEVICE_ALARM_STATE_BINDING);
                        // Only -10101 from the bind call is kept on the device; other codes are
                        // not stored.
                        if (errorCode == -10101) {
                            device.mDeviceParam.mErrorCodeOfAlarm = errorCode;
                        }
                    }
                    accountDeviceParamList.remove(index--);
                }
                Assert.assertTrue(accountDeviceParamList.isEmpty());

                // 保存帐户下设备信息到数据库
                mDbManager.deleteAllDeivceInAccount(mCurrentAccount.accountName);

                // 将本次所有设备信息保存到数据库中
                i = mDeviceList.iterator();
                // The account's rows were just deleted, so this loop writes one row per device
                // kept in memory, all while holding the list lock.
                while (i.hasNext()) {
                    Device device = i.next();

                    DB_DEVICE_INFO dbDeviceInfo = new DB_DEVICE_INFO();
                    dbDeviceInfo.account_name = mCurrentAccount.accountName;
                    dbDeviceInfo.device_sn = device.mDeviceParam.deviceSn;
                    dbDeviceInfo.device_id = device.mDeviceParam.deviceId;
                    // A blank name is saved as the serial, matching the fallback used on load.
                    dbDeviceInfo.device_name = device.mDeviceParam.deviceName.isEmpty() ? device.mDeviceParam.deviceSn : device.mDeviceParam.deviceName;
                    dbDeviceInfo.channel_count = device.mDeviceParam.channelCount;
                    dbDeviceInfo.device_order = device.mDeviceParam.deviceOrder;
                    dbDeviceInfo.device_user_name = device.mDeviceParam.userName;
                    dbDeviceInfo.device_user_password = device.mDeviceParam.userPassword;
                    dbDeviceInfo.lan_ip = device.mDeviceParam.lanIp;
                    dbDeviceInfo.lan_port = device.mDeviceParam.lanPort;
                    dbDeviceInfo.vveye_id = device.mDeviceParam.vveyeId;
                    dbDeviceInfo.vveye_remote_port = device.mDeviceParam.vveyeRemotePort;
                    dbDeviceInfo.domain = device.mDeviceParam.domain;
                    dbDeviceInfo.domain_port = device.mDeviceParam.domainPort;
                    dbDeviceInfo.sms_ip = device.mDeviceParam.smsIp;
                    dbDeviceInfo.sms_port = device.mDeviceParam.smsPort;
                    dbDeviceInfo.city = device.mDeviceParam.city;
                    dbDeviceInfo.longitude = device.mDeviceParam.longitude;
                    dbDeviceInfo.latitude = device.mDeviceParam.latitude;

                    mDbManager.setDeviceInfo(dbDeviceInfo, false);
                }

                Log.i(TAG, "刷新账户（" + mCurrentAccount.accountName + "）下的" + mDeviceList.size() + "个设备");
            } finally {
                mLockDeviceList.unlock();
            }

            // The callback runs after the lock is released.
            if (null != callback) {
                callback.onReRefreshCurrentAccount(0, tag);
            }
        } else {
            if (null != callback) {
                callback.onReRefreshCurrentAccount(error, tag);
            }
        }
    }

    public interface PauseCurrentAccountCallback {
        public void onPauseCurrentAccount(int error, Object tag);
    }

    public void pauseCurrentAccount(final PauseCurrentAccountCallback callback, final Object tag) {
        try {
            smThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    performPauseCurrentAccount(callback, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs every device out with false and keeps the list, so a later refresh finds them and logs
     * in the offline ones again. Always reports 0.
     */
    synchronized void performPauseCurrentAccount(PauseCurrentAccountCallback callback, Object tag) {
        mLockDeviceList.lock();
        try {
            Log.i(TAG, "暂停账户（" + mCurrentAccount.accountName + "）下的" + mDeviceList.size() + "个设备");

            for (Device device : mDeviceList) {
                device.logoutDevice(false);
            }
        } finally {
            mLockDeviceList.unlock();
        }

        if (null != mNetworkStatsFuture) {
            // cancel(false) lets a sample in progress finish; clearing the field lets the next
            // refresh schedule a new sampler.
            mNetworkStatsFuture.cancel(false);
            mNetworkStatsFuture = null;
        }

        if (null != callback) {
            callback.onPauseCurrentAccount(0, tag);
        }
    }

    public interface AddDeviceCallback {
        public void onAddDevice(int error, Device device, Object tag);
    }

    public void addDevice(final DeviceInfo deviceInfo, final AddDeviceCallback callback, final Object tag) {
        try {
            smThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    performAddDevice(deviceInfo, callback, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one device the user entered. Order: serial already listed, cloud lookup, device login,
     * second duplicate check, cloud id lookup, save to the account's cloud list, save locally,
     * then list the device and bind alarms. Any failure after a successful login logs the device
     * out again, and the callback gets the device only on 0.
     */
    synchronized void performAddDevice(DeviceInfo deviceInfo, AddDeviceCallback callback, Object tag) {
        if (null == deviceInfo) {
            if (null != callback) {
                callback.onAddDevice(-5, null, tag);
            }
            return;
        }

        // -103 when a listed device already has this serial, compared case-insensitively; an empty
        // serial is never found, so it passes this check.
        if (null != findDeviceBySn(deviceInfo.deviceSn)) {
            if (null != callback) {
                callback.onAddDevice(-103, null, tag);
            }
            return;
        }

        final DeviceParam dp = new DeviceParam();
        dp.deviceSn = deviceInfo.deviceSn;
        dp.deviceName = deviceInfo.deviceName;
        dp.userName = deviceInfo.userName;
        dp.userPassword = deviceInfo.userPassword;
        dp.lanIp = deviceInfo.lanIp;
        dp.lanPort = deviceInfo.lanPort;
        dp.domain = deviceInfo.domain;
        dp.domainPort = deviceInfo.domainPort;

        boolean verifyDeviceSn = false;

        // *******************************去云端查询该设备的详细信息*******************************
        int error = 0;
        // LAN accounts and entries without a serial skip the cloud lookup and go straight to the
        // device login.
        if (!mCurrentAccount.isLocalLanAccount() && !dp.deviceSn.isEmpty()) {
            YdtDeviceInfo ydtDeviceInfo = YdtNetSDK.getSpecifiedDeviceWithoutLogin(dp.deviceSn);
            error = ydtDeviceInfo.nErrorCode;
            if (0 == error) {
                // Success here means the serial is known to the cloud, so the later id lookup is
                // skipped.
                verifyDeviceSn = true;

                if (null != ydtDeviceInfo.deviceList && !ydtDeviceInfo.deviceList.isEmpty()) {
                    YdtDeviceParam y = ydtDeviceInfo.deviceList.get(0);

                    dp.deviceId = y.devId;
                    // Cloud values replace the name and domain the caller entered.
                    dp.deviceName = y.devName;
                    dp.channelCount = y.devChannelCount;
                    if (y.devNetType.equals("VV")) {
                        dp.vveyeId = y.devVNIp;
                        dp.vveyeRemotePort = y.devVNPort;
                    }
                    dp.domain = y.devDomain;
                    dp.domainPort = y.devDomainPort;
                    dp.nShareType = y.nShareType;
                    dp.city = y.city;
                    dp.longitude = y.longitude;
                    dp.latitude = y.latitude;
                }
            } else if (-2001 != error) {
                if (null != callback) {
                    callback.onAddDevice(error, null, tag);
                }
                Log.w(TAG, "YdtNetSDK.getSpecifiedDeviceWithoutLogin()失败，error=" + error);
                return;
            } else if ((dp.lanIp.isEmpty() || dp.lanPort == 0) && (dp.domain.isEmpty() || dp.domainPort == 0)) {
                if (null != callback) {
                    callback.onAddDevice(error, null, tag);
                }
                Log.w(TAG, "YdtNetSDK.getSpecifiedDeviceWithoutLogin()失败，error=" + error);
                return;
            }
        }

        // *******************************尝试登录设备*******************************
        final Device device = new Device(this, dp);
        // The flags (true, false) differ from the refresh path, and this call's code decides
        // whether the add goes on.
        error = device.loginDevice(true, false);
        if (0 == error) {
            // A second duplicate check uses the serial held in the device's parameters after the
            // login.
            if (null != findDeviceBySn(device.mDeviceParam.deviceSn)) {
                error = -103;
                Log.w(TAG, "设备" + device.mDeviceParam.deviceSn + "已被添加");
            }

            // When the first lookup was skipped or answered -2001, query again to fill the device
            // id; 0 and -2001 both count as success here and reset error to 0, while other codes
            // fail the add.
            if (0 == error && !mCurrentAccount.isLocalLanAccount() && !verifyDeviceSn) {
                final YdtDeviceInfo ydtDeviceInfo = YdtNetSDK.getSpecifiedDeviceWithoutLogin(dp.deviceSn);
                error = ydtDeviceInfo.nErrorCode;
                if (0 != error && -2001 != error) {
                    Log.w(TAG, "YdtNetSDK.getSpecifiedDeviceWithoutLogin()失败，error=" + error);
                } else {
                    if (null != ydtDeviceInfo.deviceList && !ydtDeviceInfo.deviceList.isEmpty()) {
                        YdtDeviceParam y = ydtDeviceInfo.deviceList.get(0);
                        if (null != y) {
                            device.mDeviceParam.deviceId = y.devId;
                        }
                    }
                    error = 0;
                }
            }

            if (0 == error) {
                // *******************************将设备信息保存到云端数据库中*******************************
                switch (mCurrentAccount.accountType) {
                    default:
                        error = -2;
                        break;

                    // Type 1 keeps devices only in the local database.
                    case 1:
                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        YdtDeviceInfo ydtDeviceInfo;
                        // networkType 3 saves by serial and domain; every other type saves by the
                        // device id filled in by the lookups above.
                        if (3 == device.mDeviceParam.networkType) {
                            ydtDeviceInfo = mYdtSdk.addDeviceByDomain(device.mDeviceParam.deviceSn,
                                    device.mDeviceParam.deviceName,
                                    device.mDeviceParam.userName,
                                    device.mDeviceParam.userPassword,
                                    device.mDeviceParam.domain,
                                    device.mDeviceParam.domainPort,
                                    device.mDeviceParam.channelCount);
                            if (0 != ydtDeviceInfo.nErrorCode) {
                                Log.w(TAG, "YdtNetSDK.addDeviceByDomain()失败，error=" + ydtDeviceInfo.nErrorCode);
                            }
                        } else {
                            ydtDeviceInfo = mYdtSdk.addDeviceBySN(device.mDeviceParam.deviceId,
                                    device.mDeviceParam.deviceName,
                                    device.mDeviceParam.userName,
                                    device.mDeviceParam.userPassword,
                                    device.mDeviceParam.channelCount);
                            if (0 != ydtDeviceInfo.nErrorCode) {
                                Log.w(TAG, "YdtNetSDK.addDeviceBySN()失败，error=" + ydtDeviceInfo.nErrorCode);
                            }
                        }
                        // The save's code decides the rest; on success the cloud's city and
                        // coordinates replace the local ones.
                        error = ydtDeviceInfo.nErrorCode;
                        if (0 == error) {
                            if (null != ydtDeviceInfo.deviceList && !ydtDeviceInfo.deviceList.isEmpty()) {
                                YdtDeviceParam y = ydtDeviceInfo.deviceList.get(0);
                                device.mDeviceParam.city = y.city;
                                device.mDeviceParam.latitude = y.latitude;
                                device.mDeviceParam.longitude = y.longitude;
                            }
                        }
                        break;
                }
            }

            if (0 == error) {
                // *******************************将设备信息保存到本地数据库中*******************************

                DB_DEVICE_INFO dbDeviceInfo = new DB_DEVICE_INFO();
                dbDeviceInfo.account_name = mCurrentAccount.accountName;
                dbDeviceInfo.device_sn = device.mDeviceParam.deviceSn;
                dbDeviceInfo.device_id = device.mDeviceParam.deviceId;
                dbDeviceInfo.device_name = device.mDeviceParam.deviceName;
                dbDeviceInfo.channel_count = device.mDeviceParam.channelCount;
                dbDeviceInfo.device_order = device.mDeviceParam.deviceOrder;
                dbDeviceInfo.device_user_name = device.mDeviceParam.userName;
                dbDeviceInfo.device_user_password = device.mDeviceParam.userPassword;
                dbDeviceInfo.lan_ip = device.mDeviceParam.lanIp;
                dbDeviceInfo.lan_port = device.mDeviceParam.lanPort;
                dbDeviceInfo.vveye_id = device.mDeviceParam.vveyeId;
                dbDeviceInfo.vveye_remote_port = device.mDeviceParam.vveyeRemotePort;
                dbDeviceInfo.domain = device.mDeviceParam.domain;
                dbDeviceInfo.domain_port = device.mDeviceParam.domainPort;
                dbDeviceInfo.sms_ip = device.mDeviceParam.smsIp;
                dbDeviceInfo.sms_port = device.mDeviceParam.smsPort;
                dbDeviceInfo.city = device.mDeviceParam.city;
                dbDeviceInfo.longitude = device.mDeviceParam.longitude;
                dbDeviceInfo.latitude = device.mDeviceParam.latitude;
                mDbManager.setDeviceInfo(dbDeviceInfo, false);

                // Listing and alarm binding happen together under the lock; the bind code does not
                // change error, and only -10101 is kept on the device.
                mLockDeviceList.lock();
                try {
                    mDeviceList.add(device);

                    // 绑定设备告警消息
                    int errorCode = mYdtSdk.bindDeviceAlarm(device.getDeviceSn(), device.mDeviceParam.userPassword, device.mDeviceParam.nShareType, DEVICE_ALARM_STATE_BINDING);
                    if (errorCode == -10101) {
                        device.mDeviceParam.mErrorCodeOfAlarm = errorCode;
                    }
                } finally {
                    mLockDeviceList.unlock();
                }
            } else {
                // Any failure after a successful login closes the device session before reporting.
                device.logoutDevice(true);
            }
        }

        if (null != callback) {
            callback.onAddDevice(error, 0 == error ? device : null, tag);
        }
    }

    public void addPublicDevice(final DeviceInfo deviceInfo, final AddDeviceCallback callback, final Object tag) {
        try {
            smThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    performAddPublicDevice(deviceInfo, callback, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a public device with no cloud calls: only serial, id, name and channel count are
     * copied, the login result is not checked, and the callback always gets 0 once the null and
     * duplicate checks pass.
     */
    synchronized void performAddPublicDevice(DeviceInfo deviceInfo, AddDeviceCallback callback, Object tag) {
        if (null == deviceInfo) {
            if (null != callback) {
                callback.onAddDevice(-5, null, tag);
            }
            return;
        }

        if (null != findDeviceBySn(deviceInfo.deviceSn)) {
            if (null != callback) {
                callback.onAddDevice(-103, null, tag);
            }
            return;
        }

        final DeviceParam dp = new DeviceParam();
        dp.deviceSn = deviceInfo.deviceSn;
        dp.deviceId = deviceInfo.deviceId;
        dp.deviceName = deviceInfo.deviceName;
        dp.channelCount = deviceInfo.channelCount;

        final Device device = new Device(this, dp);

        // 登录设备
        device.loginDevice(false, true);

        // Saved before listing, as in performAddDevice, so the row exists by the time the device
        // appears in the list.
        DB_DEVICE_INFO dbDeviceInfo = new DB_DEVICE_INFO();
        dbDeviceInfo.account_name = mCurrentAccount.accountName;
        dbDeviceInfo.device_sn = device.mDeviceParam.deviceSn;
        dbDeviceInfo.device_id = device.mDeviceParam.deviceId;
        dbDeviceInfo.device_name = device.mDeviceParam.deviceName;
        dbDeviceInfo.channel_count = device.mDeviceParam.channelCount;
        dbDeviceInfo.device_order = device.mDeviceParam.deviceOrder;
        dbDeviceInfo.device_user_name = device.mDeviceParam.userName;
        dbDeviceInfo.device_user_password = device.mDeviceParam.userPassword;
        dbDeviceInfo.lan_ip = device.mDeviceParam.lanIp;
        dbDeviceInfo.lan_port = device.mDeviceParam.lanPort;
        dbDeviceInfo.vveye_id = device.mDeviceParam.vveyeId;
        dbDeviceInfo.vveye_remote_port = device.mDeviceParam.vveyeRemotePort;
        dbDeviceInfo.domain = device.mDeviceParam.domain;
        dbDeviceInfo.domain_port = device.mDeviceParam.domainPort;
        dbDeviceInfo.sms_ip = device.mDeviceParam.smsIp;
        dbDeviceInfo.sms_port = device.mDeviceParam.smsPort;
        dbDeviceInfo.city = device.mDeviceParam.city;
        dbDeviceInfo.longitude = device.mDeviceParam.longitude;
        dbDeviceInfo.latitude = device.mDeviceParam.latitude;
        mDbManager.setDeviceInfo(dbDeviceInfo, false);

        mLockDeviceList.lock();
        try {
            mDeviceList.add(device);
        } finally {
            mLockDeviceList.unlock();
        }

        if (null != callback) {
            callback.onAddDevice(0, device, tag);
        }
    }

    /**
     * Returns null for a null or empty serial or when nothing matches; matching ignores case.
     */
    public Device findDeviceBySn(String deviceSn) {
        Device foundDevice = null;
        if (null != deviceSn && !deviceSn.isEmpty()) {
            mLockDeviceList.lock();
            try {
                for (Device device : mDeviceList) {
                    if (deviceSn.equalsIgnoreCase(device.mDeviceParam.deviceSn)) {
                        foundDevice = device;
                        break;
                    }
                }
            } finally {
                mLockDeviceList.unlock();
            }
        }

        return foundDevice;
    }

    public interface DeleteDeviceCallback {
        public void onDeleteDevice(int error, Object tag);
    }

    public void deleteDevice(final Device device, final DeleteDeviceCallback callback, final Object tag) {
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
     * For types 2 to 5 the alarm unbind must succeed before the cloud delete is tried, and a
     * failure in either returns before any local change, so the device stays listed and saved.
     * Other types go straight to local removal.
     */
    synchronized void performDeleteDevice(Device device, DeleteDeviceCallback callback, Object tag) {
        if (null == device) {
            if (null != callback) {
                callback.onDeleteDevice(-5, tag);
            }
            return;
        }

        switch (mCurrentAccount.accountType) {
            case 2:
            case 3:
            case 4:
            case 5:
                int error = mYdtSdk.bindDeviceAlarm(device.mDeviceParam.deviceSn, device.mDeviceParam.userPassword, device.mDeviceParam.nShareType, DEVICE_ALARM_STATE_UNBINGDING);
                if (0 == error) {
                    // Cloud deletion is keyed by device id, while the unbind above used the
                    // serial.
                    error = mYdtSdk.deleteDevice(device.mDeviceParam.deviceId);
                    if (0 != error) {
                        Log.w(TAG, "YdtNetSDK.deleteDevice()失败，error=" + error);
                    }
                }
                if (0 != error) {
                    if (null != callback) {
                        callback.onDeleteDevice(error, tag);
                    }
                    return;
                }
                break;
        }

        // Logged out before leaving the list; then its row, keyed by account name and serial, is
        // removed.
        device.logoutDevice(true);

        mLockDeviceList.lock();
        try {
            mDeviceList.remove(device);
        } finally {
            mLockDeviceList.unlock();
        }

        DB_DEVICE_INFO dbDeviceInfo = new DB_DEVICE_INFO();
        dbDeviceInfo.account_name = mCurrentAccount.accountName;
        dbDeviceInfo.device_sn = device.mDeviceParam.deviceSn;
        mDbManager.setDeviceInfo(dbDeviceInfo, true);

        if (null != callback) {
            callback.onDeleteDevice(0, tag);
        }
    }

    /**
     * Read under the list lock so the answer reflects a single consistent state of the list.
     */
    public boolean isDeviceEmpty() {
        boolean empty = true;

        mLockDeviceList.lock();
        try {
            empty = mDeviceList.isEmpty();
        } finally {
            mLockDeviceList.unlock();
        }

        return empty;
    }

    public static final int ORDER_BY_NONE = 0;

    public static final int ORDER_BY_DESCENDING = 1;

    public static final int ORDER_BY_ASCENDING = 2;

    /**
     * Copies the device list, applies the group filter, then sorts the copy, so callers can change
     * the result freely. Needs mContext from init.
     */
    public List<Device> getDevices(int orderBy) {
        List<Device> returnedList = new ArrayList<Device>();

        mLockDeviceList.lock();

        // 预选择条件

        SharedPreferences isSelctedPrefereces = mContext.getSharedPreferences(mContext.getResources().getString(R.string.shared_preferences_name), Context.MODE_PRIVATE);
        // The stored set for this account name is only checked for null; filtering runs only when
        // both it and mGroupFilter exist.
        Set<String> stringSet = isSelctedPrefereces.getStringSet(mCurrentAccount.accountName, null);
        try {
            Set<String> groupFilters = stringSet;
            if (null != mGroupFilter && null != groupFilters) {
                for (Device devcie : mDeviceList) {
                    // Keeps devices with no city and devices whose city is not in the filter.
                    // Example: filter {A} over cities A, B and empty returns the B and the empty
                    // ones.
                    if (devcie.mDeviceParam.city.isEmpty() || !mGroupFilter.contains(devcie.mDeviceParam.city)) {
                        returnedList.add(devcie);
                    }
                }
            } else {
                returnedList.addAll(mDeviceList);
            }
        } finally {
            mLockDeviceList.unlock();
        }

        // 设备排序
        switch (orderBy) {
            case ORDER_BY_DESCENDING:
                Collections.sort(returnedList, new Comparator<Device>() {
                    @Override
                    public int compare(Device a, Device b) {
                        // Higher deviceOrder first; the ascending case below puts lower values
                        // first.
                        return b.mDeviceParam.deviceOrder - a.mDeviceParam.deviceOrder;
                    }
                });
                break;
            case ORDER_BY_ASCENDING:
                Collections.sort(returnedList, new Comparator<Device>() {
                    @Override
                    public int compare(Device a, Device b) {
                        return a.mDeviceParam.deviceOrder - b.mDeviceParam.deviceOrder;
                    }
                });
                break;
            default:
                break;
        }

        return returnedList;
    }

    // 获取当前帐户的所有设备分组
    public Set<String> getAllGroups() {
        // Collects the distinct non-empty city values of the listed devices as group names.
        Set<String> allGroups = new HashSet<String>();

        mLockDeviceList.lock();
        try {
            for (Device device : mDeviceList) {
                if (!device.mDeviceParam.city.isEmpty()) {
                    try {
                        allGroups.add(device.mDeviceParam.city);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            mLockDeviceList.unlock();
        }

        return allGroups;
    }

    // 设置分组显示过滤器
    public void setGroupFilter(Set<String> groupFilter) {
        // Stores the given set itself, so later changes made by the caller change the filter; null
        // turns it off.
        mGroupFilter = groupFilter;
        if (null == mGroupFilter) {
            Log.v(TAG, "没有设置分组过滤器");
        } else {
            Log.v(TAG, "设置分组过滤器：" + mGroupFilter.toString());
        }
    }

    // 获取分组显示过滤器
    public Set<String> getGroupFilter() {
        // Returns a copy, so changing it does not change the filter.
        Set<String> groupFilter = null;
        if (null == mGroupFilter) {
            groupFilter = null;
        } else {
            groupFilter = new HashSet<String>();
            groupFilter.addAll(mGroupFilter);
        }

        return groupFilter;
    }

    // 设备搜索接口
    public interface SearchDeviceCallback {
        public void onSearchDeviceCallback(final int error, List<DeviceInfo> deviceList, final Object tag);
    }

    public void searchLocalDevice(final boolean forceSearch, final SearchDeviceCallback callback, final Object tag) {
        try {
            smThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    performSearchLocalDevice(forceSearch, callback, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A forced search runs the slow LAN search outside the lock, then swaps the result in and
     * drops the filtered cache. Filtering reruns only when the cache is null, and the callback
     * gets the cached list itself, which is null if no LAN search has run.
     */
    synchronized void performSearchLocalDevice(boolean forceSearch, SearchDeviceCallback callback, Object tag) {
        if (forceSearch) {
            List<HBSearchedDeviceInfo> list = HBSearchDevice.searchDevice();

            mLockDeviceList.lock();
            try {
                mLanDeviceList = list;
                mFilteredLanDeviceList = null;
            } finally {
                mLockDeviceList.unlock();
            }
        }

        if (null == mFilteredLanDeviceList) {
            mFilteredLanDeviceList = filterLocalDevice();
        }

        if (null != callback) {
            callback.onSearchDeviceCallback(0, mFilteredLanDeviceList, tag);
        }
    }

    /**
     * Copies the latest search under the lock so the slow cloud checks below run without holding
     * it. For non-LAN accounts each found device costs one cloud lookup without login, and any
     * non-zero code drops it. Returns null when no search has run.
     */
    List<DeviceInfo> filterLocalDevice() {
        List<DeviceInfo> filteredList = null;
        if (null == mLanDeviceList) {
            filteredList = null;
        } else {
            List<HBSearchedDeviceInfo> sourceList = new ArrayList<HBSearchedDeviceInfo>();
            mLockDeviceList.lock();
            try {
                sourceList.addAll(mLanDeviceList);
            } finally {
                mLockDeviceList.unlock();
            }

            if (!mCurrentAccount.isLocalLanAccount()) {
                Iterator<HBSearchedDeviceInfo> i = sourceList.iterator();
                while (i.hasNext()) {
                    HBSearchedDeviceInfo info = i.next();
                    YdtDeviceInfo ydtDeviceInfo = YdtNetSDK.getSpecifiedDeviceWithoutLogin(info.serialNo);
                    int error = ydtDeviceInfo.nErrorCode;
                    if (0 != error) {
                        // 公有云验证失败，过滤掉该搜索结果
                        i.remove();
                    }
                }
            }

            filteredList = new ArrayList<DeviceInfo>();
            Iterator<HBSearchedDeviceInfo> i = sourceList.iterator();
            while (i.hasNext()) {
                HBSearchedDeviceInfo info = i.next();
                DeviceInfo filteredInfo = new DeviceInfo();
                filteredInfo.deviceSn = info.serialNo;
                filteredInfo.deviceName = info.name;
                filteredInfo.lanIp = info.ip;
                filteredInfo.lanPort = info.port;
                filteredList.add(filteredInfo);
            }
        }

        return filteredList;
    }

    public void searchPublicDevice(final boolean forceSearch, final SearchDeviceCallback callback, final Object tag) {
        try {
            smThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    performSearchPublicDevice(forceSearch, callback, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * LAN accounts get -2 and null. A forced search clears the shared list and reloads it; if the
     * load fails the list stays empty and the code is passed on. Without force the last list is
     * returned unchanged.
     */
    synchronized void performSearchPublicDevice(boolean forceSearch, SearchDeviceCallback callback, Object tag) {
        if (mCurrentAccount.isLocalLanAccount()) {
            if (null != callback) {
                callback.onSearchDeviceCallback(-2, null, tag);
            }
            return;
        }

        int error = 0;
        if (forceSearch) {
            mPublicDeviceList.clear();

            List<DeviceParam> publicDeviceParamList = new ArrayList<DeviceParam>();
            error = loadPublicDeviceParamFromYdt(publicDeviceParamList);
            if (0 == error) {
                for (DeviceParam dp : publicDeviceParamList) {
                    DeviceInfo info = new DeviceInfo();
                    info.deviceSn = dp.deviceSn;
                    info.deviceId = dp.deviceId;
                    info.deviceName = dp.deviceName;
                    info.channelCount = dp.channelCount;

                    mPublicDeviceList.add(info);
                }
            }
        }

        if (null != callback) {
            callback.onSearchDeviceCallback(error, mPublicDeviceList, tag);
        }
    }

    public interface SetNicknameCallback {
        public void onSetNickname(int result, Object tag);
    }

    public void setNickName(final String nickname, final SetNicknameCallback callback, final Object tag) {
        try {
            smThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    performSetNickName(nickname, callback, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The SDK result is passed straight to the callback, as in performModifyAccountPassword below.
     */
    synchronized void performSetNickName(final String nickname, final SetNicknameCallback callback, final Object tag) {
        int result = mYdtSdk.setNickname(nickname);
        if (null != callback) {
            callback.onSetNickname(result, tag);
        }
    }

    public interface ModifyAccountPasswordCallback {
        public void onModifyAccountPassword(int result, Object tag);
    }

    public void modifyAccountPassword(final String oldPassword, final String newPassword, final ModifyAccountPasswordCallback callback, final Object tag) {
        try {
            smThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    performModifyAccountPassword(oldPassword, newPassword, callback, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    synchronized void performModifyAccountPassword(final String oldPassword, final String newPassword, final ModifyAccountPasswordCallback callback, final Object tag) {
        int result = mYdtSdk.modifyAccountPassword(oldPassword, newPassword);
        if (null != callback) {
            callback.onModifyAccountPassword(result, tag);
        }
    }

    /**
     * Average send rate in bytes per second between the oldest and newest sample. Example:
     * 1,000,000 then 1,800,000 bytes taken 8e9 ns apart gives 800,000 / 8 = 100,000. Stays 0 with
     * fewer than two samples, a smaller later count, or no elapsed time.
     */
    public double getNetworkTxSpeed() {
        double txSpeed = 0.0;

        mLockNetworkStatsList.lock();
        try {
            int size = mNetworkStatsList.size();
            if (size >= 2) {
                final NetworkStats first = mNetworkStatsList.get(0);
                final NetworkStats last = mNetworkStatsList.get(size - 1);
                if (last.txBytes >= first.txBytes && last.timeStamp > first.timeStamp) {
                    txSpeed = (last.txBytes - first.txBytes) / ((last.timeStamp - first.timeStamp) / 1e9);
                }
            }
        } finally {
            mLockNetworkStatsList.unlock();
        }

        return txSpeed;
    }

    /**
     * Same computation on received bytes.
     */
    public double getNetworkRxSpeed() {
        double rxSpeed = 0.0;

        mLockNetworkStatsList.lock();
        try {
            int size = mNetworkStatsList.size();
            if (size >= 2) {
                final NetworkStats first = mNetworkStatsList.get(0);
                final NetworkStats last = mNetworkStatsList.get(size - 1);
                if (last.rxBytes >= first.rxBytes && last.timeStamp > first.timeStamp) {
                    rxSpeed = (last.rxBytes - first.rxBytes) / ((last.timeStamp - first.timeStamp) / 1e9);
                }
            }
        } finally {
            mLockNetworkStatsList.unlock();
        }

        return rxSpeed;
    }

    NetworkStatsCallback mNetworkStatsCallback = null;

    public interface NetworkStatsCallback {
        public void onNetworkStats(double txSpeed, double rxSpeed);
    }

    /**
     * The callback is called on a timer thread after each sample while the sampler is scheduled;
     * pass null to stop updates.
     */
    public void setNetworkStatsCallback(NetworkStatsCallback callback) {
        mNetworkStatsCallback = callback;
    }

    /**
     * Latest cumulative count for this uid, or 0 before the first sample; getNetworkRxBytes does
     * the same for received bytes.
     */
    public long getNetworkTxBytes() {
        long txBytes = 0;
        mLockNetworkStatsList.lock();
        try {
            int size = mNetworkStatsList.size();
            if (size >= 1) {
                final NetworkStats last = mNetworkStatsList.get(size - 1);
                txBytes = last.txBytes;
            }
        } finally {
            mLockNetworkStatsList.unlock();
        }
        return txBytes;
    }

    public long getNetworkRxBytes() {
        long rxBytes = 0;
        mLockNetworkStatsList.lock();
        try {
            int size = mNetworkStatsList.size();
            if (size >= 1) {
                final NetworkStats last = mNetworkStatsList.get(size - 1);
                rxBytes = last.rxBytes;
            }
        } finally {
            mLockNetworkStatsList.unlock();
        }
        return rxBytes;
    }

    public interface alarmAccessTokenCallBack {
        public void onAlarmAccessToken(int errorCode, String token);
    }

    public interface bindDeviceAlarmCallBack {
        public void onBindDeviceAlarm(int errorCode);
    }

    public void getAlarmAccessToken(final alarmAccessTokenCallBack callback) {
        try {
            smThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    performAlarmAccessToken(callback);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a null token to -1 and any token to 0.
     */
    synchronized void performAlarmAccessToken(final alarmAccessTokenCallBack callback) {
        String alarmToken = mYdtSdk.getAlarmAccessToken();
        if (null != callback) {
            if (alarmToken != null) {
                callback.onAlarmAccessToken(0, alarmToken);
            } else {
                callback.onAlarmAccessToken(-1, alarmToken);
            }
        }
    }

    public interface SingleAlarmInfoCallBack {
        public void onSingleAlarmInfo(int errorCode);
    }

    public void getSingleAlarmInfo(final SingleAlarmInfoCallBack callBack, final String deviceSn, final String alarmId) {
        try {
            smThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    getPerformSingleAlarmInfo(callBack, deviceSn, alarmId);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing, not even the callback, unless the current account is logged in. On a non-empty
     * result the first alarm is stored as unread when its id is new, then appended to each device
     * getDevices returns with this serial, raising its unread count by one; devices hidden by the
     * group filter are not updated. deviceSn must not be null.
     */
    synchronized void getPerformSingleAlarmInfo(final SingleAlarmInfoCallBack callBack, final String deviceSn, final String alarmId) {
        if (mCurrentAccount.isLogined()) {
            AlarmInformation alarmInformation = mYdtSdk.getSingleAlarmInfo(alarmId);
            int errorCode = alarmInformation.nErrorCode;
            if (errorCode == 0 && alarmInformation.alarmList != null && !alarmInformation.alarmList.isEmpty()) {
                if (getAlarmByAlarmId(alarmId) == null) {
                    setAlarmInfo(alarmInformation.alarmList.get(0), "0");
                }
                final List<Device> deviceList = getDevices(ORDER_BY_DESCENDING);
                for (int i = 0; i < deviceList.size(); i++) {
                    if (deviceSn.equalsIgnoreCase(deviceList.get(i).getDeviceSn())) {
                        deviceList.get(i).mAlarmParams.add(alarmInformation.alarmList.get(0));
                        int unReadCount = deviceList.get(i).getUnReadCount() + 1;
                        deviceList.get(i).setUnReadCount(unReadCount);
                    }
                }
            }
            if (callBack != null) {
                callBack.onSingleAlarmInfo(errorCode);
            }
        }
    }


    /**
     * Paging start and page size for the alarm list calls.
     */
    static final int START_NO = 0;

    static final int COUNT = 20;

    public interface alarmListsCallBack {
        public void onAlarmLists(int result, List<AlarmParam> alarms);
    }

    public void getAlarmLists(final alarmListsCallBack callBack, final String deviceSn) {
        try {
            smThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    getPerformAlarmInfoLists(callBack, deviceSn);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches all of a device's alarms from its last read alarm time, or three days back, up to
     * now, twenty per page. Stops on an empty page or one shorter than twenty: 45 alarms take
     * pages of 20, 20 and 5, while exactly 40 needs a third, empty call. Reports 0 if anything was
     * collected, else the last SDK code.
     */
    synchronized void getPerformAlarmInfoLists(final Account.alarmListsCallBack callBack, String deviceSn) {
        int startNo = START_NO;
        final Calendar beginCD = Calendar.getInstance();
        final Calendar endCD = Calendar.getInstance();
        Date date2 = new Date();
        endCD.setTime(date2);
        Date beginDate = getDateStr(deviceSn);
        beginCD.setTime(beginDate);
        int result = 0;
        List<AlarmParam> alarmList = new ArrayList<>();
        while (true) {
            AlarmInformation alarmInf = mYdtSdk.getAlarmList(deviceSn, beginCD, endCD, startNo, COUNT);
            result = alarmInf.nErrorCode;
            if (alarmInf.alarmList != null && alarmInf.alarmList.size() != 0) {
                alarmList.addAll(alarmInf.alarmList);
                if (COUNT > alarmInf.alarmList.size()) {
                    break;
                }
                startNo += COUNT;
            } else {
                break;
            }
        }
        if (null != callBack) {
            result = alarmList.size() > 0 ? 0 : result;
            callBack.onAlarmLists(result, alarmList);
        }
    }




    /**
     * Runs on the caller's thread without the monitor and makes one or more network calls per
     * device. For each device it pages as above, appends the alarms, adds their count to the
     * device's unread total and stores new alarm ids as unread.
     */
    public void getAlarmCountSum(List<Device> devices) {
        int startNo = START_NO;
        int alarmCountSum = 0;
        final Calendar beginCD = Calendar.getInstance();
        final Calendar endCD = Calendar.getInstance();
        Date date2 = new Date();
        endCD.setTime(date2);
        for (int i = 0; i < devices.size(); i++) {
            Date beginDate = getDateStr(devices.get(i).getDeviceSn());
            beginCD.setTime(beginDate);
            while (true) {
                AlarmInformation alarmInf = mYdtSdk.getAlarmList(devices.get(i).getDeviceSn(), beginCD, endCD, startNo, COUNT);
                if (alarmInf.alarmList != null && alarmInf.alarmList.size() != 0) {
                    devices.get(i).mAlarmParams.addAll(alarmInf.alarmList);
                    int unReadCount = devices.get(i).getUnReadCount() + alarmInf.alarmList.size();
                    devices.get(i).setUnReadCount(unReadCount);
                    alarmCountSum = alarmCountSum + alarmInf.alarmList.size();
                    // Walks the page from its last item back to the first when storing to the
                    // database.
                    for (int j = alarmInf.alarmList.size() - 1; j >= 0; j--) {
                        if (getAlarmByAlarmId(alarmInf.alarmList.get(j).alarmId) == null) {
                            setAlarmInfo(alarmInf.alarmList.get(j), "0");
                        }
                    }
                    if (COUNT > alarmInf.alarmList.size()) {
                        break;
                    }
                    startNo += COUNT;
                } else {
                    break;
                }
            }
            // 每个设备从第一页开始查询
            startNo = START_NO;
        }
    }

    /**
     * isRead is a text flag; this class writes "0" for newly stored alarms and queries "1" in
     * getDateStr.
     */
    public void setAlarmInfo(AlarmParam alarmParam, String isRead) {
        mDbManager.insertAlarm(alarmParam, isRead);
    }

    public List<AlarmParam> getAlarms(String deviceSn) {
        return mDbManager.getAlarmLists(deviceSn);
    }

    public AlarmParam getAlarmByAlarmId(String alarmId) {
        return mDbManager.getAlarmByAlarmId(alarmId);
    }

    public List<AlarmParam> getAlarmsByDeviceSnAndIsRead(String deviceSn, String isRead) {
        return mDbManager.getAlarmsBydeviceSnAndIsRead(deviceSn, isRead);
    }

    public void updateIsRead(String deviceSn, String isRead) {
        mDbManager.updateIsRead(deviceSn, isRead);
    }

    public void deleteDataByUpTime(String upTime) {
        mDbManager.deleteByUpTime(upTime);
    }

    /**
     * Sums the unread counts held in memory on the given devices.
     */
    public int getUnReadCountSum(List<Device> devices) {
        int unReadCount = 0;
        for (int i = 0; i < devices.size(); i++) {
            unReadCount = unReadCount + devices.get(i).getUnReadCount();
        }
        return unReadCount;
    }

    /**
     * Start of the alarm query window: the alarmUpTime of the last element DatabaseManager returns
     * among this device's alarms with isRead "1", else three days before now. Returns null if the
     * text does not parse as yyyy-MM-dd HH:mm:ss.
     */
    public Date getDateStr(String deviceSn) {
        List<AlarmParam> dbAlarmParams = getAlarmsByDeviceSnAndIsRead(deviceSn, "1");
        String beginTime = "";
        if (dbAlarmParams.size() != 0) {
            beginTime = dbAlarmParams.get(dbAlarmParams.size() - 1).alarmUpTime;
        } else {
            try {
                beginTime = getStatetime(-3);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date beginDate = null;
        try {
            beginDate = sdf.parse(beginTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return beginDate;
    }

    /**
     * Now shifted by whole days and formatted as yyyy-MM-dd HH:mm:ss; -3 gives three days ago at
     * the current time of day.
     */
    public String getStatetime(int days) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        Date monday = c.getTime();
        String preMonday = sdf.format(monday);
        return preMonday;
    }

    /**
     * Prunes the alarm image folder by size and alarm rows by up time against the moment three
     * days ago.
     */
    private void deleteDateByTimeAndLength() {
        String imgPath = mContext.getString(R.string.app_name) + "/alarmCache";
        deleteFileBySizeAndTime(imgPath);
        try {
            this.deleteDataByUpTime(getStatetime(-3));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only total size is checked: over 50 * 1024 * 1024 = 52,428,800 bytes the whole folder,
     * itself included, is deleted. The path is resolved under external storage.
     */
    void deleteFileBySizeAndTime(String path) {
        File dirPath = new File(Environment.getExternalStorageDirectory(), path);
        if (dirPath.exists()) {
            long dirSize = getFileSize(dirPath);
            if (dirSize > 50 * 1024 * 1024) {
                deleteFileTree(dirPath);
            }
        }
    }

    /**
     * Sums file lengths recursively; a directory whose listing returns null counts as 0.
     */
    private static long getFileSize(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (null != children) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    /**
     * Deletes children first, since a directory must be empty before File.delete can remove it.
     */
    private static void deleteFileTree(File file) {
        File[] children = file.listFiles();
        if (null != children) {
            for (File child : children) {
                deleteFileTree(child);
            }
        }
        file.delete();
    }

}
