/*
 * Plays back a channel's recorded video from a chosen time and keeps caches of which days have
 * recordings and of each day's record segments. performStartVideo asks the device's network layer
 * for a stream from the start time to 23:59:59 that day. PlaybackCallback opens the PlaySDK player
 * on the first usable chunk and feeds it every frame. OnRequestDataTimer sends the pending block
 * count in mRequestData to the device, and the buffer listeners raise or clear that count. Queued
 * start and stop commands are collapsed so only the last start takes effect; a stopped stream that
 * was playing may be paused and parked in the shared recycler instead of closed. mLockVideo guards
 * the stream state, and mLockRecordFileIndex guards the per-day file index.
 */
package com.belsalin.hbydt.manager.device;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.callback.ApplicationCallback;
import com.belsalin.hbydt.util.Log;
import com.belsalin.netsdk.BaseNetControl;
import com.belsalin.netsdk.RecordFileParam;
import com.belsalin.playsdk.PlaySDK;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 回放通道视频
 */
class Playback extends BaseVideo implements DeviceCallback, ApplicationCallback {

    static final String TAG = Playback.class.getSimpleName();

    /**
     * Shared by every Playback instance. An instance is added when it is recycled and removed on
     * recover and destroy, and the whole recycler is enabled or disabled as the app moves between
     * foreground and background.
     */
    static final PlaybackRecycler smPlaybackRecycler = new PlaybackRecycler();

    /**
     * Block counts passed to getPlaybackData. REQUEST_NO_DATA (0) means no request is pending.
     */
    static final int REQUEST_NO_DATA = 0;
    static final int REQUEST_LARGE_DATA = 100;
    static final int REQUEST_SMALL_DATA = 60;
    /**
     * Milliseconds between timer ticks; the timer itself throttles real requests to one every 3
     * seconds.
     */
    static final int REQUEST_TIMER_PERIOD = 1000;

    static final int DATA_TYPE_ALL = 0;
    static final int DATA_TYPE_ONLY_I = 1;

    /**
     * Two minutes; a day or month that was just queried is not queried again sooner than this.
     */
    static final long UPDATE_RECORD_FILES_PERIOD = 120000L;

    /**
     * If a new start time is more than 5 seconds from the current video timestamp, the stream is
     * torn down and reopened rather than resumed.
     */
    static final long MAX_PLAYBACK_TIME_OFFSET = 5000L;

    /**
     * Largest gap, in milliseconds, between two same-type segments that mergeFiles still joins
     * into one.
     */
    static final long MERGE_FILE_INTERVAL = 10000L;

    /**
     * Frame rate restored on the player when speed drops back to 1.0 or below.
     */
    static final float DEFAULT_VIDEO_FRAME_RATE = 25.0f;
    static final float I_VIDEO_FRAME_RATE = 1.0f;

    /**
     * Cached query result for one day. lastQueryTime is wall-clock milliseconds of the last query
     * that was issued. list stays null until a query stores a non-null result, so null means
     * pending or failed.
     */
    class RecordFileItem {

        long lastQueryTime;

        List<RecordFileInfo> list;

    }

    {
        mRequestData = REQUEST_NO_DATA;
        mRequestFuture = null;

        mLockRecordFileIndex = new ReentrantLock();
    }

    /**
     * Volatile because it is set by start, pause and the buffer listeners and is read and cleared
     * by the timer task on the timer pool.
     */
    volatile int mRequestData;

    /**
     * Non-null only while the request timer is scheduled. cancel(false) lets a tick that is
     * already running finish.
     */
    ScheduledFuture<?> mRequestFuture;

    /**
     * 最近一次查询录像文件的时间戳
     * 为0表示从来没有查询过
     */
    long mLastFindTime;

    /* 以日期为关键字保存录像文件信息 */
    final SimpleDateFormat mKeyFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Month key used for mFullFoundMonList and for comparing with the current month.
     */
    final SimpleDateFormat mMonFormat = new SimpleDateFormat("yyyy-MM", Locale.US);

    /**
     * Keyed by mKeyFormat day strings; cleared on critical memory trim, after which
     * findRecordFiles queries again.
     */
    final Map<String, RecordFileItem> mRecordFileIndex = new HashMap<String, RecordFileItem>(0);

    ReentrantLock mLockRecordFileIndex;

    /**
     * Day strings known to have recordings. Entries are only added, never removed here.
     */
    final List<String> mRecordDateList = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Past months whose day query has completed. The current month is never added, so it can be
     * queried again as new days gain recordings.
     */
    final List<String> mFullFoundMonList = Collections.synchronizedList(new ArrayList<String>());

    Playback(Channel channel) {
        super(channel);
    }

    @Override
    public String toString() {
        return (mParentChannel.get().toString() + "回放");
    }

    @Override
    public void onDestroy() {
        // performStopVideo cancels the timer only when the state is not STOPPED, so the timer is
        // cancelled again here in every case.
        performStopVideo();
        mLockVideo.lock();
        try {
            if (null != mRequestFuture) {
                mRequestFuture.cancel(false);
                mRequestFuture = null;
            }
            mRequestData = REQUEST_NO_DATA;
        } finally {
            mLockVideo.unlock();
        }
        // Drops this instance from the shared recycler so it keeps no reference to a destroyed
        // playback.
        smPlaybackRecycler.remove(this);
    }

    @Override
    public void onTrimMemory(int level) {
        // Only the two most severe trim levels clear the day index; the record-date and month
        // lists are kept.
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE: {
                /* 清空已经查到的录像文件的索引 */
                mLockRecordFileIndex.lock();
                try {
                    mRecordFileIndex.clear();
                } finally {
                    mLockRecordFileIndex.unlock();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onForeground() {
        smPlaybackRecycler.enable(true);
    }

    @Override
    public void onBackground() {
        // Going to the background stops recording and playback and disables the recycler for all
        // instances.
        stopRecord();
        stopVideo();
        smPlaybackRecycler.enable(false);
    }

    @Override
    void setSpeed(float speed) {
        if (mPlayer.isOpened()) {
            if (speed <= 1.0f && mSpeed > 1.0f) {
                mPlayer.resetBuffer(0);
                mPlayer.setVideoFrameRate(DEFAULT_VIDEO_FRAME_RATE);
            } else if (speed > 1.0f && mSpeed <= 1.0f) {
                mPlayer.resetBuffer(0);
            }

            mPlayer.setSpeed(speed);
        }

        mSpeed = speed;
    }

    @Override
    void performDispatchVideo() {
        // Drains the command queue, acting only on the last command plus any earlier STOP_VIDEO.
        // Example: [STOP, START(t)] recycles and then recovers at t; [START(a), START(b)] ignores
        // a and recovers at b. Every polled command is released.
        boolean continueDispatch = true;
        while (continueDispatch) {
            VideoCommand cmd = mCommandQueue.poll();
            if (null != cmd) {
                if (mCommandQueue.isEmpty()) {
                    switch (cmd.cmdId) {
                        case START_VIDEO: {
                            onRecoverPlayback(cmd.startTime);
                            break;
                        }
                        case STOP_VIDEO: {
                            onRecyclePlayback();
                            break;
                        }
                        default:
                            break;
                    }
                    continueDispatch = false;
                } else {
                    switch (cmd.cmdId) {
                        case STOP_VIDEO: {
                            onRecyclePlayback();
                            break;
                        }
                        default:
                            break;
                    }
                }
                VideoCommand.release(cmd);
            } else {
                break;
            }
        }
    }

    /**
     * Reports progress and errors through the start callback: -302 for a non-positive time, an
     * unsupported network or an unexpected state; -320 when the device is not connected; -335 once
     * the network stream is up; -336 once the player is open. If a stream already exists, the
     * codes are reported again and an open player is resumed instead of opening a new stream.
     */
    void performStartVideo(long startTime) {
        if (startTime <= 0L) {
            runStartVideoCallbackOnUiThread(-302, 0, 0, 0.0f, mStartVideoCallback, mStartVideoTag);
        } else {
            final Channel channel = mParentChannel.get();
            final Device device = channel.getParentDevice();

            // 1: 设备已连接
            if (1 != device.getConnectionState()) {
                runStartVideoCallbackOnUiThread(-320, 0, 0, 0.0f, mStartVideoCallback, mStartVideoTag);
            } else {
                // Stays -302 for NETWORK_SMS_V2, for unknown network types, and for a state that
                // is neither STOPPED nor carries a NETSDK or PLAYSDK bit.
                int error = -302;

                mLockVideo.lock();
                try {
                    if (Channel.VIDEO_STATE_STOPPED == mState) {
                        // The stream ends at the last second of the start day in local time.
                        // Example: a start at 10:15:00.250 gives a stop at 23:59:59.250, because
                        // the milliseconds are not reset.
                        Calendar stopTime = Calendar.getInstance();
                        stopTime.setTimeInMillis(startTime);
                        stopTime.set(Calendar.HOUR_OF_DAY, 23);
                        stopTime.set(Calendar.MINUTE, 59);
                        stopTime.set(Calendar.SECOND, 59);
                        switch (device.mDeviceParam.networkType) {
                            case DeviceParam.NETWORK_LAN:
                            case DeviceParam.NETWORK_VVEYE:
                            case DeviceParam.NETWORK_DOMAIN:
                            case DeviceParam.NETWORK_SMS: {
                                error = device.mHbNet.startPlayback(channel.getIndex(), startTime, stopTime.getTimeInMillis(), new PlaybackCallback());
                                break;
                            }
                            case DeviceParam.NETWORK_SMS_V2: {
                                break;
                            }
                            default:
                                break;
                        }
                        if (0 == error) {
                            Log.i(TAG, this + "开始播放，时间戳=" + startTime);
                            // NETSDK_OK is the first of three bits. PlaybackCallback sets
                            // PLAYSDK_OK, and PictureSizeChanged sets PLAYING once both bits are
                            // present.
                            mState |= Channel.VIDEO_STATE_NETSDK_OK;
                            runStartVideoCallbackOnUiThread(-335, 0, 0, 0.0f, mStartVideoCallback, mStartVideoTag);
                        }
                    } else if ((mState & (Channel.VIDEO_STATE_NETSDK_OK | Channel.VIDEO_STATE_PLAYSDK_OK)) != 0) {
                        runStartVideoCallbackOnUiThread(-335, 0, 0, 0.0f, mStartVideoCallback, mStartVideoTag);
                        if ((mState & Channel.VIDEO_STATE_PLAYSDK_OK) != 0) {
                            runStartVideoCallbackOnUiThread(-336, 0, 0, 0.0f, mStartVideoCallback, mStartVideoTag);
                            restartVideo();
                        }
                        error = 0;
                    }
                    if (0 == error) {
                        // A fresh start asks for a large batch; the first tick runs with zero
                        // delay and sends it at once.
                        mRequestData = REQUEST_LARGE_DATA;
                        if (null == mRequestFuture) {
                            mRequestFuture = Account.getTimerPool().scheduleWithFixedDelay(new OnRequestDataTimer(), 0L, REQUEST_TIMER_PERIOD, TimeUnit.MILLISECONDS);
                        }
                    }
                } finally {
                    mLockVideo.unlock();
                }
                // The error callback is posted after mLockVideo is released.
                if (0 != error) {
                    runStartVideoCallbackOnUiThread(error, 0, 0, 0.0f, mStartVideoCallback, mStartVideoTag);
                }
            }
        }
    }

    /**
     * Does nothing when already stopped. The player listeners are detached before the stream is
     * closed so that no buffer or size callback touches the state after the reset.
     */
    void performStopVideo() {
        mLockVideo.lock();
        try {
            if (Channel.VIDEO_STATE_STOPPED != mState) {
                final Channel channel = mParentChannel.get();
                final Device device = channel.getParentDevice();

                device.mHbNet.stopPlayback(channel.getIndex());

                mPlayer.setOnPictureSizeChangedListener(null);
                mPlayer.setOnBufferStateListener(null);

                if (null != mRequestFuture) {
                    mRequestFuture.cancel(false);
                    mRequestFuture = null;
                }
                mRequestData = REQUEST_NO_DATA;
                mPlayer.closeStream();

                mState = Channel.VIDEO_STATE_STOPPED;

                final Intent intent = new Intent("action.ydt.video_stopped");
                intent.putExtra("extra_device_sn", device.getDeviceSn());
                intent.putExtra("extra_channel_index", channel.getIndex());
                final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Account.getInstance().getContext());
                lbm.sendBroadcast(intent);

                Log.i(TAG, this + "发送action.ydt.video_stopped广播");
            }
        } finally {
            mLockVideo.unlock();
        }
    }

    void onRecoverPlayback(long startTime) {
        // Removed from the recycler before restarting so a parked instance is not also active.
        smPlaybackRecycler.remove(this);
        /* 回放视频是否跳帧 */
        long timeOffset = Math.abs(getVideoTimestamp() - startTime);
        // Example: paused at 10:00:00 and asked to start at 10:00:03 gives an offset of 3000,
        // which is within the limit, so the open stream is kept and performStartVideo resumes it.
        // A start at 10:01:00 gives 60000, so the stream is stopped and reopened at the new time.
        if (timeOffset > MAX_PLAYBACK_TIME_OFFSET) {
            performStopVideo();
        }
        performStartVideo(startTime);
    }

    /**
     * Only a stream with the PLAYING bit is parked and paused. If the recycler refuses it, or it
     * never reached PLAYING, the stream is stopped.
     */
    void onRecyclePlayback() {
        boolean needRecycle = false;

        if ((mState & Channel.VIDEO_STATE_PLAYING) != 0) {
            needRecycle = true;
        }

        if (needRecycle) {
            if (!smPlaybackRecycler.add(this)) {
                performStopVideo();
            } else {
                pauseVideo();
            }
        } else {
            performStopVideo();
        }
    }

    @Override
    boolean pauseVideo() {
        // 1: 已暂停
        if (1 != mPlayer.getPlayState()) {
            mPlayer.pause();
            Log.i(TAG, this + "暂停播放，时间戳=" + getVideoTimestamp());
        }
        mRequestData = REQUEST_NO_DATA;
        mState &= ~Channel.VIDEO_STATE_PLAYING;

        return true;
    }

    @Override
    boolean restartVideo() {
        boolean playing = false;

        if (mPlayer.play()) {
            mPlayer.setPlaySurfaceView(mViewport);
            playing = true;
            Log.i(TAG, this + "恢复播放，时间戳=" + getVideoTimestamp() + "，视口=" + mPlayer.getPlaySurfaceView());
        }

        return playing;
    }

    /**
     * Returns the cached segment list for findDate's day, which may be null, and may start a
     * background refresh. Its result is seen only on a later call. Days after today return null
     * without a query. Refresh rules: an unknown day gets a placeholder and is queried; a null or
     * empty list is queried again after 2 minutes; a non-empty list is queried again only if its
     * last query was made today and 2 minutes have passed.
     */
    List<RecordFileInfo> findRecordFiles(long findDate) {
        List<RecordFileInfo> fileList = null;

        final Calendar startTime = Calendar.getInstance();
        startTime.setTimeInMillis(findDate);
        // Midnight of the requested day; this is compared with now, so today is allowed.
        startTime.set(Calendar.HOUR_OF_DAY, 0);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);
        final Calendar currentTime = Calendar.getInstance();
        if (startTime.getTimeInMillis() <= currentTime.getTimeInMillis()) {
            final String fileDate = mKeyFormat.format(startTime.getTime());
            mLockRecordFileIndex.lock();
            RecordFileItem item;
            try {
                item = mRecordFileIndex.get(fileDate);
            } finally {
                mLockRecordFileIndex.unlock();
            }
            boolean needFind = false;
            if (null == item) {
                mLockRecordFileIndex.lock();
                try {
                    item = new RecordFileItem();
                    item.lastQueryTime = currentTime.getTimeInMillis();
                    item.list = null;
                    mRecordFileIndex.put(fileDate, item);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mLockRecordFileIndex.unlock();
                }
                needFind = true;
            } else {
                // Example: a query issued 90 s ago is still pending, so 90000 + lastQueryTime is
                // not below now and no second query is sent; at 130 s one is sent.
                if (null == item.list) {
                    if (item.lastQueryTime + UPDATE_RECORD_FILES_PERIOD < currentTime.getTimeInMillis()) {
                        item.lastQueryTime = currentTime.getTimeInMillis();
                        needFind = true;
                    }
                } else {
                    final Calendar lastQueryTime = Calendar.getInstance();
                    lastQueryTime.setTimeInMillis(item.lastQueryTime);
                    // lastQueryTime is updated before the query runs, so the 2-minute window
                    // counts from when the query was submitted.
                    if (item.list.isEmpty() && item.lastQueryTime + UPDATE_RECORD_FILES_PERIOD < currentTime.getTimeInMillis()) {
                        item.lastQueryTime = currentTime.getTimeInMillis();
                        needFind = true;
                    } else if (lastQueryTime.get(Calendar.YEAR) == currentTime.get(Calendar.YEAR)
                            && lastQueryTime.get(Calendar.MONTH) == currentTime.get(Calendar.MONTH)
                            && lastQueryTime.get(Calendar.DATE) == currentTime.get(Calendar.DATE)
                            && item.lastQueryTime + UPDATE_RECORD_FILES_PERIOD < currentTime.getTimeInMillis()) {
                        item.lastQueryTime = currentTime.getTimeInMillis();
                        needFind = true;
                    }
                }
            }
            if (needFind) {
                try {
                    Account.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            performFindRecordFiles(startTime.getTimeInMillis());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Returns whatever list the item holds now; on the first call for a day this is null.
            fileList = (null == item ? null : item.list);
        }

        return fileList;
    }

    /**
     * Runs on the thread pool and blocks on the device query. It only runs when the device is
     * connected. A null network result leaves the cache untouched, so the item keeps a null list
     * and is retried after 2 minutes.
     */
    void performFindRecordFiles(long startTime) {
        long measureTime = System.nanoTime();

        if (0L != startTime) {
            final Channel channel = mParentChannel.get();
            final Device device = channel.getParentDevice();
            if (1 == device.getConnectionState()) {
                List<RecordFileParam> fileList = device.mHbNet.findRecordFile(channel.getIndex(), 255, startTime);
                List<RecordFileInfo> mergedList = mergeFiles(fileList);
                if (null != mergedList) {
                    mLockRecordFileIndex.lock();
                    try {
                        // The day key is derived again from startTime, which findRecordFiles set
                        // to midnight, so it matches the placeholder's key.
                        final String fileDate = mKeyFormat.format(new Date(startTime));
                        RecordFileItem item = mRecordFileIndex.get(fileDate);
                        if (null != item) {
                            item.list = mergedList;
                        } else {
                            RecordFileItem item1 = new RecordFileItem();
                            item1.lastQueryTime = System.currentTimeMillis();
                            item1.list = mergedList;
                            mRecordFileIndex.put(fileDate, item1);
                        }
                        Log.i(TAG, "记录" + this + "的" + fileDate + "录像文件信息，共" + mergedList.size() + "段，"
                                + "用时" + (System.nanoTime() - measureTime) / 1000000L + "ms");
                        for (RecordFileInfo info : mergedList) {
                            Log.i(TAG, info.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        mLockRecordFileIndex.unlock();
                    }
                }
            }
        }
    }

    /**
     * Joins each segment into the last merged one when the types match and the segment overlaps it
     * or starts within 10 s after its end; otherwise a new entry is started. Example: same-type
     * 10:00:00–10:05:00 and 10:05:08–10:10:00 become 10:00:00–10:10:00 with the sizes summed,
     * while a start at 10:05:20 gives a new entry. A segment lying wholly inside the last one
     * changes neither its times nor its size. Returns null only for a null source list.
     */
    List<RecordFileInfo> mergeFiles(List<RecordFileParam> srcList) {
        LinkedList<RecordFileInfo> mergedList = null;

        if (null != srcList) {
            mergedList = new LinkedList<RecordFileInfo>();
            for (RecordFileParam param : srcList) {
                if (null == param) {
                    continue;
                }
                long start = param.getStartTime();
                long stop = param.getStopTime();
                // Null entries and segments with a zero start or stop are skipped.
                if (0L == start || 0L == stop) {
                    continue;
                }
                boolean addNew = false;
                if (mergedList.isEmpty()) {
                    addNew = true;
                } else {
                    RecordFileInfo lastInfo = mergedList.getLast();
                    // Only the last merged entry is compared, so segments merge only with their
                    // immediate predecessor in source order.
                    if (lastInfo.fileType != param.getFileType()) {
                        addNew = true;
                    } else {
                        long lastStart = lastInfo.startTime;
                        long lastStop = lastInfo.stopTime;
                        if (lastStart <= start && lastStop >= start) {
                            if (stop >= lastStop) {
                                lastInfo.stopTime = stop;
                                lastInfo.fileSize += param.getFileSize();
                            }
                        } else if (start <= lastStart && stop >= lastStart) {
                            lastInfo.startTime = start;
                            if (stop >= lastStop) {
                                lastInfo.stopTime = stop;
                            }
                            lastInfo.fileSize += param.getFileSize();
                        } else if (lastStop <= start && lastStop + MERGE_FILE_INTERVAL >= start) {
                            lastInfo.stopTime = stop;
                            lastInfo.fileSize += param.getFileSize();
                        } else {
                            addNew = true;
                        }
                    }
                }
                if (addNew) {
                    RecordFileInfo newInfo = new RecordFileInfo();
                    newInfo.startTime = param.getStartTime();
                    newInfo.stopTime = param.getStopTime();
                    newInfo.fileType = param.getFileType();
                    newInfo.fileSize = param.getFileSize();
                    mergedList.add(newInfo);
                }
            }
        }

        return mergedList;
    }

    /**
     * 查找录像日期
     *
     * @param beginDate 查找的起始时间
     * @param endDate   查找的结束时间
     * @return 每天一项，true为有录像，false为没有录像
     */
    public List<Boolean> findRecordDate(long beginDate, long endDate) {
        // One entry per calendar day from beginDate's day through endDate's day, inclusive.
        // Because "yyyy-MM-dd" strings sort the same way as dates, the string comparison ends the
        // loop. Example: a range spanning three calendar days gives three entries.
        final List<Boolean> findList = new ArrayList<Boolean>();
        final Calendar beginCld = Calendar.getInstance();
        final Calendar endCld = Calendar.getInstance();

        beginCld.setTimeInMillis(beginDate);
        endCld.setTimeInMillis(endDate);
        final Calendar curCld = Calendar.getInstance();
        String beginDay = mKeyFormat.format(beginCld.getTime());
        String endDay = mKeyFormat.format(endCld.getTime());
        while (beginDay.compareTo(endDay) <= 0) {
            // Each answer comes only from the cache. A day that is not yet known reports false and
            // may start a month query, so callers need to ask again later.
            findList.add(findRecordDay(beginCld.getTime()));
            beginCld.add(Calendar.DAY_OF_MONTH, 1);
            beginDay = mKeyFormat.format(beginCld.getTime());
        }

        return findList;
    }

    /**
     * Returns true only if the day is already in mRecordDateList. Otherwise, for a month not fully
     * found, it may submit a background query for the whole month and returns false for now.
     */
    Boolean findRecordDay(final Date findDate) {
        Boolean hasRecord = false;
        final Calendar curCld = Calendar.getInstance();
        final Calendar findCld = Calendar.getInstance();
        findCld.setTime(findDate);
        String findDay = mKeyFormat.format(findDate);
        String findMon = mMonFormat.format(findDate);
        String curDay = mKeyFormat.format(curCld.getTime());
        String curMon = mMonFormat.format(curCld.getTime());
        if (mRecordDateList.contains(findDay)) {
            hasRecord = true;
        } else {
            Boolean needFind = false;
            if (!mFullFoundMonList.contains(findMon)) {
                needFind = true;
                if (0 != mLastFindTime) {
                    final Calendar lastCld = Calendar.getInstance();
                    lastCld.setTimeInMillis(mLastFindTime);
                    String lastFindMon = mMonFormat.format(lastCld.getTime());
                    String lastFindDay = mKeyFormat.format(lastCld.getTime());
                    if (lastFindMon.equals(curDay) && ((lastFindDay.compareTo(findDay) > 0) ||
                            findDay.equals(curDay) && (curCld.getTimeInMillis() - mLastFindTime < UPDATE_RECORD_FILES_PERIOD))) {
                        needFind = false;
                    }
                }
            }
            if (needFind) {
                if (findMon.equals(curMon)) {
                    // The timestamp is recorded only for current-month queries; past months are
                    // marked complete once their query finishes.
                    mLastFindTime = System.currentTimeMillis();
                }
                try {
                    Account.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            performFindRecordMon(findDate.getTime());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        return hasRecord;
    }

    /**
     * Runs on the thread pool and only when the device is connected. It reads one byte per day of
     * the month, where a non-zero byte i marks day i+1 as having recordings, and adds those day
     * strings to mRecordDateList.
     */
    void performFindRecordMon(long startTime) {
        if (0L != startTime) {
            final Channel channel = mParentChannel.get();
            final Device device = channel.getParentDevice();
            if (1 == device.getConnectionState()) {
                final Calendar findDate = Calendar.getInstance();
                // Formatted before the calendar is moved to startTime, so this is the month of the
                // present moment.
                String curMon = mMonFormat.format(findDate.getTime());
                findDate.setTimeInMillis(startTime);
                String findMon = mMonFormat.format(new Date(startTime));

                byte[] recordDateInfo = device.mHbNet.queryRecordDayInMonth(channel.getIndex(), findDate.get(Calendar.YEAR), findDate.get(Calendar.MONTH), 0, 255);
                for (int i = 0; i < 31; i++) {
                    if (0 != recordDateInfo[i]) {
                        Calendar c = Calendar.getInstance();
                        // set(year, month, day) keeps the current time of day, but only the date
                        // part is formatted into the key.
                        c.set(findDate.get(Calendar.YEAR), findDate.get(Calendar.MONTH), i + 1);
                        String dateString = mKeyFormat.format(c.getTime());
                        if (!mRecordDateList.contains(dateString)) {
                            mRecordDateList.add(dateString);
                        }
                    }
                }
                // Past months are marked fully found and are not queried again; the current month
                // stays open.
                if (!findMon.equals(curMon)) {
                    if (!mFullFoundMonList.contains(findMon)) {
                        mFullFoundMonList.add(findMon);
                    }
                }
            }
        }
    }

    /**
     * Repeating task that sends the pending data request to the device. tryLock skips a tick while
     * the previous one is still running, and lastRequestTime spaces requests at least 3 seconds
     * apart.
     */
    private class OnRequestDataTimer implements Runnable {

        /**
         * Expressed in nanoseconds because it is compared with System.nanoTime values.
         */
        private static final long MIN_REQUEST_DATA_INTERVAL = 3000L * 1000000L; // 3秒

        private final Lock serialLock = new ReentrantLock();

        private long lastRequestTime = 0L;

        @Override
        public void run() {
            if (serialLock.tryLock()) {
                try {
                    onRequestData();
                } finally {
                    serialLock.unlock();
                }
            }
        }

        private void onRequestData() {
            final Channel channel = mParentChannel.get();
            final Device device = channel.getParentDevice();

            final long currentTime = System.nanoTime();

            // Only these three network types send data requests from the timer.
            switch (device.mDeviceParam.networkType) {
                case DeviceParam.NETWORK_LAN:
                case DeviceParam.NETWORK_VVEYE:
                case DeviceParam.NETWORK_DOMAIN: {
                    if (mRequestData > REQUEST_NO_DATA) {
                        // Example: a request was sent 1 s ago, so the tick is skipped and
                        // mRequestData stays set. It is sent on the first tick after 3 s. The
                        // first request passes at once because lastRequestTime starts at 0.
                        if (lastRequestTime + MIN_REQUEST_DATA_INTERVAL < currentTime) {
                            if (1 == device.getConnectionState()) {
                                device.mHbNet.getPlaybackData(channel.getIndex(), mRequestData, mSpeed <= 1.0f ? DATA_TYPE_ALL : DATA_TYPE_ONLY_I);
                                Log.i(TAG, "请求" + mRequestData + "块数据");
                                // Cleared after sending, so each raise by start or a buffer
                                // listener produces at most one request.
                                mRequestData = REQUEST_NO_DATA;
                                lastRequestTime = currentTime;
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

    }

    private class PlaybackCallback implements BaseNetControl.NetDataCallback {

        @Override
        public void onNetData(DataType type, byte[] data, int nOffset, int nValidLength, long nTimestamp) {
            if (!mPlayer.isOpened()) {
                if (mPlayer.openStream(data, nOffset, nValidLength)) {
                    mPlayer.setPlaySurfaceView(mViewport);

                    mPlayer.setOnPictureSizeChangedListener(new PictureSizeChanged());
                    mPlayer.setOnBufferStateListener(new BufferState());

                    mPlayer.setBufferMode(3);
                    mPlayer.setBufferCountMax(10000);
                    mPlayer.setSpeed(mSpeed);
                    setSound(mEnableSound);
                    mPlayer.play();

                    mState |= Channel.VIDEO_STATE_PLAYSDK_OK;
                    // -336 tells the start callback that the player is open; PLAYING still waits
                    // for the first picture size.
                    runStartVideoCallbackOnUiThread(-336, 0, 0, 0.0f, mStartVideoCallback, mStartVideoTag);
                }
            }
            if (mPlayer.isOpened()) {
                int nFrameType = 0;
                switch (type) {
                    case DATA_TYPE_AUDIO: {
                        nFrameType = 1;
                        break;
                    }
                    case DATA_TYPE_IFRAME: {
                        nFrameType = 2;
                        break;
                    }
                    case DATA_TYPE_PFRAME: {
                        nFrameType = 3;
                        break;
                    }
                    default:
                        break;
                }

                mPlayer.inputData(data, nOffset, nValidLength, nFrameType, nTimestamp);
            }
        }

        @Override
        public void onDisconnected() {
        }

    }

    /**
     * Sets PLAYING only when both the network and player bits are present. While playing, every
     * size report sends success (0) with the size to the start callback and broadcasts
     * video_started. The size is stored on the channel even before PLAYING.
     */
    private class PictureSizeChanged implements PlaySDK.OnPictureSizeChangedListener {

        @Override
        public void onPictureSizeChanged(PlaySDK player, int width, int height) {
            final Channel channel = mParentChannel.get();
            final Device device = channel.getParentDevice();
            if ((mState & Channel.VIDEO_STATE_NETSDK_OK) != 0 &&
                    (mState & Channel.VIDEO_STATE_PLAYSDK_OK) != 0) {
                mState |= Channel.VIDEO_STATE_PLAYING;
            }

            if ((mState & Channel.VIDEO_STATE_PLAYING) != 0) {
                runStartVideoCallbackOnUiThread(0, width, height, 0.0f, mStartVideoCallback, mStartVideoTag);

                final Intent intent = new Intent("action.ydt.video_started");
                intent.putExtra("extra_device_sn", device.getDeviceSn());
                intent.putExtra("extra_channel_index", channel.getIndex());
                intent.putExtra("extra_video_width", width);
                intent.putExtra("extra_video_height", height);
                final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Account.getInstance().getContext());
                lbm.sendBroadcast(intent);

                Log.i(TAG, Playback.this + "发送action.ydt.video_started"
                        + "广播，视频尺寸" + width + "*" + height);
            }

            channel.setLastVideoSize(width, height);
        }

    }

    /**
     * Maps player buffer states to data requests and callback codes: state 0 (buffering started)
     * asks for a large batch and reports -337; state 1 reports -338 progress; state 2 (buffering
     * ended) clears the request and reports -338.
     */
    private class BufferState implements PlaySDK.OnBufferStateListener {

        @Override
        public void onBufferStateChanged(PlaySDK player, int oldState, int newState, float bufferingPercent) {
            switch (newState) {
                case 0: {
                    // 开始缓冲
                    mRequestData = REQUEST_LARGE_DATA;

                    runStartVideoCallbackOnUiThread(-337, 0, 0, bufferingPercent, mStartVideoCallback, mStartVideoTag);
                    break;
                }
                case 1: {
                    runStartVideoCallbackOnUiThread(-338, 0, 0, bufferingPercent, mStartVideoCallback, mStartVideoTag);
                    break;
                }
                case 2: {
                    // 结束缓冲
                    mRequestData = REQUEST_NO_DATA;

                    runStartVideoCallbackOnUiThread(-338, 0, 0, bufferingPercent, mStartVideoCallback, mStartVideoTag);
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onBufferStateAlmostChange(PlaySDK player, boolean almostEmpty) {
            // When the buffer is almost empty the request is raised to at least 60 blocks, and a
            // pending 100 is kept rather than lowered. When the buffer is no longer almost empty,
            // any pending request is cleared.
            if (almostEmpty) {
                if (mRequestData < REQUEST_SMALL_DATA) {
                    mRequestData = REQUEST_SMALL_DATA;
                }
            } else {
                mRequestData = REQUEST_NO_DATA;
            }
        }

    }

}
