/*
 * Parks previews that were left while still playing, so one recovered in time keeps its session.
 * Entries are weak references stamped with nanoTime, kept oldest first under one lock. While
 * enabled, a timer ticks every second: it pauses entries older than 3 s, stops and drops those
 * older than 12 s, and stops the oldest beyond 10. Disabling cancels the timer and stops every
 * entry. Pause and stop calls go to the account thread pool instead of running while the lock is
 * held.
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

class PreviewRecycler {

    static final String TAG = PreviewRecycler.class.getSimpleName();

    /**
     * 预览回收定时器执行周期，单位：毫秒
     */
    static final int RECYCLE_PERIOD = 1000;
    /**
     * 暂停预览时间，单位：纳秒
     */
    static final long KEEP_NETWORK_AND_PLAY = 3000 * 1000000L;
    /**
     * 停止预览时间，单位：纳秒
     */
    static final long KEEP_NETWORK_ONLY = 12000 * 1000000L;
    /**
     * 最大预览数量
     */
    static final int MAX_PREVIEW_COUNT = 10;

    /**
     * Oldest entry first; add appends at the end, and the count cap removes from the front.
     */
    final LinkedList<RecyclerItem> mRecyclerList = new LinkedList<>();
    final Lock mLockRecyclerList = new ReentrantLock();
    /**
     * Non-null only while enabled.
     */
    ScheduledFuture<?> mRecyclerFuture = null;
    /**
     * volatile because add reads it without the lock as a fast check before re-checking under the
     * lock.
     */
    volatile boolean mEnableFlag = false;

    PreviewRecycler() {
        // The shared instance starts its timer as soon as it is constructed.
        enable(true);
    }

    /**
     * Does nothing when the flag already matches. cancel(false) lets a running tick finish, and
     * every entry whose preview is still reachable is stopped on the pool before the list is
     * cleared.
     */
    void enable(boolean enable) {
        mLockRecyclerList.lock();
        try {
            if (mEnableFlag != enable) {
                mEnableFlag = enable;
                if (mEnableFlag) {
                    // 创建定时器
                    if (null == mRecyclerFuture) {
                        mRecyclerFuture = Account.getTimerPool()
                                .scheduleWithFixedDelay(new OnRecycleTimer(),
                                        RECYCLE_PERIOD, RECYCLE_PERIOD, TimeUnit.MILLISECONDS);
                        Log.i(TAG, "创建预览回收定时器");
                    }

                } else {
                    // 停止定时器
                    if (null != mRecyclerFuture) {
                        mRecyclerFuture.cancel(false);
                        mRecyclerFuture = null;
                        Log.i(TAG, "关闭预览回收定时器");
                    }

                    // 回收所有预览
                    for (RecyclerItem item : mRecyclerList) {
                        final Preview preview = item.refPreview.get();
                        if (null != preview) {
                            Account.getThreadPool().execute(new Runnable() {
                                @Override
                                public void run() {
                                    preview.performStopVideo();
                                }
                            });
                        }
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
     * Returns false for null or while disabled so the caller stops the preview itself. A preview
     * already present is moved to the tail with a fresh timestamp, which restarts its 3 s and 12 s
     * clock.
     */
    boolean add(Preview preview) {
        if (null == preview || !isEnabled()) {
            return false;
        }

        mLockRecyclerList.lock();
        try {
            if (!isEnabled()) {
                return false;
            }

            // 不允许重复索引
            for (Iterator<RecyclerItem> i = mRecyclerList.iterator(); i.hasNext(); ) {
                final RecyclerItem item = i.next();
                if (item.refPreview.get() == preview) {
                    i.remove();
                    break;
                }
            }

            // 将回收项添加到容器中
            RecyclerItem item = new RecyclerItem();
            item.refPreview = new WeakReference<>(preview);
            item.timestamp = System.nanoTime();
            mRecyclerList.addLast(item);

            Log.i(TAG, "回收" + preview);

        } finally {
            mLockRecyclerList.unlock();
        }

        return true;
    }

    /**
     * Entries are matched by identity; returns true only if an entry was found and removed.
     */
    boolean remove(Preview preview) {
        if (null == preview) {
            return false;
        }

        boolean restored = false;
        mLockRecyclerList.lock();
        try {
            for (Iterator<RecyclerItem> i = mRecyclerList.iterator(); i.hasNext(); ) {
                final RecyclerItem item = i.next();
                if (item.refPreview.get() == preview) {
                    i.remove();
                    restored = true;
                    Log.i(TAG, "恢复" + preview);
                    break;
                }
            }

        } finally {
            mLockRecyclerList.unlock();
        }

        return restored;
    }

    /**
     * 回收项，保存预览及定时器时间戳
     */
    class RecyclerItem {
        /**
         * 预览实例
         */
        WeakReference<Preview> refPreview;
        /**
         * 加入回收站的纳秒级时间戳
         */
        long timestamp;
    }

    private class OnRecycleTimer implements Runnable {
        @Override
        public void run() {
            // 尝试获得线程锁，获取失败则跳过本次回收
            if (mLockRecyclerList.tryLock()) {
                try {
                    // 该预览停止时间超过最大限制时长，则停止这个预览
                    for (Iterator<RecyclerItem> i = mRecyclerList.iterator(); i.hasNext(); ) {
                        final RecyclerItem item = i.next();
                        final Preview preview = item.refPreview.get();

                        // 预览已被销毁
                        if (null == preview) {
                            i.remove();
                            continue;
                        }

                        // Between 3 s and 12 s, pauseVideo is queued again on each tick. Added at
                        // 0 s, the entry is paused from about 3 s and stopped and dropped at 12 s.
                        long duration = System.nanoTime() - item.timestamp;
                        if (duration >= KEEP_NETWORK_ONLY) {
                            // 【主动停止预览】
                            Account.getThreadPool().execute(new Runnable() {
                                @Override
                                public void run() {
                                    preview.performStopVideo();
                                }
                            });

                            // 主动停止后，直接删除项
                            i.remove();

                        } else if (duration >= KEEP_NETWORK_AND_PLAY) {
                            // 暂停播放
                            Account.getThreadPool().execute(new Runnable() {
                                @Override
                                public void run() {
                                    preview.pauseVideo();
                                }
                            });
                        }
                    }

                    // 回收过多的预览，停止最早加入的预览
                    while (mRecyclerList.size() > MAX_PREVIEW_COUNT) {
                        // 【主动停止预览】
                        final RecyclerItem item = mRecyclerList.removeFirst();
                        final Preview preview = item.refPreview.get();
                        if (null != preview) {
                            Account.getThreadPool().execute(new Runnable() {
                                @Override
                                public void run() {
                                    preview.performStopVideo();
                                }
                            });
                        }
                    }

                } catch (Exception e) { e.printStackTrace(); }
                finally { mLockRecyclerList.unlock(); }
            }
        }
    }
}
