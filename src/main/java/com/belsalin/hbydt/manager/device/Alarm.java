package com.belsalin.hbydt.manager.device;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.util.Log;
import com.belsalin.ydtsdk.AlarmInformation;
import com.belsalin.ydtsdk.AlarmParam;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import junit.framework.Assert;

@SuppressWarnings("WeakerAccess")
public class Alarm
{
    final static String TAG = Alarm.class.getSimpleName();

    /**
     * 告警类型
     */
    public final static String ALARM_TYPE_VIDEO_LOSS = "10002"; // 视屏丢失
    public final static String ALARM_TYPE_TEM_HIGH = "10003";   // 温度过高
    public final static String ALARM_TYPE_DISK_FULL = "10004";  // 磁盘满
    public final static String ALARM_TYPE_VIDEO_BLOCK = "10005";// 视屏遮挡
    public final static String ALARM_TYPE_WMD = "10006";        // 动环
    public final static String ALARM_TYPE_PROBE = "10007";      // 智能探头
    public final static String ALARM_TYPE_DISK_ERR = "10001";   // 磁盘错误
    public final static String ALARM_TYPE_REMOTE_PROBE = "10008";   // 远程探头类型报警

    /**
     * 告警id的别名称
     */
    public final static String ALIAS_TYPE_HB_YDT = "HB_YDT";        // 报警id别名


    /**
     * 设备报警状态发生改变时发出此广播，广播附加相关数据如下：
     * <p><ul>
     * <li>{@link #EXTRA_DEVICE_SN} - 设备SN</li>
     * <li>{@link #EXTRA_UNREAD_COUNT} - 报警上传未读数量</li>
     * </ul></p>
     */
    public final static String ACTION_DEVICE_ALARM_CHANGED = "action.ydt.device_alarm_changed";

    /**
     * 设备的序列号，类型{@link String}
     */
    public final static String EXTRA_DEVICE_SN = "extra_device_sn";

    /**
     * 未浏览的报警数量，类型{@link int}
     */
    public final static String EXTRA_UNREAD_COUNT = "extra_unread_count";

    /**
     * 每次加载的报警告警最大数量
     */
    final static int LOAD_MORE_ALARM_COUNT = 50;
    /**
     * Refresh asks for the same page size as load-more, and a refresh trims the list back to that
     * many entries.
     */
    final static int REFRESH_ALARM_COUNT = LOAD_MORE_ALARM_COUNT;

    /**
     * 报警产生的最长时间
     */
    final static long LIMITED_LAST_ALARM_DAY = 3 * 24 * 3600 * 1000L;

    /**
     * 是否还有更多的报警信息
     */
    boolean mHasMoreData = true;

    /**
     * 绑定标记
     */
    boolean mBindFlag = false;

    /**
     * 绑定失败ERROR
     */
    int mBindError;

    /**
     * 未读报警数量
     */
    int mUnreadCount = 0;

    /*正在下载录像的报警id*/
    String mIsDownLoadingAlarmId = "";

    /*正在下载录像的报警id*/
    public void setVideoDownLoadingAlarmId(String mIsDownLoadingAlarmId) {
        this.mIsDownLoadingAlarmId = mIsDownLoadingAlarmId;
    }

    public String getVideoDownLoadingAlarmId() {
        return mIsDownLoadingAlarmId;
    }

    /*最近3天的告警*/
    final LinkedList<AlarmParam> mAlarmList = new LinkedList<>();

    /**
     * 访问告警信息的锁
     */
    final ReentrantLock mLockAlarm = new ReentrantLock();

    /**
     * 所属设备
     */
    final WeakReference<Device> mParentDevice;

    /**
     * 本地广播实例
     */
    final LocalBroadcastManager mLocalBroadcast;

    /**
     * 主线程句柄
     */
    private Handler mMainHandler;

    /**
     * 构造告警对象
     *
     * @param parentDevice
     */
    public Alarm(Device parentDevice) {
        // Only a weak reference to the device is kept, so the alarm object does not keep its
        // device alive.
        Assert.assertNotNull(parentDevice);
        mParentDevice = new WeakReference<>(parentDevice);
        Account account = Account.getInstance();
        mLocalBroadcast = LocalBroadcastManager.getInstance(account.getContext());
        // The unread count is restored from the config saved under this device's SN, so it
        // survives restarts.
        mUnreadCount = account.getConfig().getAlarmUnreadCount(parentDevice.getDeviceSn());
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 绑定设备告警上传通道
     * <p>注：同步调用，不能在主线程调用此方法</p>
     *
     * @return true-绑定成功, false-绑定失败
     */
    public boolean bind() {
        // If the device is already bound, the method returns true without calling the SDK again.
        boolean result = true;
        if (!isBound()) {
            Device device = mParentDevice.get();
            Account account = Account.getInstance();
            //有分享功能的设备不绑定报警
            boolean share = (device.getDeviceParam().shareType != DeviceParam.SHARE_TYPE_MYSELF);
            // Shared devices are never bound. This returns false and leaves mBindError unchanged.
            if (share) {
                result = false;
            } else {
                // The last argument 1 binds. unbind() makes the same call with 0.
                mBindError = account.getYdtNetInstance().bindDeviceAlarm(
                        device.getDeviceSn(),
                        device.getDeviceParam().userPassword,
                        device.mDeviceParam.shareType, 1);
                if (mBindError == 0) {
                    mBindFlag = true;
                } else {
                    Log.w(TAG, "YdtNetSDK.bindDeviceAlarm()失败，error=" + mBindError);
                }
                // The result reflects mBindFlag, which is set only when the SDK returned 0.
                result = isBound();
            }
        }
        return result;
    }

    /**
     * 解绑设备告警上传通道
     * <p>注：同步调用，不能在主线程调用此方法</p>
     *
     * @return true-解绑成功, false-解绑失败
     */
    public boolean unbind() {
        boolean result = true;
        if (isBound()) {
            Device device = mParentDevice.get();
            Account account = Account.getInstance();
            // This is the same SDK call as bind(), with 0 as the last argument to unbind.
            int error = account.getYdtNetInstance().bindDeviceAlarm(
                    device.getDeviceSn(),
                    device.getDeviceParam().userPassword,
                    device.mDeviceParam.shareType, 0);
            if (error == 0) {
                mBindFlag = false;
            } else {
                Log.w(TAG, "YdtNetSDK.bindDeviceAlarm()失败，error=" + error);
            }
            // The method reports failure only if the device is still bound after the call. When it
            // was never bound, it returns true.
            if (isBound()) {
                result = false;
            }
        }
        return result;
    }

    /**
     * 检查设备是否已绑定
     *
     * @return
     */
    public boolean isBound() {
        return mBindFlag;
    }

    /**
     * 获取绑定的错误码
     *
     * @return
     */
    public int getBindError() {
        return mBindError;
    }

    /**
     * 拉取指定的告警信息，更新到内存中
     *
     * @param alarmId
     */
    public void onPerformAlarmNotification(String alarmId) {
        // Nothing happens when unbound, and a non-zero SDK error is dropped silently.
        if (isBound()) {
            // 拉取最新的告警信息
            Device device = mParentDevice.get();
            Account account = Account.getInstance();
            AlarmInformation ai = account.getYdtNetInstance().getSingleAlarmInfo(alarmId);
            if (ai.nErrorCode == 0) {
                // The lock is held across both the merge and the unread update, so the count is
                // taken from the same list that was just merged.
                mLockAlarm.lock();
                try {
                    mergeAlarmInfo(ai.alarmList);
                    updateUnreadAlarm();
                } finally {
                    mLockAlarm.unlock();
                }
            }
        }
    }

    /**
     * 获取最新的报警信息
     *
     * @return
     */
    public List<AlarmParam> getAlarmInfo() {
        // A copy is returned, so callers can iterate without the lock. The list is empty when
        // unbound.
        ArrayList<AlarmParam> returnedList = new ArrayList<AlarmParam>();

        if (isBound()) {
            mLockAlarm.lock();
            try {
                returnedList.addAll(mAlarmList);
            } finally {
                mLockAlarm.unlock();
            }
        }
        return returnedList;
    }

    /**
     * 清空告警上传未读数量
     */
    public void clearUnreadCount() {
        setUnreadCount(0);
    }

    /**
     * 设置未读告警数量
     * <p>如果数量发生变化，则发出{@link #ACTION_DEVICE_ALARM_CHANGED}广播</p>
     *
     * @param count 新的未读数量
     */
    void setUnreadCount(int count) {
        // While unbound the call is ignored, and neither the stored nor the in-memory count
        // changes.
        if (isBound()) {
            mLockAlarm.lock();
            try {
                // The comparison uses the raw count, but the stored value is clamped at 0. Passing
                // -1 while the count is 0 still saves and broadcasts 0.
                if (mUnreadCount != count) {
                    mUnreadCount = Math.max(count, 0);

                    // 保存设备配置
                    Device device = mParentDevice.get();
                    Account account = Account.getInstance();
                    // The count is persisted so the constructor can restore it.
                    account.getConfig().setAlarmUnreadCount(device.getDeviceSn(), mUnreadCount);

                    // 发出广播
                    Intent intent = new Intent(ACTION_DEVICE_ALARM_CHANGED);
                    intent.putExtra(EXTRA_DEVICE_SN, device.getDeviceSn());
                    intent.putExtra(EXTRA_UNREAD_COUNT, mUnreadCount);
                    mLocalBroadcast.sendBroadcast(intent);
                    Log.i(TAG, "发送" + ACTION_DEVICE_ALARM_CHANGED + "广播, sn=" + device.getDeviceSn() + ", UnreadCount=" + mUnreadCount);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mLockAlarm.unlock();
            }
        }
    }

    /**
     * 获取设备告警未读数量
     *
     * @return 未读数量
     */
    public int getUnreadCount() {
        // This returns 0 while unbound, even if a stored count exists.
        if (!isBound())
            return 0;

        return mUnreadCount;
    }

    /**
     * 刷新设备告警信息
     * <p>注：异步调用，由{@link #refreshAlarm(FinishCallback, Object)}方法发起异步线程</p>
     * 拉取最近3天的告警信息，生成时间较久的告警将被丢弃，暂时先不支持拉取更久远的告警信息
     *
     * @param callback 完成回调时调用此接口，回调方法在主线程调用
     * @param obj      上层数据
     */
    public void refreshAlarm(final FinishCallback callback, final Object obj) {
        // If execute() throws, the callback is never called.
        try {
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    performRefreshAlarm(callback, obj);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void performRefreshAlarm(FinishCallback callback, Object obj) {
        if (!isBound()) {
            if (callback != null) {
                // -302 is reported when the device is not bound.
                runFinishCallbackOnUiThread(-302, callback, obj);
            }
            return;
        }

        long currentTime = System.currentTimeMillis();
        long endTime, beginTime;
        endTime = currentTime;
        // The window covers the last 3 days, which is 259,200,000 ms before now.
        beginTime = endTime - LIMITED_LAST_ALARM_DAY;

        Device device = mParentDevice.get();
        Account account = Account.getInstance();
        // The request starts at offset 0 and asks for at most REFRESH_ALARM_COUNT (50) alarms.
        AlarmInformation ai = account.getYdtNetInstance().getAlarmList(device.getDeviceSn(), beginTime, endTime, 0, REFRESH_ALARM_COUNT);
        int error = ai.nErrorCode;
        if (error == 0) {
            mLockAlarm.lock();
            try {
                // A full page means older alarms may remain for loadMoreAlarm.
                mHasMoreData = ai.alarmList.size() >= REFRESH_ALARM_COUNT;
                mergeAlarmInfo(ai.alarmList);
                // The list is sorted newest first, so removeLast drops the oldest entries until 50
                // remain.
                while (mAlarmList.size() > LOAD_MORE_ALARM_COUNT) {
                    mAlarmList.removeLast();
                }
                // 刷新未读数
                updateUnreadAlarm();
            } finally {
                mLockAlarm.unlock();
            }
        }
        // The callback always runs on the main thread with the SDK error, including when the call
        // failed.
        if (callback != null) {
            runFinishCallbackOnUiThread(error, callback, obj);
        }
    }

    /**
     * 相同的报警信息被过滤，只记录不同的报警，并按照报警时间排序，越大的排在越前面，把alarmId作为报警信息的唯一标识
     *
     * @param newAlarmList
     */
    void mergeAlarmInfo(List<AlarmParam> newAlarmList) {
        // A null list is ignored.
        if (newAlarmList == null) {
            return;
        }

        // The lock is reentrant, so callers that already hold it can call this method.
        mLockAlarm.lock();
        try {
            Device device = mParentDevice.get();
            boolean sortFlag = false;
            for (AlarmParam newAP : newAlarmList) {
                // 不属于本设备的告警不保存
                if (!device.getDeviceSn().equalsIgnoreCase(newAP.deviceSn))
                    continue;

                // 判断对象存在
                boolean addFlag = true;
                // alarmId is the identity of an alarm. An id already in the list is skipped, even
                // if other fields differ. This is a linear scan for each new alarm.
                for (AlarmParam oldAP : mAlarmList) {
                    if (oldAP.alarmId.equals(newAP.alarmId)) {
                        addFlag = false;
                        break;
                    }
                }

                // 如果不存在则加入报警列表
                if (addFlag) {
                    // New alarms are appended and then put in place by the sort below.
                    mAlarmList.add(newAP);
                    sortFlag = true;
                }
            }
            // 排序
            if (sortFlag) {
                // The order is by alarmTime, newest first. Collections.sort is stable, so alarms
                // with equal times keep their insertion order.
                Collections.sort(mAlarmList, new Comparator<AlarmParam>() {
                    @Override
                    public int compare(AlarmParam lhs, AlarmParam rhs) {
                        // Explicit comparisons are used instead of subtracting longs, which could
                        // overflow when cast to int.
                        return (lhs.alarmTime == rhs.alarmTime) ? 0 :
                                ((lhs.alarmTime > rhs.alarmTime) ? -1 : 1);
                    }
                });
            }
        } finally {
            mLockAlarm.unlock();
        }
    }

    /**
     * 加载更多告警信息
     * <p>注：异步调用，由{@link #loadMoreAlarm(FinishCallback, Object)}方法发起异步线程</p>
     * 拉取最近更多告警信息
     *
     * @param callback 完成回调时调用此接口，回调方法在主线程调用
     * @param obj      上层数据
     */
    public void loadMoreAlarm(final FinishCallback callback, final Object obj) {
        try {
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    performLoadMoreAlarm(callback, obj);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void performLoadMoreAlarm(FinishCallback callback, Object obj) {
        if (!isBound()) {
            if (callback != null) {
                runFinishCallbackOnUiThread(-302, callback, obj);
            }
            return;
        }
        if (!mHasMoreData) {
            if (callback != null) {
                // -310 is reported when the last page was not full.
                runFinishCallbackOnUiThread(-310, callback, obj);
            }
            return;
        }

        long currentTime = System.currentTimeMillis();
        long endTime, beginTime;
        // The lower bound stays at 3 days ago, so load-more never reaches older alarms.
        beginTime = currentTime - LIMITED_LAST_ALARM_DAY;
        if (mAlarmList.isEmpty()) {
            endTime = currentTime;
        } else {
            // The last element is the oldest alarm, and its time becomes the end of the next
            // query. Any repeats at that boundary are removed by mergeAlarmInfo.
            AlarmParam ap = mAlarmList.getLast();
            endTime = ap.alarmTime;
        }

        // 结束时间不超过当前时间
        endTime = Math.min(endTime, currentTime);

        Device device = mParentDevice.get();
        Account account = Account.getInstance();
        AlarmInformation ai = account.getYdtNetInstance().getAlarmList(device.getDeviceSn(), beginTime, endTime, 0, LOAD_MORE_ALARM_COUNT);
        int error = ai.nErrorCode;
        if (error == 0) {
            mLockAlarm.lock();
            try {
                // Unlike refresh, load-more does not trim the list, so it can grow past 50.
                mHasMoreData = ai.alarmList.size() >= LOAD_MORE_ALARM_COUNT;
                mergeAlarmInfo(ai.alarmList);

                // 更新未读告警信息
                updateUnreadAlarm();
            } finally {
                mLockAlarm.unlock();
            }
        }
        if (callback != null) {
            runFinishCallbackOnUiThread(error, callback, obj);
        }
    }

    /**
     * An alarm is counted as unread when its alarmUpTime is newer than the saved mark. For
     * example, with a mark of 1000 and up times 1500, 1200 and 900, two alarms are added and the
     * mark becomes 1500. The next call adds none, so each alarm is counted once.
     */
    private void updateUnreadAlarm() {
        Device device = mParentDevice.get();
        Account account = Account.getInstance();
        mLockAlarm.lock();
        try {
            long lastUpTime = account.getConfig().getLastAlarmUpTime(device.getDeviceSn());
            long newLastUpTime = lastUpTime;
            int newUnreadCount = 0;

            // mAlarmList已经排序，数据靠前的是最新的告警
            for (AlarmParam ap : mAlarmList) {
                // The comparison is strict, so an alarm whose time equals the saved mark is not
                // counted again.
                if (ap.alarmUpTime > lastUpTime) {
                    newUnreadCount++;
                }
                newLastUpTime = Math.max(ap.alarmUpTime, newLastUpTime);
            }

            // 更新本地保存的最新一条未读告警上传时间
            if (newLastUpTime > lastUpTime) {
                account.getConfig().setLastAlarmUpTime(device.getDeviceSn(), newLastUpTime);
            }

            // 更新设备未读消息数，并发送广播
            setUnreadCount(getUnreadCount() + newUnreadCount);
        } finally {
            mLockAlarm.unlock();
        }
    }

    /**
     *  在UI线程中执行，使用主线程Handler
     */
    public void runOnUiThread(@NonNull Runnable action) {
        // The action is posted to the main looper, even when the caller is already on the main
        // thread.
        mMainHandler.post(action);
    }

    /**
     *  在UI线程中执行回调
     *
     * @param error     操作的错误码
     * @param callback  完成回调时调用此接口，回调方法在主线程调用
     * @param obj       上层数据
     */
    public void runFinishCallbackOnUiThread(final int error, final FinishCallback callback, final Object obj) {
        if (callback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish(error, obj);
                }
            });
        }
    }
}
