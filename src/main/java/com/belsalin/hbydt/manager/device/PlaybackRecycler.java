/*
 * Keeps a FIFO of weakly referenced parked playbacks, each stamped with System.nanoTime when
 * parked, guarded by one ReentrantLock. Callers add and remove entries, while a timer on Account's
 * timer pool prunes once a second. Stopping always goes through stop() to Account's thread pool,
 * so performStopVideo never runs under the lock. enable(false) cancels the timer and stops
 * everything parked.
 */
package com.belsalin.hbydt.manager.device;

import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.util.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Parks paused playbacks that left the screen, so coming back resumes them without a new
 * connection. After KEEP_NETWORK_ONLY a parked playback is stopped, and at most MAX_PLAYBACK_COUNT
 * are kept, the oldest stopped first. Works like PreviewRecycler; Playback pauses itself when
 * parked, so there is no pause step here.
 */
class PlaybackRecycler {

    static final String TAG = PlaybackRecycler.class.getSimpleName();

    /**
     * 回收定时器执行周期，单位：毫秒
     */
    static final int RECYCLE_PERIOD = 1000;
    /**
     * 停止回放时间，单位：纳秒
     */
    static final long KEEP_NETWORK_ONLY = 12000 * 1000000L;
    /**
     * 最大回放数量
     */
    static final int MAX_PLAYBACK_COUNT = 10;

    /**
     * Oldest at the head: add appends to the tail, so trimming from the front drops the
     * longest-parked first.
     */
    final LinkedList<RecyclerItem> mRecyclerList = new LinkedList<>();
    final Lock mLockRecyclerList = new ReentrantLock();
    /**
     * Non-null only while enabled; enable creates it at most once and cancels it without
     * interrupting a pass that is running.
     */
    ScheduledFuture<?> mRecyclerFuture = null;
    volatile boolean mEnableFlag = false;

    /**
     * Enabled from construction, so the timer runs as soon as the recycler exists.
     */
    PlaybackRecycler() {
        enable(true);
    }

    void enable(boolean enable) {
        mLockRecyclerList.lock();
        try {
            if (mEnableFlag != enable) {
                mEnableFlag = enable;
                if (mEnableFlag) {
                    if (null == mRecyclerFuture) {
                        mRecyclerFuture = Account.getTimerPool().scheduleWithFixedDelay(new OnRecycleTimer(),
                                RECYCLE_PERIOD, RECYCLE_PERIOD, TimeUnit.MILLISECONDS);
                        Log.i(TAG, "创建回放回收定时器");
                    }
                } else {
                    if (null != mRecyclerFuture) {
                        mRecyclerFuture.cancel(false);
                        mRecyclerFuture = null;
                        Log.i(TAG, "关闭回放回收定时器");
                    }
                    // Parked playbacks are stopped rather than kept when recycling turns off; a
                    // collected reference gives null, which stop skips.
                    for (RecyclerItem item : mRecyclerList) {
                        stop(item.refPlayback.get());
                    }
                    mRecyclerList.clear();
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        finally { mLockRecyclerList.unlock(); }
    }

    boolean isEnabled() {
        return mEnableFlag;
    }

    /**
     * Returns false when disabled, so the caller stops the playback itself.
     */
    boolean add(Playback playback) {
        if (null == playback || !isEnabled()) {
            return false;
        }
        mLockRecyclerList.lock();
        try {
            // Drops any older entry for the same playback, so re-parking moves it to the tail with
            // a fresh timestamp and it never appears twice.
            remove(playback);
            RecyclerItem item = new RecyclerItem();
            item.refPlayback = new WeakReference<>(playback);
            item.timestamp = System.nanoTime();
            mRecyclerList.addLast(item);
            Log.i(TAG, "回收" + playback);
        } finally {
            mLockRecyclerList.unlock();
        }
        return true;
    }

    /**
     * Returns true only when an entry for this playback was found and removed.
     */
    boolean remove(Playback playback) {
        if (null == playback) {
            return false;
        }
        mLockRecyclerList.lock();
        try {
            for (Iterator<RecyclerItem> i = mRecyclerList.iterator(); i.hasNext(); ) {
                // Compared by identity; entries whose playback was collected never match.
                if (i.next().refPlayback.get() == playback) {
                    i.remove();
                    Log.i(TAG, "恢复" + playback);
                    return true;
                }
            }
        } finally {
            mLockRecyclerList.unlock();
        }
        return false;
    }

    /**
     * Hands performStopVideo to the thread pool, so enable and the timer, which hold the list
     * lock, do not wait on it.
     */
    private static void stop(final Playback playback) {
        if (null != playback) {
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    playback.performStopVideo();
                }
            });
        }
    }

    static class RecyclerItem {
        WeakReference<Playback> refPlayback;
        long timestamp;
    }

    private class OnRecycleTimer implements Runnable {
        @Override
        public void run() {
            // 获取线程锁失败则跳过本次回收
            if (mLockRecyclerList.tryLock()) {
                try {
                    for (Iterator<RecyclerItem> i = mRecyclerList.iterator(); i.hasNext(); ) {
                        final RecyclerItem item = i.next();
                        final Playback playback = item.refPlayback.get();
                        if (null == playback) {
                            i.remove();
                        } else if (System.nanoTime() - item.timestamp >= KEEP_NETWORK_ONLY) {
                            stop(playback);
                            i.remove();
                        }
                    }
                    // The count cap runs after expiry: with 12 unexpired entries the first two,
                    // the oldest, are stopped, leaving 10.
                    while (mRecyclerList.size() > MAX_PLAYBACK_COUNT) {
                        stop(mRecyclerList.removeFirst().refPlayback.get());
                    }
                } catch (Exception e) { e.printStackTrace(); }
                finally { mLockRecyclerList.unlock(); }
            }
        }
    }
}
