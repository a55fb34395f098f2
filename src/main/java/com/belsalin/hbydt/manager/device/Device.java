/*
 * Represents one remote video device: it keeps its DeviceParam, one HBNetCtrl connection, a list
 * of video channels with an optional zero channel, a voice talkback and an alarm.
 * performLoginDevice tries the allowed connection methods in a fixed order (LAN, vveye, domain,
 * RTSP V2, SMS). On success it reads device info, rebuilds the channels and announces state
 * changes with a LocalBroadcastManager intent. A periodic timer on the account timer pool logs in
 * again after RECONNECT_PERIOD, and logs out when the background deadline passes or the device is
 * disabled. Channels are guarded by mLockChannel and the timer future by mLockDeviceTimer; login,
 * logout and destroy are synchronized on this object.
 */
package com.belsalin.hbydt.manager.device;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.callback.ApplicationCallback;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.util.Log;
import com.belsalin.netsdk.AlarmOutStatus;
import com.belsalin.netsdk.BaseNetControl;
import com.belsalin.netsdk.HBNetCtrl;
import com.belsalin.netsdk.ZeroChannelConfig;
import com.belsalin.ydtsdk.YdtSmsServerInfo;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 描述:{@link Device}设备
 *
 * @see #loginDevice(int, boolean)
 * @see #startTalkback(FinishCallback, Object)
 * @see #onBackground()
 * @see Alarm
 */
public final class Device implements ApplicationCallback {
    /**
     * 创建{@link Device}对象时，传进来检查的{@link DeviceParam}对象
     */
    final DeviceParam mDeviceParam;

    /**
     * 正在连接状态的{@link Device#mConnectionState}的值
     */
    public static final int CONNECTION_STATE_CONNECTING = -1;

    /**
     * 连接断开状态的{@link Device#mConnectionState}的值
     */
    public static final int CONNECTION_STATE_DISCONNECTED = 0;

    /**
     * 连接成功状态的{@link Device#mConnectionState}的值
     */
    public static final int CONNECTION_STATE_CONNECTED = 1;

    /**
     * Written only by notifyConnectionStateChanged; getConnectionState reports DISCONNECTED
     * whenever the account has no network, whatever this field holds.
     */
    private int mConnectionState = CONNECTION_STATE_DISCONNECTED;

    /**
     * <code>true</code>表示已经调用了{@link Device#performDestroy()}，反之为<code>false</code>，
     * 销毁对象必须锁住{@code this}
     */
    private boolean mDestroyed = false;

    /**
     * The one network control used by every login method, by name and password changes, by device
     * info queries and by logout.
     */
    final HBNetCtrl mHbNet = new HBNetCtrl();

    /**
     * loginSms sets this to false after a failed SMS server query, so later loginSms calls skip
     * the query and return -23; nothing in this class sets it back to true.
     */
    public boolean mContinueGetSms = true;

    /**
     * 保护{@link #mChannels}、{@link #mZeroChannel}、{@link Channel}、{@link ZeroChannel}对象的锁
     */
    private final Lock mLockChannel = new ReentrantLock();

    /**
     * 所有视频通道的索引集合
     */
    private final List<Channel> mChannels = new LinkedList<Channel>();

    /**
     * 零通道对象
     */
    private ZeroChannel mZeroChannel = null;

    /**
     * 保护设备定时器{@link #mDeviceFuture}的锁
     *
     * @see #createDeviceTimer()
     */
    private final Lock mLockDeviceTimer = new ReentrantLock();

    /**
     * 该Future对象便于关闭定时器
     */
    private ScheduledFuture<?> mDeviceFuture = null;

    static final String TAG = Device.class.getSimpleName();

    /**
     * {@link Device}对象定时器扫描间隔，单位毫秒
     */
    static final int DEVICE_PERIOD = 7000;

    /**
     * System.nanoTime() stamp taken at the start and at the end of each login attempt on an
     * enabled, live device. While it is 0 the timer never reconnects, so automatic reconnects
     * begin only after a first loginDevice call.
     */
    private volatile long mLastConnectTime = 0;

    /**
     * 该值有效且已到期时，设备定时器会注销设备
     *
     * @see #onForeground()
     * @see #onBackground()
     */
    private volatile long mAutoLogoutDeviceTime = 0;

    /**
     * 自动注销设备延时值，单位纳秒
     *
     * @see #onBackground()
     */
    static final long AUTO_LOGOUT_DEVICE_DELAY = 30000000000L;

    /**
     * 重连设备最小间隔，单位纳秒
     */
    static final long RECONNECT_PERIOD = 15 * 1000000000L;

    /**
     * 设备登录时使用的网络断开回调对象，
     * 当网络断开时，它会注销设备
     */
    final OnDeviceDisconnect mOnDeviceDisconnect = new OnDeviceDisconnect();

    /**
     * Created in the constructor with a reference back to this device; logout, onBackground and
     * stopAll stop it before touching the channels.
     */
    final VoiceTalkback mTalkback;

    private final Alarm mAlarm;
    /**
     * Starts at -320, the same value performLogoutDevice restores; performDestroy sets -321, a
     * login with no network sets -325, and otherwise it holds the code returned by login().
     */
    int mLastLoginError = -320;

    /**
     * 开发者给设备绑定的自定义对象
     */
    WeakReference<Object> mTag = new WeakReference<>(null);

    /**
     * Bound to the main looper, so runOnUiThread and FinishCallback results run on the UI thread
     * whatever thread the work ran on.
     */
    private Handler mMainHandler;

    /**
     * The local broadcast sent by notifyConnectionStateChanged carries the serial, the new state,
     * the previous state and whether the channel list or zero channel was rebuilt.
     */
    public static final String ACTION_DEVICE_CONNECTION_STATE_CHANGED = "action.ydt.device_connection_state_changed";
    public static final String EXTRA_CONNECTION_STATE = "extra_connection_state";
    public static final String EXTRA_CONNECTION_LAST_STATE = "extra_connection_last_state";
    public static final String EXTRA_DEVICE_SN = "extra_device_sn";
    public static final String EXTRA_CHANNEL_CHANGED = "extra_channel_changed";

    /**
     * Filled by parseVVStatus from the vveye status JSON and read right afterwards by loginVveye
     * and uMengCount; a parse that fails midway leaves the later fields holding their previous
     * values.
     */
    String proxy = "";
    String remoteNattype = "";
    String remoteIP = "";
    int remotePort = 0;
    String localNattype = "";
    JSONObject loginJSON = null;
    JSONArray loginModes = null;
    /**
     * Per-method login records: login() resets all four to null, each loginXxx method that really
     * attempts a connection fills its own, and creatNewLog gathers the non-null ones into the log.
     */
    private JSONObject lanLoginJSON = null;
    private JSONObject vvLoginJSON = null;
    private JSONObject domainLoginJSON = null;
    private JSONObject smsLoginJSON = null;

    /**
     * Builds one Channel per configured channel and the zero channel if the param claims support,
     * then starts the device timer; onLoginSuccessfully may later replace both from what the
     * device reports.
     */
    public Device(@NonNull DeviceParam deviceParam) {
        mDestroyed = false;

        // A null param fails here with an assertion error before any field that depends on it is
        // set.
        Assert.assertNotNull(deviceParam);
        this.mDeviceParam = deviceParam;
        mTalkback = new VoiceTalkback(this);
        mAlarm = new Alarm(this);
        // 按通道数量创建视频通道
        for (int j = 0; j < mDeviceParam.channelCount; ++j) {
            // Video channels take indices 0 to channelCount-1, the indices getChannel and
            // onLoginSuccessfully match against.
            final Channel c = new Channel(this, j);
            mChannels.add(c);
        }

        // 创建零通道对象，并在登录成功后判断设备是否真支持零通道
        if (mDeviceParam.supportZeroChannel) {
            // The zero channel takes index channelCount, one past the last video channel: with 4
            // channels the video indices are 0-3 and the zero channel is 4.
            mZeroChannel = new ZeroChannel(this, mDeviceParam.channelCount);
        }

        // createDeviceTimer returns early on a destroyed device, which is why mDestroyed is
        // cleared first.
        createDeviceTimer();

        this.mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Synchronized so it cannot run in the middle of performLoginDevice or performLogoutDevice. A
     * second call does nothing because mDestroyed is checked first.
     */
    synchronized void performDestroy() {
        if (!isDestroyed()) {
            this.mDestroyed = true;

            // The timer is closed before the channels are destroyed, so no later tick can start a
            // reconnect on this object.
            closeDeviceTimer();
            mLockChannel.lock();
            try {
                if (mZeroChannel != null)
                    mZeroChannel.onDestroy();
                for (Channel channelContext : mChannels) {
                    if (channelContext != null) {
                        channelContext.onDestroy();
                    }
                }
            } finally {
                mLockChannel.unlock();
            }

            // performLoginDevice returns the same -321 for a destroyed device, so callers see one
            // code for both cases.
            mLastLoginError = -321;
            Log.i(TAG, "销毁" + this);
        }
    }

    /**
     * Read without locking; it becomes true only inside synchronized performDestroy and is never
     * cleared afterwards.
     */
    public boolean isDestroyed() {
        return this.mDestroyed;
    }

    @Override
    public String toString() {
        return "设备" + mDeviceParam.deviceSn;
    }

    @Override
    public boolean equals(Object o) {
        // Two devices are equal when they are the same object or when their serials match ignoring
        // case, so "ab12" equals "AB12".
        boolean flag = true;
        if (!super.equals(o)) {
            if (!(o instanceof Device))
                flag = false;
            else {
                Device d = (Device) o;
                if (!this.getDeviceSn().equalsIgnoreCase(d.getDeviceSn()))
                    flag = false;
            }
        }

        return flag;
    }

    /**
     * 将内存回收通知转给零通道和所有视频通道
     */
    @Override
    public void onTrimMemory(int level) {
        // Forwards the memory level to the zero channel and to each video channel while holding
        // mLockChannel, so the list cannot be rebuilt during the loop.
        mLockChannel.lock();
        try {
            if (mZeroChannel != null)
                mZeroChannel.onTrimMemory(level);
            for (Channel channelContext : mChannels) {
                if (channelContext != null) {
                    channelContext.onTrimMemory(level);
                }
            }
        } finally {
            mLockChannel.unlock();
        }
    }

    @Override
    public void onForeground() {
        // Clearing the deadline stops the pending auto-logout and re-enables the timer's reconnect
        // branch, which runs only while this value is 0.
        mAutoLogoutDeviceTime = 0;

        // 创建设备定时器
        createDeviceTimer();

        // The timer closes itself after an auto-logout, so it is re-created above before the
        // channels are told to resume.
        mLockChannel.lock();
        try {
            if (mZeroChannel != null)
                mZeroChannel.onForeground();
            for (Channel channelContext : mChannels) {
                channelContext.onForeground();
            }
        } finally {
            mLockChannel.unlock();
        }
    }

    /**
     * Stops talkback and notifies every channel, then arms the auto-logout deadline. Going to
     * background at nanoTime T gives a deadline of T+30 s; with 7 s ticks the device is logged out
     * at the first tick after that, within about 37 s.
     */
    @Override
    public void onBackground() {
        // 退出对讲
        stopTalkback();

        // 通知所有通道进入后台
        mLockChannel.lock();
        try {
            if (mZeroChannel != null)
                mZeroChannel.onBackground();
            for (Channel channelContext : mChannels) {
                channelContext.onBackground();
            }
        } finally {
            mLockChannel.unlock();
        }

        mAutoLogoutDeviceTime = System.nanoTime() + AUTO_LOGOUT_DEVICE_DELAY;
    }

    /**
     * Does nothing while a timer exists or after destroy, so repeated calls from onForeground and
     * enableDevice never stack timers.
     */
    void createDeviceTimer() {
        mLockDeviceTimer.lock();
        try {
            if (mDeviceFuture != null || isDestroyed()) {
                return;
            }

            // 开启定时器
            final long initDelay = (long) (Math.random() * 2000.0);
            // The random 0-2000 ms first delay spreads the first ticks of many devices; after that
            // each run starts 7000 ms after the previous one ends. If scheduling throws, the
            // exception is printed and mDeviceFuture stays null, so a later call can try again.
            mDeviceFuture = Account.getTimerPool().scheduleWithFixedDelay(new OnDeviceTimer(),
                    initDelay, DEVICE_PERIOD, TimeUnit.MILLISECONDS);
            Log.i(TAG, this + "创建设备定时器");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mLockDeviceTimer.unlock();
        }
    }

    void closeDeviceTimer() {
        mLockDeviceTimer.lock();
        try {
            if (mDeviceFuture != null) {
                // cancel(false) lets a tick that is already running finish; clearing the field
                // lets createDeviceTimer schedule a fresh one later.
                mDeviceFuture.cancel(false);
                mDeviceFuture = null;
                Log.i(TAG, this + "关闭设备定时器");
            }
        } finally {
            mLockDeviceTimer.unlock();
        }
    }

    void notifyConnectionStateChanged(int state, boolean channelChanged) {
        // Broadcasts only on a real state change or a channel rebuild. For example DISCONNECTED to
        // CONNECTING sends state -1 with lastState 0, while a second CONNECTED with no channel
        // change sends nothing. Callers in this class hold this object's monitor.
        if (mConnectionState != state
                || channelChanged) {
            // 连接状态发生变化需要广播
            final int lastState = mConnectionState;
            mConnectionState = state;

            final Intent intent = new Intent(ACTION_DEVICE_CONNECTION_STATE_CHANGED);
            intent.putExtra(EXTRA_DEVICE_SN, getDeviceSn());
            intent.putExtra(EXTRA_CONNECTION_STATE, state);
            intent.putExtra(EXTRA_CONNECTION_LAST_STATE, lastState);
            intent.putExtra(EXTRA_CHANNEL_CHANGED, channelChanged);

            final Account account = Account.getInstance();
            LocalBroadcastManager.getInstance(account.getContext())
                    .sendBroadcast(intent);

            Log.i(TAG, this + "发送" + ACTION_DEVICE_CONNECTION_STATE_CHANGED + "广播, state=" + state
                    + ", lastState=" + lastState + ", channel changed=" + channelChanged);
        }
    }

    /**
     * 获取设备登录连接状态，仅能是以下数值：
     * <blockquote><pre>
     * {@link #CONNECTION_STATE_CONNECTING}
     * {@link #CONNECTION_STATE_DISCONNECTED}
     * {@link #CONNECTION_STATE_CONNECTED}
     * </pre></blockquote>
     * 网络未连接时总是返回{@link #CONNECTION_STATE_DISCONNECTED}
     *
     * @see Account#isNetworkConnected()
     */
    public int getConnectionState() {
        // A stored CONNECTED is reported as DISCONNECTED while the account network is down, and
        // performSetName uses this to refuse with -320.
        final Account account = Account.getInstance();
        return account.isNetworkConnected() ?
                mConnectionState : CONNECTION_STATE_DISCONNECTED;
    }

    /**
     * 获取该设备是否启用
     */
    public boolean isEnabled() {
        final Account account = Account.getInstance();
        // The enable flag lives in the account config keyed by serial; the timer logs out and
        // stops itself once this returns false.
        return account.getConfig().getEnableDevice(getDeviceSn());
    }

    // 启用或禁用设备
    public void enableDevice(boolean enable) {
        // Disabling does not log out here: the next timer tick sees isEnabled() false, logs out
        // and closes the timer. Enabling re-creates the timer so reconnects resume.
        final Account account = Account.getInstance();
        account.getConfig().setEnableDevice(getDeviceSn(), enable);

        // 启用时创建设备定时器
        if (enable) {
            createDeviceTimer();
        }
    }

    /**
     * 获取该设备最新一次登录返回的错误码
     */
    public int getLastLoginError() {
        return mLastLoginError;
    }

    /**
     * 获取设备序列号。
     */
    public String getDeviceSn() {
        return mDeviceParam.deviceSn;
    }

    public DeviceParam getDeviceParam() {
        return mDeviceParam;
    }

    public Alarm getAlarm() {
        return mAlarm;
    }

    /**
     * 在线程池中修改设备名称，结果通过<code>callback</code>在UI线程回调。
     */
    public void setName(final String name, final FinishCallback callback, final Object tag) {
        // Returns at once; if the pool rejects the task the exception is printed and the callback
        // is never called.
        try {
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    performSetName(name, callback, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in order: null name gives -305, empty gives -307, not connected gives -320, an
     * unchanged name gives 0. Only then is the device changed, and a device failure gives -302
     * with the stored name kept.
     */
    void performSetName(String name, FinishCallback callback, Object tag) {
        if (name == null) {
            if (callback != null)
                runFinishCallbackOnUiThread(-305, callback, tag);
        } else if (name.isEmpty()) {
            if (callback != null)
                runFinishCallbackOnUiThread(-307, callback, tag);
        } else if (CONNECTION_STATE_CONNECTED != getConnectionState()) {
            if (callback != null)
                runFinishCallbackOnUiThread(-320, callback, tag);
        } else if (mDeviceParam.deviceName.equals(name)) {
            if (callback != null)
                runFinishCallbackOnUiThread(0, callback, tag);
        } else {
            // 修改到设备上
            int error;
            if (!mHbNet.setDeviceName(name)) {
                error = -302;
            } else {
                // refreshFlash runs only after the device accepted the name, and before the server
                // update.
                mHbNet.refreshFlash();

                // 修改到服务器上，服务器失败不影响结果
                final Account account = Account.getInstance();
                // A failing server update is logged and turned into 0, so the callback reports
                // success once the device accepted the new name.
                error = account.getYdtNetInstance().modifyDevice(
                        mDeviceParam.deviceId, name,
                        mDeviceParam.userName, mDeviceParam.userPassword,
                        mDeviceParam.domainPort);
                if (error != 0) {
                    Log.w(TAG, "YdtNetSDK.modifyDevice()失败，error=" + error);
                    error = 0;
                }

                // The stored name changes only on the device-success path, so getName keeps the
                // old name after -302.
                mDeviceParam.deviceName = name;
            }

            if (callback != null)
                runFinishCallbackOnUiThread(error, callback, tag);
        }
    }

    /**
     * 同步函数，返回值有效。
     *
     * @return 返回非<code>null</code>值
     */
    public String getName() {
        // Asserts instead of returning null; onLoginSuccessfully replaces an empty name with the
        // serial.
        Assert.assertNotNull(mDeviceParam.deviceName);
        return mDeviceParam.deviceName;
    }

    public void setDeviceUser(final String userName, final String userPassword, final FinishCallback callback, final Object tag) {
        // Same pattern as setName: the work runs on the thread pool, and a rejected task prints
        // the exception without calling the callback.
        try {
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    performSetDeviceUser(userName, userPassword, callback, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null input gives -305, empty input gives -307, unchanged credentials give 0. Otherwise a
     * connected device is changed first, and a device failure (-301) skips the server. An offline
     * device only gets the server update.
     */
    void performSetDeviceUser(String userName, String userPassword, FinishCallback callback, Object tag) {
        if (userName == null
                || userPassword == null) {
            if (callback != null)
                runFinishCallbackOnUiThread(-305, callback, tag);
        } else if (userName.isEmpty()
                || userPassword.isEmpty()) {
            if (callback != null)
                runFinishCallbackOnUiThread(-307, callback, tag);
        } else if (mDeviceParam.userName.equals(userName)
                && mDeviceParam.userPassword.equals(userPassword)) {
            if (callback != null)
                runFinishCallbackOnUiThread(0, callback, tag);
        } else {
            // 设备在线时先修改设备上的密码，再修改服务器上的设备信息
            boolean tryModify = false;
            // Starts at 0 so an offline device goes straight to the server update below.
            int error = 0;
            // If the device rejects the new credentials the error stays -301 and the server is
            // left untouched, so device and server keep matching.
            if (CONNECTION_STATE_CONNECTED == getConnectionState()) {
                if (!mHbNet.setDevicePassword(userName, userPassword)) {
                    error = -301;
                } else {
                    mHbNet.refreshFlash();
                    error = 0;
                }
                tryModify = true;
            }

            final Account account = Account.getInstance();
            if (error == 0) {
                error = account.getYdtNetInstance().modifyDevice(
                        mDeviceParam.deviceId, mDeviceParam.deviceName,
                        userName, userPassword, mDeviceParam.domainPort);
                tryModify = true;

                // 服务器修改失败且设备在线时，恢复设备原密码
                if (error != 0
                        && CONNECTION_STATE_CONNECTED == getConnectionState()) {
                    // mDeviceParam still holds the old credentials at this point, so a failed
                    // server update puts them back on the device.
                    mHbNet.setDevicePassword(mDeviceParam.userName, mDeviceParam.userPassword);
                }
            }

            // Stored credentials change only when the overall error is 0. For example, an offline
            // device plus a server success updates the stored pair while the device itself is left
            // unchanged.
            if (tryModify) {
                if (error == 0) {
                    mDeviceParam.userName = userName;
                    mDeviceParam.userPassword = userPassword;
                }
            } else if (error == 0) {
                error = -302;
            }

            if (callback != null)
                runFinishCallbackOnUiThread(error, callback, tag);
        }
    }

    /**
     * 返回当前视频通道列表的副本，返回值不会是<code>null</code>
     */
    public List<Channel> getChannels() {
        // The copy is made under mLockChannel so callers can iterate without holding it; the zero
        // channel is not in the list.
        final List<Channel> l = new ArrayList<>();
        mLockChannel.lock();
        try {
            l.addAll(mChannels);
        } finally {
            mLockChannel.unlock();
        }

        return l;
    }

    /**
     * 获取零通道对象，配置未启用零通道时返回<code>null</code>
     */
    public Channel getZeroChannel() {
        // May return null even when a zero channel object exists, because the account config
        // switch is checked first.
        final Account instance = Account.getInstance();
        if (!instance.getConfig().getEnableZeroChannel())
            return null;

        return mZeroChannel;
    }

    /**
     * 获取指定索引的视频通道或零通道对象。
     *
     * @param channelIndex 通道索引
     * @return 找不到或索引为负数时返回<code>null</code>
     */
    public Channel getChannel(int channelIndex) {
        // Negative indices return null at once; other indices are matched by a linear scan of the
        // video channels, then against the zero channel.
        if (channelIndex < 0)
            return null;

        // 视频通道
        mLockChannel.lock();
        try {
            for (Channel channelContext : mChannels) {
                if (!(channelContext.getIndex() == channelIndex))
                    continue;
                return channelContext;
            }

            // 零通道
            final Channel zeroChannel = getZeroChannel();
            // The zero channel is found by its index (channelCount) only while the config enables
            // zero channels.
            if (zeroChannel != null
                    && zeroChannel.getIndex() == channelIndex)
                return zeroChannel;
        } finally {
            mLockChannel.unlock();
        }

        return null;
    }

    /**
     * 同步函数，返回值有效。
     */
    public int getOrder() {
        return mDeviceParam.deviceOrder;
    }

    /**
     * 设置设备排序并保存到数据库。
     */
    public void setOrder(int order) {
        // The new order is set in memory, then saved by passing a one-element list to the database
        // under the current account id.
        mDeviceParam.deviceOrder = order;

        final List<DeviceParam> params = new ArrayList<>();
        params.add(mDeviceParam);

        final Account account = Account.getInstance();
        account.getDatabaseManager().setDeviceInfoV2(account.getCurrentAccount().accountId, params);
    }

    /**
     * 登录设备。
     *
     * @param connectionFlag 允许使用的登录方式组合
     * @param asynchronous   <code>true</code>时在线程池中登录并返回-304
     * @return 同步登录时返回登录错误码，0表示成功
     */
    public int loginDevice(final int connectionFlag, boolean asynchronous) {
        // The asynchronous path always returns -304, even if the pool rejects the task; the real
        // result is then only visible through getLastLoginError and the state broadcast.
        int error = -304;
        if (asynchronous) {
            try {
                Account.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        performLoginDevice(connectionFlag);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            error = performLoginDevice(connectionFlag);
        }

        return error;
    }

    /**
     * Synchronized with logout and destroy. A destroyed device returns -321 and a disabled one
     * returns -322. Otherwise a connection is attempted only from DISCONNECTED; in CONNECTING or
     * CONNECTED it returns 0 after refreshing mLastConnectTime.
     */
    synchronized int performLoginDevice(int connectionFlag) {
        int error = 0;
        if (this.isDestroyed())
            error = -321;
        else if (!this.isEnabled()) {
            error = -322;
        } else {
            // Stamped before the state check, so the timer's calls on a connected device also push
            // the next reconnect attempt back.
            mLastConnectTime = System.nanoTime();
            // Checks the raw field, not getConnectionState, so a stored CONNECTED blocks a new
            // login even while the network is down.
            if (this.mConnectionState == CONNECTION_STATE_DISCONNECTED) {

                final Account account = Account.getInstance();
                // With no network the state is left unchanged and no broadcast is sent.
                if (!account.isNetworkConnected()) {
                    mLastLoginError = -325;
                    error = mLastLoginError;
                } else {
                    // CONNECTING is broadcast before login() blocks on the network calls.
                    notifyConnectionStateChanged(CONNECTION_STATE_CONNECTING, false);

                    // 开始登录设备
                    mLastLoginError = login(connectionFlag);

                    if (mLastLoginError == 0) {
                        // Device info and channels are refreshed before CONNECTED is broadcast, so
                        // receivers already see the new channel list.
                        final boolean channelChanged = onLoginSuccessfully();
                        notifyConnectionStateChanged(CONNECTION_STATE_CONNECTED, channelChanged);

                        // 如果是云眼登录成功，则进行友盟统计
                        if (mDeviceParam.networkType == DeviceParam.NETWORK_VVEYE) {
                            uMengCount();
                        }
                    } else {
                        notifyConnectionStateChanged(CONNECTION_STATE_DISCONNECTED, false);
                    }

                    error = mLastLoginError;

                    // Stamped again after the attempt. With 7 s ticks and a 15 s RECONNECT_PERIOD,
                    // a failed attempt ending at t=0 is retried at the tick near t=21 s.
                    mLastConnectTime = System.nanoTime();
                }
            }
        }

        return error;
    }

    /**
     * Stores proxy, NAT types, IP and port from the vveye status JSON in fields for the caller to
     * read. Null or empty input returns null and leaves the fields unchanged. The top-level value
     * must be a JSON object.
     */
    String[] parseVVStatus(String vvStatus) {
        String[] s = new String[3];

        if (vvStatus == null
                || vvStatus.isEmpty()) {
            s = null;
        } else {
            final JSONTokener jsonTokener = new JSONTokener(vvStatus);

            try {
                // getString and getInt throw on a missing key; the exception is printed, and
                // fields parsed before that key keep their new values.
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                proxy = jsonObject.getString("proxy");
                remoteNattype = jsonObject.getString("remote_nattype");
                localNattype = jsonObject.getString("local_nattype");
                remoteIP = jsonObject.getString("ip");
                remotePort = jsonObject.getInt("port");

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return  s;
    }

    /**
     * Builds a statistics record holding the configured serial, the serial read back from the
     * device, the final login code, the total time in ms and every per-method record set during
     * this attempt. It then sends the record and returns it as text.
     */
    private String creatNewLog(int error, String deviceSN, long time) {
        JSONObject jsonContent = new JSONObject();

        try {
            jsonContent.put("Type", "TJ");
            jsonContent.put("Steep", "0");
            jsonContent.put("classNo", "CD1001");
            jsonContent.put("fromImei", Account.getInstance().getYdtNetInstance().getUID());
            jsonContent.put("recordTime", String.valueOf(System.currentTimeMillis()));
            jsonContent.put("serviceType", "B0101");

            JSONObject jsonRecordData = new JSONObject();
            jsonRecordData.put("device", mDeviceParam.deviceSn);
            jsonRecordData.put("deviceCheck", deviceSN);
            jsonRecordData.put("logincode", String.valueOf(error));
            jsonRecordData.put("time", String.valueOf(time));

            JSONArray jsonArrayLoginModes = new JSONArray();
            if (lanLoginJSON != null) jsonArrayLoginModes.put(lanLoginJSON);
            if (vvLoginJSON != null) jsonArrayLoginModes.put(vvLoginJSON);
            if (domainLoginJSON != null) jsonArrayLoginModes.put(domainLoginJSON);
            if (smsLoginJSON != null) jsonArrayLoginModes.put(smsLoginJSON);
            jsonRecordData.put("loginmodes", jsonArrayLoginModes);

            jsonContent.put("recordData", jsonRecordData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sending is handed to the thread pool, so a slow log upload never delays the login
        // result.
        sendDeviceLoginLog(jsonContent);

        return jsonContent.toString();
    }

    /**
     * Runs sendLog on the thread pool; a rejected task is printed and the log is dropped.
     */
    private void sendDeviceLoginLog(final JSONObject loginLog) {
        try {
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    Account.getInstance().getYdtNetInstance().sendLog(loginLog);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries each method whose flag bit is set, in order, only while the error so far is non-zero.
     * Each loginXxx returns -23 when it did not try, and that leaves the running code unchanged.
     * -1 or -2 from any method except RTSP V2 returns at once, skipping the remaining methods, the
     * serial check and the log.
     */
    private int login(int connectionFlag) {
        int longinError = -23;

        // 仅局域网时只保留局域网登录方式
        final Account account = Account.getInstance();
        // With LAN-only enabled the mask keeps only the LAN bit, so for example flags 0x11 become
        // 0x1 and vveye is never tried.
        if (account.getConfig().getEnableLanOnly())
            connectionFlag &= 1;

        // Wall-clock start of the whole attempt; after the last method it becomes the elapsed
        // milliseconds written into the log.
        long totalLoginTime = System.currentTimeMillis();
        // Clearing the records ensures the log lists only the methods tried in this attempt.
        lanLoginJSON = null;
        domainLoginJSON = null;
        smsLoginJSON = null;
        vvLoginJSON = null;

        // 首先验证局域网设备
        if ((connectionFlag & 1) != 0) {
            // A LAN error other than -1 or -2 is kept, and the later methods get their turn
            // because the code is non-zero.
            int lanLoginError = loginLan();
            switch (lanLoginError) {
                case -23: // 未开始登录
                    break;
                case -2:
                case -1:
                    longinError = lanLoginError;
                    return longinError;
                case 0: // 登录成功
                    longinError = lanLoginError;
                    break;
                default: // 登录失败
                    longinError = lanLoginError;
                    break;
            }
        }

        // 再次验证云眼设备
        int vvLoginError = -23;
        // vvLoginError is kept separately from the running code because the final step gives it
        // priority.
        if ((connectionFlag & 0x10) != 0) {
            if (longinError != 0) {
                vvLoginError = loginVveye();
                switch (vvLoginError) {
                    case -23: // 未开始登录
                        break;
                    case -2:
                    case -1:
                        longinError = vvLoginError;
                        return longinError;
                    case 0: // 登录成功
                        longinError = vvLoginError;
                        break;
                    default:
                        longinError = vvLoginError;
                        break;
                }
            }
        }

        // 再次域名
        if ((connectionFlag & 0x1000) != 0) {
            // The domain method runs only if LAN and vveye did not succeed; a -23 from it leaves
            // the earlier code in place.
            if (longinError != 0) {
                int domainLoginError = loginDomain();
                switch (domainLoginError) {
                    case -23: // 未开始登录
                        break;
                    case -2:
                    case -1:
                        longinError = domainLoginError;
                        return longinError;
                    case 0: // 登录成功
                        longinError = domainLoginError;
                        break;
                    default:
                        longinError = domainLoginError;
                        break;
                }
            }
        }

        // 再次支持RTSP V2
        if ((connectionFlag & 0x20000) != 0) {
            if (longinError != 0) {
                // The RTSP V2 result has no early-return case, and since loginSmsV2 returns only 0
                // or -23, it either succeeds or leaves the code unchanged.
                int rtspLoginError = loginSmsV2();
                switch (rtspLoginError) {
                    case -23: // 未开始登录
                        break;
                    case 0: // 登录成功
                        longinError = rtspLoginError;
                        break;
                    default:
                        longinError = rtspLoginError;
                        break;
                }
            }
        }

        // 再次流媒体SMS
        if ((connectionFlag & 0x10000) != 0) {
            // The SMS method runs last, only when every earlier enabled method failed or was
            // skipped.
            if (longinError != 0) {
                int smsLoginError = loginSms();
                switch (smsLoginError) {
                    case -23: // 未开始登录
                        break;
                    case -2:
                    case -1:
                        longinError = smsLoginError;
                        return longinError;
                    case 0: // 登录成功
                        longinError = smsLoginError;
                        break;
                    default:
                        longinError = smsLoginError;
                        break;
                }
            }
        }

        // 全部失败时优先返回云眼的错误码
        if (longinError != 0
                && -23 != vvLoginError) {
            // If every method failed and vveye was tried, its code replaces the others: vveye -5,
            // domain -9 and SMS -7 give a result of -5.
            longinError = vvLoginError;
        }

        // Elapsed milliseconds for all methods together, computed before the serial check.
        totalLoginTime = System.currentTimeMillis() - totalLoginTime;

        // 最后保存统计登录日志
        String deviceSN = mDeviceParam.deviceSn;
        // After LAN, vveye or domain success the serial is read back from the device. SMS and SMS
        // V2 keep the configured serial. Any other network type turns success into -301.
        if (longinError == 0) {
            switch (mDeviceParam.networkType) {
                case DeviceParam.NETWORK_LAN:
                case DeviceParam.NETWORK_VVEYE:
                case DeviceParam.NETWORK_DOMAIN:
                    //取设备的实际序列号
                    deviceSN = mHbNet.getSerialNo();
                    //当添加设备的序列号为空，则把获取的序列号赋值给设备
                    if (mDeviceParam.deviceSn.isEmpty()) {
                        // An empty configured serial adopts the device's own; a different,
                        // non-empty serial (compared ignoring case) logs out and fails with -324
                        // instead.
                        mDeviceParam.deviceSn = deviceSN;
                    } else if (!mDeviceParam.deviceSn.equalsIgnoreCase(deviceSN)) {
                        logout();
                        longinError = -324;
                        Log.i(TAG, this + "实际的序列号是：" + deviceSN + ", error=" + longinError);
                    }
                    break;
                case DeviceParam.NETWORK_SMS:
                    break;
                case DeviceParam.NETWORK_SMS_V2:
                    break;
                default:
                    longinError = -301;
                    break;
            }
        }

        // Reached for success, for failure and when nothing was tried (-23); only the early -1/-2
        // returns skip the log.
        creatNewLog(longinError, deviceSN, totalLoginTime);
        return longinError;
    }

    /**
     * 局域网IP端口登录设备
     */
    private int loginLan() {
        // Tried only with a non-empty LAN IP and a non-zero port; otherwise it returns -23 and
        // lanLoginJSON stays null.
        int lanError = -23;
        if (!mDeviceParam.lanIp.isEmpty() && 0 != mDeviceParam.lanPort) {
            long lanTime = System.currentTimeMillis();
            // Passes mOnDeviceDisconnect so a later drop of this connection triggers an
            // asynchronous logout.
            lanError = mHbNet.login(mDeviceParam.userName, mDeviceParam.userPassword,
                    mDeviceParam.lanIp, mDeviceParam.lanPort, mOnDeviceDisconnect);
            lanTime = System.currentTimeMillis() - lanTime;

            // networkType records which method connected; login() and onLoginSuccessfully branch
            // on it.
            if (lanError == 0) {
                mDeviceParam.networkType = DeviceParam.NETWORK_LAN;
            }

            // The record is written for success and failure alike, with the call duration in ms
            // and the code as strings.
            try {
                lanLoginJSON = new JSONObject();
                lanLoginJSON.put("type", "lan");
                lanLoginJSON.put("ip", mDeviceParam.lanIp);
                lanLoginJSON.put("port", String.valueOf(mDeviceParam.lanPort));
                lanLoginJSON.put("logincode", String.valueOf(lanError));
                lanLoginJSON.put("time", String.valueOf(lanTime));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "局域网IP登录设备" + mDeviceParam.deviceSn + ": " + (mDeviceParam.lanIp.isEmpty() ? "null" : mDeviceParam.lanIp) + ":" + mDeviceParam.lanPort + ", error=" + lanError);
        }
        return lanError;
    }

    /**
     * 云眼登录设备
     */
    private int loginVveye() {
        int vvError = -23;
        // Tried only with a non-empty vveye id and a non-zero remote port; otherwise it returns
        // -23 with no record.
        if (!mDeviceParam.vveyeId.isEmpty() && 0 != mDeviceParam.vveyeRemotePort) {
            long vvTime = System.currentTimeMillis();
            vvError = mHbNet.loginVveye(mDeviceParam.userName, mDeviceParam.userPassword,
                    mDeviceParam.vveyeId, mDeviceParam.vveyeRemotePort, mOnDeviceDisconnect);
            if (vvError == 0) {
                mDeviceParam.networkType = DeviceParam.NETWORK_VVEYE;
            }
            long vvTimeEnd = System.currentTimeMillis();
            try {
                vvTime = vvTimeEnd - vvTime;
                vvLoginJSON = new JSONObject();
                vvLoginJSON.put("type", "vv");
                vvLoginJSON.put("vvid", mDeviceParam.vveyeId);
                vvLoginJSON.put("port", String.valueOf(mDeviceParam.vveyeRemotePort));
                // The vv array, logincode and time are added only inside this branch. When all
                // three SDK JSON objects are null, the record holds just type, vvid and port.
                if (mHbNet.getStatusJson() != null || mHbNet.getLocalPortJson() != null || mHbNet.getProxyJson() != null) {
                    JSONArray jsonArrayVV = new JSONArray();
                    if (mHbNet.getStatusJson() != null) {
                        jsonArrayVV.put(mHbNet.getStatusJson());
                    }
                    if (mHbNet.getLocalPortJson() != null) {
                        jsonArrayVV.put(mHbNet.getLocalPortJson());
                    }
                    if (mHbNet.getProxyJson() != null) {
                        JSONObject jProxy = mHbNet.getProxyJson();
                        // The status is parsed only after a successful vveye login; on failure the
                        // proxy object is added as the SDK returned it.
                        if (vvError == 0) {
                            String vvStatus = mHbNet.getVVStatus();
                            parseVVStatus(vvStatus);
                            // A proxy value of "0" is written as "NO" and any other value as
                            // "YES".
                            jProxy.put("proxy", "0".equals(proxy) ? "NO" : "YES");

                            String remote = null;
                            // NAT type codes "1" to "4" map to the names in this switch; any other
                            // value leaves null.
                            switch (remoteNattype) {
                                case "1":
                                    remote = "full cone NAT";
                                    break;
                                case "2":
                                    remote = "address restricted cone NAT";
                                    break;
                                case "3":
                                    remote = "port restricted cone NAT";
                                    break;
                                case "4":
                                    remote = "symmetric NAT";
                                    break;
                            }
                            jProxy.put("remote_nattype", remote);

                            String local = null;
                            switch (localNattype) {
                                case "1":
                                    local = "full cone NAT";
                                    break;
                                case "2":
                                    local = "address restricted cone NAT";
                                    break;
                                case "3":
                                    local = "port restricted cone NAT";
                                    break;
                                case "4":
                                    local = "symmetric NAT";
                                    break;
                            }
                            jProxy.put("local_nattype", local);
                        }
                        jsonArrayVV.put(jProxy);
                    }
                    vvLoginJSON.put("vv", jsonArrayVV);
                    vvLoginJSON.put("logincode", String.valueOf(vvError));
                    vvLoginJSON.put("time", String.valueOf(vvTime));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "VVEYE登录设备" + mDeviceParam.deviceSn + ": " + (mDeviceParam.vveyeId.isEmpty() ? "null" : mDeviceParam.vveyeId) + ":" + mDeviceParam.vveyeRemotePort + ", error=" + vvError);
            Log.i(TAG, vvLoginJSON.toString());
        }

        return vvError;
    }

    /**
     * 域名登录设备
     */
    private int loginDomain() {
        // Same gating as the LAN method, using the domain name and domain port; an empty domain or
        // a zero port returns -23.
        int domainError = -23;
        if (!mDeviceParam.domain.isEmpty() && 0 != mDeviceParam.domainPort) {
            long domainTime = System.currentTimeMillis();
            // Uses the same login call as LAN with the domain as host, so a disconnect is reported
            // through the same callback.
            domainError = mHbNet.login(mDeviceParam.userName, mDeviceParam.userPassword,
                    mDeviceParam.domain, mDeviceParam.domainPort, mOnDeviceDisconnect);
            if (domainError == 0) {
                mDeviceParam.networkType = DeviceParam.NETWORK_DOMAIN;
            }
            domainTime = System.currentTimeMillis() - domainTime;
            try {
                domainLoginJSON = new JSONObject();
                domainLoginJSON.put("type", "domain");
                domainLoginJSON.put("ip", mDeviceParam.domain);
                domainLoginJSON.put("port", String.valueOf(mDeviceParam.domainPort));
                domainLoginJSON.put("logincode", String.valueOf(domainError));
                domainLoginJSON.put("time", String.valueOf(domainTime));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "域名登录设备" + mDeviceParam.deviceSn + ": " + (mDeviceParam.domain.isEmpty() ? "null" : mDeviceParam.domain) + ":" + mDeviceParam.domainPort + ", error=" + domainError);
        }

        return domainError;
    }

    /**
     * 流媒体登录设备
     */
    private int loginSms() {
        int smsError = -23;
        // Skipped once an SMS server query has failed, or when either the serial or the device id
        // is empty.
        if (mContinueGetSms
                && !mDeviceParam.deviceSn.isEmpty()
                && !mDeviceParam.deviceId.isEmpty()) {
            long smsTime = System.currentTimeMillis();
            final Account account = Account.getInstance();
            // The server lookup runs on every attempt and overwrites the stored SMS address when
            // it succeeds.
            final YdtSmsServerInfo smsInfo = account.getYdtNetInstance().getSmsServer(mDeviceParam.deviceId);
            smsError = smsInfo.nErrorCode;
            // A failed lookup disables all later SMS attempts for this object by clearing
            // mContinueGetSms.
            if (smsError != 0) {
                mContinueGetSms = false;
                Log.w(TAG, "YdtNetSDK.getSmsServer()失败，error=" + smsError);
            } else {
                // Stays -7 unless the server reports deviceStatus 0, which is the only case that
                // calls loginSms on the device.
                smsError = -7;
                mDeviceParam.smsIp = smsInfo.smsServerIp;
                mDeviceParam.smsPort = smsInfo.smsPort;

                if (0 == (smsInfo.deviceStatus)) {
                    smsError = mHbNet.loginSms(mDeviceParam.smsIp, mDeviceParam.smsPort,
                            mDeviceParam.deviceSn, mDeviceParam.channelCount);
                }
                if (smsError == 0) {
                    mDeviceParam.networkType = DeviceParam.NETWORK_SMS;
                }
            }
            // The record is written even when the lookup failed, then holding the previously
            // stored SMS address.
            smsTime = System.currentTimeMillis() - smsTime;
            try {
                smsLoginJSON = new JSONObject();
                smsLoginJSON.put("type", "sms");
                smsLoginJSON.put("ip", mDeviceParam.smsIp);
                smsLoginJSON.put("port", String.valueOf(mDeviceParam.smsPort));
                smsLoginJSON.put("logincode", String.valueOf(smsError));
                smsLoginJSON.put("time", String.valueOf(smsTime));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "流媒体登录设备" + mDeviceParam.deviceSn + ": " + (mDeviceParam.smsIp.isEmpty() ? "null" : mDeviceParam.smsIp) + ":" + mDeviceParam.smsPort + ", error=" + smsError);
        }

        return smsError;
    }

    private int loginSmsV2() {
        int smsError = -23;
        // Makes no network call: a non-empty serial plus isSupportRtsp counts as success at once
        // and sets NETWORK_SMS_V2, which also skips the SMS method in login().
        if (!mDeviceParam.deviceSn.isEmpty()
                && mDeviceParam.isSupportRtsp) {
            smsError = 0;
            mDeviceParam.networkType = DeviceParam.NETWORK_SMS_V2;
            Log.i(TAG, "流媒体V2登录设备" + mDeviceParam.deviceSn + ", error=" + smsError);
        }

        return smsError;
    }

    /**
     * Returns true when the video channels or the zero channel were rebuilt or removed;
     * performLoginDevice passes this into the CONNECTED broadcast.
     */
    boolean onLoginSuccessfully() {
        boolean channelChanged = false;

        // 从设备中获取设备信息
        String channelNames[] = null;
        ZeroChannelConfig zeroConfig = null;
        // Only direct connections (LAN, vveye, GNWAY, domain) query the device; SMS types keep the
        // stored name, count and version and get no channel names or zero config.
        switch (mDeviceParam.networkType) {
            case DeviceParam.NETWORK_LAN:
            case DeviceParam.NETWORK_VVEYE:
            case DeviceParam.NETWORK_GNWAY:
            case DeviceParam.NETWORK_DOMAIN:
                mDeviceParam.deviceName = mHbNet.getDeviceName();
                mDeviceParam.deviceType = mHbNet.getDeviceMode();
                mDeviceParam.deviceVersionName = mHbNet.getSoftwareVersion();
                mDeviceParam.channelCount = mHbNet.getChannelCount();
                channelNames = mHbNet.getAllChannelName();

                // Failing to read the alarm outputs is only logged and does not affect the login
                // result.
                final AlarmOutStatus alarmOutStatus = mHbNet.getAlarmOutStatus(0, 0);
                if (alarmOutStatus.nErrorCode != 0) {
                    Log.e(TAG, "获取报警输出状态失败");
                } else {
                    // When the first alarm output reads 1, setAlarmOutStatus is called with the
                    // port1 array.
                    if (1 == alarmOutStatus.outStatus[0]) {
                        // 第1个报警输出处于报警状态时，重新设置报警输出状态
                        Log.e(TAG, "第1个报警输出有报警");
                        final byte port1[] = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                        mHbNet.setAlarmOutStatus(0, 0, 0, port1);
                    }
                }

                // The zero channel config is requested only for devices with more than one
                // channel; otherwise zeroConfig stays null and the zero channel is removed below.
                if (mDeviceParam.channelCount > 1) {
                    zeroConfig = mHbNet.getZeroChannelParam();
                }

                break;
            default:
                break;
        }

        // 确认设备名
        if (mDeviceParam.deviceName.isEmpty())
            mDeviceParam.deviceName = mDeviceParam.deviceSn;

        // The whole rebuild happens under mLockChannel so getChannels and getChannel never see a
        // half-built list.
        mLockChannel.lock();
        try {
            // 通道数量变化时重建通道
            if (mChannels.size() != mDeviceParam.channelCount) {
                // Rebuilt only when the count differs: a stored count of 4 against a reported 8
                // gives 8 new channels with indices 0-7 and sets channelChanged.
                mChannels.clear();
                for (int k = 0; k < mDeviceParam.channelCount; ++k) {
                    final Channel cc = new Channel(this, k);
                    mChannels.add(cc);
                }

                channelChanged = true;
            }
            // 设置通道名
            if (channelNames != null) {
                // Only indices inside the names array get a name; channels past its end keep their
                // current name.
                for (Channel channelContext : mChannels) {
                    if (channelContext.getIndex() < channelNames.length)
                        channelContext.mChannelName = channelNames[channelContext.getIndex()];
                }
            }

            // 根据零通道配置更新零通道对象
            if (zeroConfig != null
                    && zeroConfig.isEnableZeroChannel()) {
                // Re-created when the channels were rebuilt or none existed, so its index follows
                // the new channel count; the config is applied in both cases.
                if (channelChanged || mZeroChannel == null) {
                    mZeroChannel = new ZeroChannel(this, mDeviceParam.channelCount);
                    channelChanged = true;
                }

                mZeroChannel.setZeroChannelConfig(zeroConfig);
                mDeviceParam.supportZeroChannel = true;
            } else {
                // Without an enabled config (including every SMS login) the zero channel is
                // dropped and the stored support flag is cleared.
                if (mZeroChannel != null) {
                    mZeroChannel = null;
                    channelChanged = true;
                }
                mDeviceParam.supportZeroChannel = false;
            }
        } finally {
            mLockChannel.unlock();
        }

        return channelChanged;
    }

    /**
     * 注销设备。
     *
     * @param destroy      <code>true</code>时注销后销毁该对象
     * @param asynchronous <code>true</code>时在线程池中执行并返回-304
     * @return 同步执行时返回0
     */
    public int logoutDevice(final boolean destroy, boolean asynchronous) {
        // The asynchronous path returns -304 and runs logout then the optional destroy in that
        // order on the pool; the synchronous path returns 0.
        int returnedError = 0;
        if (asynchronous) {
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    performLogoutDevice();
                    if (destroy)
                        performDestroy();
                }
            });
            returnedError = -304;
        } else {
            performLogoutDevice();
            if (destroy)
                performDestroy();
        }

        return returnedError;
    }

    /**
     * Synchronized with login and destroy. Broadcasts DISCONNECTED only if the state actually
     * changes, and resets the last error to the initial -320.
     */
    synchronized int performLogoutDevice() {
        logout();
        notifyConnectionStateChanged(CONNECTION_STATE_DISCONNECTED, false);
        mLastLoginError = -320;
        return 0;
    }

    /**
     * Stops talkback and all channel playback before closing the connection. login() also calls it
     * directly when the device's serial does not match.
     */
    private void logout() {
        mTalkback.stopTalkback();
        mLockChannel.lock();
        try {
            if (mZeroChannel != null)
                mZeroChannel.stopAll();
            for (Channel channelContext : mChannels) {
                if (channelContext != null) {
                    channelContext.stopAll();
                }
            }
        } finally {
            mLockChannel.unlock();
        }
        // Closed last, after everything that streams over this connection has been stopped.
        mHbNet.logout();
        Log.i(TAG, "注销" + this);
    }

    /**
     * Delegates to VoiceTalkback, which reports its result through the callback and tag.
     */
    public void startTalkback(FinishCallback callback, Object tag) {
        mTalkback.startTalkback(callback, tag);
    }

    public boolean isTalkbacking() {
        return mTalkback.isTalking();
    }

    public void stopTalkback() {
        mTalkback.stopTalkback();
    }

    /**
     * Stops talkback and playback on every channel like logout, but keeps the device connection
     * and state.
     */
    public void stopAll() {
        // 停止语音对讲
        stopTalkback();

        // 停止视频播放
        mLockChannel.lock();
        try {
            if (mZeroChannel != null)
                mZeroChannel.stopAll();
            for (Channel channelContext : mChannels) {
                if (channelContext != null) {
                    channelContext.stopAll();
                }
            }
        } finally {
            mLockChannel.unlock();
        }
    }

    /**
     * Returns null once the tag object has been garbage-collected, because only a weak reference
     * is kept.
     */
    public Object getTag() {
        return mTag.get();
    }

    public void setTag(Object tag) {
        mTag = new WeakReference<>(tag);
    }

    /**
     * Passed to every HBNetCtrl login; incoming data is ignored here and only a disconnect is
     * acted on.
     */
    class OnDeviceDisconnect implements BaseNetControl.NetDataCallback {
        @Override
        public void onNetData(BaseNetControl.NetDataCallback.DataType type, byte[] data, int nOffset, int nValidLength, long nTimestamp) {
        }

        @Override
        public void onDisconnected() {
            // Logs out asynchronously without destroying, which leaves the state DISCONNECTED so a
            // later timer tick can log in again.
            logoutDevice(false, true);
        }
    }

    class OnDeviceTimer implements Runnable {
        /**
         * tryLock makes a tick skip its work, rather than wait, if an earlier run of this task is
         * still running.
         */
        private final Lock mSerialDeviceTimer = new ReentrantLock();

        @Override
        public void run() {
            boolean isLock = mSerialDeviceTimer.tryLock();
            if (isLock) {
                try {
                    // Logs out synchronously and stops the timer once the background deadline has
                    // passed or the device is disabled; onForeground or enableDevice must
                    // re-create the timer.
                    if ((mAutoLogoutDeviceTime > 0
                            && mAutoLogoutDeviceTime < System.nanoTime())
                            || !Device.this.isEnabled()) {
                        Log.i(TAG, "自动注销" + Device.this + "，并且关闭设备定时器");
                        logoutDevice(false, false);
                        closeDeviceTimer();
                    }

                    // 前台运行且距上次连接超过RECONNECT_PERIOD时，重新尝试登录设备
                    if (0 == mAutoLogoutDeviceTime) {
                        // Reconnects only in the foreground, after an earlier attempt, and once 15
                        // s have passed since that attempt's last stamp; a connected device only
                        // refreshes the stamp.
                        if (mLastConnectTime > 0
                                && mLastConnectTime + RECONNECT_PERIOD < System.nanoTime()) {
                            // Runs synchronously inside the tick with a fixed flag set, so the
                            // next tick is delayed until this login returns.
                            loginDevice(200753, false);
                        }
                    }
                } finally {
                    mSerialDeviceTimer.unlock();
                }
            }
        }
    }

    /**
     * 发送统计数据
     */
    void uMengCount() {
        // Milliseconds since the stamp taken at the start of the login attempt: 1,500,000,000 ns
        // gives 1500, and all three events report that value.
        long time = (System.nanoTime() - mLastConnectTime) / 1000000;
        Context ctx = Account.getInstance().getContext();
        // Parses the status again so proxy and the NAT fields reflect this connection before they
        // are reported.
        String result = mHbNet.getVVStatus();
        parseVVStatus(result);

        Map<String, String> mapPeoxy = new HashMap<String, String>();
        // Same mapping as in loginVveye: proxy "0" is reported as "NO" and anything else as "YES".
        mapPeoxy.put("login_proxy", "0".equals(proxy) ? "NO" : "YES");
        MobclickAgent.onEventValue(ctx, "vv_login_proxy", mapPeoxy, (int) time);

        String remote = null;
        switch (remoteNattype) {
            case "1":
                remote = "full cone NAT";
                break;
            case "2":
                remote = "address restricted cone NAT";
                break;
            case "3":
                remote = "port restricted cone NAT";
                break;
            case "4":
                remote = "symmetric NAT";
                break;
        }
        Map<String, String> mapRN = new HashMap<String, String>();
        mapRN.put("login_remote_nattype", remote);
        MobclickAgent.onEventValue(ctx, "vv_login_remote_nattype", mapRN, (int) time);

        String local = null;
        switch (localNattype) {
            case "1":
                local = "full cone NAT";
                break;
            case "2":
                local = "address restricted cone NAT";
                break;
            case "3":
                local = "port restricted cone NAT";
                break;
            case "4":
                local = "symmetric NAT";
                break;
        }
        Map<String, String> mapLN = new HashMap<String, String>();
        mapLN.put("login_local_nattype", local);
        MobclickAgent.onEventValue(ctx, "vv_login_local_nattype", mapLN, (int) time);

        Log.i(TAG, "VVEYE remote=" + remote + ", local=" + local + ", proxy=" + ("0".equals(proxy) ? "NO" : "YES"));
    }

    /**
     * Always posts to the main handler, so the action runs later even when called from the main
     * thread.
     */
    public void runOnUiThread(@NonNull Runnable action) {
        mMainHandler.post(action);
    }

    /**
     * A null callback posts nothing; otherwise onFinish receives the error and tag on the main
     * thread.
     */
    public void runFinishCallbackOnUiThread(final int error, final FinishCallback callback, final Object tag) {
        if (callback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish(error, tag);
                }
            });
        }
    }
}
