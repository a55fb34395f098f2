/*
 * Samples this app's own send and receive byte counters and the device-wide mobile counters on a
 * shared timer pool. From them it derives upload and download speeds in bytes per second, adds
 * each tick's growth to running totals kept in the account config, and broadcasts the speeds
 * locally. enable starts or cancels the repeating task, and resets all state on disable. The task,
 * enable and clearHistory all take one lock, but the task uses tryLock, so a tick that finds the
 * lock busy is skipped instead of waiting. Callers can listen for ACTION_NETWORK_STATS or poll the
 * getters.
 */
package com.belsalin.hbydt.manager.networkStats;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.support.v4.content.LocalBroadcastManager;

import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.config.Config;

import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import junit.framework.Assert;

public class NetworkStats {
    static final String TAG = NetworkStats.class.getSimpleName();
    //监控网口通信状态的周期。
    static final int NETWORK_STATS_PERIOD = 2900;
    //数据缓存队列的大小。
    static final int MAX_DEQUE_SIZE = 5;
	//在线(线上)通信状态更新广播的Action/Extra声明。
    public static final String ACTION_NETWORK_STATS = "action.ydt.network_stats";
	public static final String EXTRA_TX_SPEED = "extra_tx_speed";
    public static final String EXTRA_RX_SPEED = "extra_rx_speed";
	final LocalBroadcastManager mLocalBroadcast;
    //监控网口通信状态定时器
    ScheduledFuture<?> mNetworkStatsFuture;
    //跟踪监控网口通信状态的数据缓存队列。
    final Deque<DataStats>  mNetworkStatsDeque = new LinkedList<>();
    //操作监控网口通信状态数据缓存队列的锁。
    final Lock mLockNetworkStats = new ReentrantLock();
    //使能标识。
    volatile boolean mEnableFlag = false;
    //本地对象
    final Config mConfig;
    final int mUid;
    /**
     * Last computed upload speed in bytes per second. It stays unchanged on a tick whose counters
     * went backwards, and is reset to 0 on disable.
     */
    double mTxSpeed = 0;
    double mRxSpeed = 0;

    public NetworkStats(Context context) {
        Assert.assertNotNull(context);
        mLocalBroadcast = LocalBroadcastManager.getInstance(context);
        mConfig = Account.getInstance().getConfig();
        mUid = android.os.Process.myUid();
    }
	
    /**
     * Only a real change of state acts, so enabling twice never schedules a second task. The first
     * sample is taken at once because the initial delay is 0. Disabling cancels the task without
     * interrupting a running tick, then empties the samples so a later enable starts a fresh speed
     * window.
     */
    public void enable(boolean flag) {
        mLockNetworkStats.lock();
        try {
            if (mEnableFlag != flag) {
                mEnableFlag = flag;
                if (mEnableFlag) {
                    if (null == mNetworkStatsFuture) {
                        mNetworkStatsFuture = Account.getTimerPool().scheduleWithFixedDelay(
                                new OnNetworkStatsTimer(), 0, NETWORK_STATS_PERIOD, TimeUnit.MILLISECONDS);
                    }
                } else {
                   if (null != mNetworkStatsFuture) {
                       mNetworkStatsFuture.cancel(false);
                       mNetworkStatsFuture = null;
                   }
                    //清空数据队列。
                   mNetworkStatsDeque.clear();
                   mTxSpeed = 0;
                   mRxSpeed = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mLockNetworkStats.unlock();
        }
    }

    public boolean isEnabled() {
        return mEnableFlag;
    }

    public double getTxSpeed() {return mTxSpeed;}

    public double getRxSpeed() {return mRxSpeed;}

    /**
     * Zeroes both saved totals under the lock, so a tick cannot read an old total and write it
     * back after the reset.
     */
    public void clearHistory() {
        mLockNetworkStats.lock();
        try {
            mConfig.setHistoryMobileBytes(0);
            mConfig.setHistoryNetworkBytes(0);
        } finally {
            mLockNetworkStats.unlock();
        }
    }

    //获取在线(线上)流量定时器。
    class OnNetworkStatsTimer implements Runnable {
        @Override
        public void run() {
            // If enable or clearHistory holds the lock, this tick is dropped, and the next one
            // comes a full period later.
            if (!mLockNetworkStats.tryLock()) return;
            try {
                DataStats current = null;
                // A new sample object is made until the queue is full. After that the oldest
                // sample is taken out and reused, so the queue never holds more than five.
                if (mNetworkStatsDeque.size() < MAX_DEQUE_SIZE) {
                    current = new DataStats();
                } else {
                    current = mNetworkStatsDeque.removeFirst();
                }
                current.txBytes = TrafficStats.getUidTxBytes(mUid);
                current.rxBytes = TrafficStats.getUidRxBytes(mUid);
                current.txMobileBytes = TrafficStats.getMobileTxBytes();
                current.rxMobileBytes = TrafficStats.getMobileRxBytes();
                current.timestamp = System.nanoTime();
                if (!mNetworkStatsDeque.isEmpty()) {
                    // Speed is measured across the whole window. With five samples s1..s5, s1 is
                    // removed and reused, so first is s2 and the span covers four periods: about
                    // 11.6 s at 2900 ms each, plus run time.
                    DataStats first = mNetworkStatsDeque.getFirst();
                    if (current.timestamp > first.timestamp) {
                        //纳秒转秒。
                        final double interval = (current.timestamp - first.timestamp) / 1000000000.0;
                        //计算网络上行速度。
                        if (current.txBytes >= first.txBytes) {
                            mTxSpeed = (current.txBytes - first.txBytes) / interval;
                        }
                        //计算网络下行速度。
                        if (current.rxBytes >= first.rxBytes) {
                            mRxSpeed = (current.rxBytes - first.rxBytes) / interval;
                        }
                    }
                    //计算网络和移动（通信）流量使用情况。
                    DataStats last = mNetworkStatsDeque.getLast();
                    //网络流量
                    final long bytesNetwork = (current.txBytes + current.rxBytes) -
                            (last.txBytes + last.rxBytes);
                    // Zero or negative growth is not added, so a counter drop never lowers the
                    // saved total.
                    if (bytesNetwork > 0) {
                        long historyBytes = mConfig.getHistoryNetworkBytes();
                        mConfig.setHistoryNetworkBytes(historyBytes + bytesNetwork);
                    }
                    //移动流量
                    final long bytesMobile = (current.txMobileBytes + current.rxMobileBytes) -
                            (last.txMobileBytes + last.rxMobileBytes);
                    if (bytesMobile > 0) {
                        long historyBytes = mConfig.getHistoryMobileBytes();
                        mConfig.setHistoryMobileBytes(historyBytes + bytesMobile);
                    }
                }
                // Added only after both computations, so neither base is the current sample
                // itself.
                mNetworkStatsDeque.add(current);
                // Sent on every tick. On the first tick after enable the queue is empty, so the
                // speeds sent are 0.
                Intent intent = new Intent(ACTION_NETWORK_STATS);
                intent.putExtra(EXTRA_TX_SPEED, mTxSpeed);
                intent.putExtra(EXTRA_RX_SPEED, mRxSpeed);
                mLocalBroadcast.sendBroadcast(intent);
            } finally {
                mLockNetworkStats.unlock();
            }
        }
    }

    /**
     * One snapshot of the counters. timestamp comes from System.nanoTime, so only differences
     * between samples mean anything.
     */
    class DataStats {
        long txBytes;
        long rxBytes;
        long txMobileBytes;
        long rxMobileBytes;
        long timestamp;
    }
}
