/*
 * Per-channel video playback base wrapping a PlaySDK player, with subclasses supplying how queued
 * commands are run plus pause and restart. startVideo and stopVideo keep the viewport, callback
 * and tag in fields, push a pooled VideoCommand onto a concurrent queue and schedule a dispatch 50
 * ms later on the account's timer pool. The subclass's performDispatchVideo then runs under
 * mLockVideo to act on the queue and update mState. Sound and speed go to the player only while it
 * is open, but the fields always keep the last value. It also saves the current frame as a JPEG in
 * the cache directory, at most once per ten seconds, and passes recording calls through to the
 * player.
 */
package com.belsalin.hbydt.manager.device;

import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.util.Log;
import com.belsalin.playsdk.PlaySDK;
import com.belsalin.playsdk.PlaySurfaceView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import junit.framework.Assert;

/**
 * 这个类只有包内可见
 * @see Channel
 */
abstract class BaseVideo
{
    final static String TAG = BaseVideo.class.getSimpleName();


    /**
     * 频道的视频开始了
     */
    public final static String ACTION_VIDEO_STARTED = "action.ydt.video_started";

    /**
     * 频道的视频停止了
     */
    public final static String ACTION_VIDEO_STOPPED = "action.ydt.video_stopped";

    /**
     * 设备的序列号，类型{@link String}
     */
    public final static String EXTRA_DEVICE_SN = "extra_device_sn";

    /**
     * 频道的索引，类型{@link int}
     */
    public final static String EXTRA_CHANNEL_INDEX = "extra_channel_index";

    /**
     * 视频宽度，类型{@link int}
     */
    public final static String EXTRA_VIDEO_WIDTH = "extra_video_width";

    /**
     * 视频高度，类型{@link int}
     */
    public final static String EXTRA_VIDEO_HEIGHT = "extra_video_height";

    /**
     * 播放器的声音开关状态
     */
    boolean mEnableSound = false;

    /**
     * 播放器的播放速度
     */
    float mSpeed = 1.0F;

    /**
     * 视频状态
     */
    int mState = Channel.VIDEO_STATE_STOPPED;

    /**
     * 播放器的控制命令队列
     */
    final Queue<VideoCommand> mCommandQueue = new ConcurrentLinkedQueue<>();

    /**
     * 访问播放器的锁
     */
    final Lock mLockVideo = new ReentrantLock();

    /**
     * 传递播放器命令的间隔时间，毫秒
     */
    final static int VIDEO_COMMAND_DELAY = 50;

    /**
     * 最后一张图像的文件名称
     */
    final String mLastPictureName;

    /**
     * 最后一次拍摄图像的时间戳
     */
    long mLastPictureTimestamp = 0L;

    /**
     * 间隔多久允许更新最后一张图像
     */
    final static long MIN_LAST_PICTURE_DURATION = 10 * 1000 * 1000 * 1000L;

    /**
     * 所属频道的引用
     */
    final WeakReference<Channel> mParentChannel;

    final PlaySDK mPlayer = new PlaySDK();
    PlaySurfaceView mViewport = null;
    Channel.StartVideoCallback mStartVideoCallback = null;
    Object mStartVideoTag = null;

    BaseVideo(Channel parentChannel) {
        Assert.assertNotNull(parentChannel);

        mParentChannel = new WeakReference<>(parentChannel);

        // 初始化播放列表的最后一张图像引用
        Device device = parentChannel.getParentDevice();
        // The name joins the device serial and a two-digit channel index, so serial "ABC" with
        // index 3 gives "pic_ABC_03"; each channel thus overwrites only its own file.
        mLastPictureName = String.format(Locale.US,
                "pic_%s_%02d",
                device.getDeviceSn(),
                parentChannel.getIndex());
    }

    /**
     * 开始播放
     *
     * @param startTime
     */
    void startVideo(PlaySurfaceView viewport, long startTime, int videoType, Channel.StartVideoCallback callback, Object tag) {
        // These fields are only stored here for the subclass's dispatch to use; the player is not
        // touched until the scheduled run.
        mViewport = viewport;
        mStartVideoCallback = callback;
        mStartVideoTag = tag;
        VideoCommand cmd = VideoCommand.acquire();
        cmd.cmdId = VideoCommand.CMD_ID.START_VIDEO;
        cmd.startTime = startTime;
        cmd.videoType = videoType;
        mCommandQueue.offer(cmd);
        dispatchVideo();
    }

    /**
     * 停止播放
     */
    void stopVideo() {
        // Sound is turned off and the last frame saved while the surface is still attached, since
        // the snapshot is read from the player before the window is cleared.
        setSound(false);
        onSnapshotLastPicture();

        // 清空播放器窗口
        mPlayer.setPlaySurfaceView(null);
        mViewport = null;
        // Clearing the callback and tag here means a later dispatch has no stored start callback
        // left to call.
        mStartVideoCallback = null;
        mStartVideoTag = null;

        VideoCommand cmd = VideoCommand.acquire();
        cmd.cmdId = VideoCommand.CMD_ID.STOP_VIDEO;
        mCommandQueue.offer(cmd);
        dispatchVideo();
    }

    /**
     * 暂停播放
     */
    abstract boolean pauseVideo();

    /**
     * 重开播放
     */
    abstract boolean restartVideo();

    /**
     * Each call schedules one run; tryLock lets a run that finds another holding the lock return
     * at once instead of blocking a timer pool thread. Scheduling errors are printed and dropped.
     */
    void dispatchVideo() {
        try {
            Account.getTimerPool().schedule(new Runnable() {
                @Override
                public void run() {
                    if (mLockVideo.tryLock()) {
                        try {
                            performDispatchVideo();
                        } finally {
                            mLockVideo.unlock();
                        }
                    }
                }
            }, VIDEO_COMMAND_DELAY, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    abstract void performDispatchVideo();

    /**
     * 返回毫秒(基准：1970年1月1日零点)
     * @return
     */
    long getVideoTimestamp() {
        // Only a positive player time is shifted; zero or a negative value is returned unchanged.
        long timestamp = mPlayer.getPlayVideoTimestamp();
        if(timestamp > 0){
            TimeZone tz = java.util.TimeZone.getDefault();
            // Subtracting the default zone's raw offset turns local time into epoch time, so in a
            // +8 h zone 28,800,000 ms is removed; daylight saving is not counted because
            // getRawOffset leaves it out.
            timestamp = timestamp - tz.getRawOffset(); //减去本地时区的偏移
        }
        return timestamp;
    }

    /**
     * 拍摄当前帧图像
     *
     * @return
     */
    byte[] snapshot() {
        return mPlayer.snapshot2Jpeg();
    }

    /**
     * 若距离上次拍照已超过足够的时间，则拍摄当前图像
     * 拍摄出来的图像按照设备序列号和通道组成文件名称，存储到缓存目录中，以供其他用途
     */
    void onSnapshotLastPicture() {
        // MIN_LAST_PICTURE_DURATION is 10,000,000,000 ns (the int part 10,000,000 is multiplied by
        // a long, so it does not overflow), so a save within ten seconds of the last one is
        // skipped.
        long currentTimestamp = System.nanoTime();
        if (mLastPictureTimestamp + MIN_LAST_PICTURE_DURATION > currentTimestamp)
            return;

        // The channel may be null here; it is used only in the log text.
        Channel channel = mParentChannel.get();
        Account account = Account.getInstance();
        if (account.getCacheDir() == null || !account.getCacheDir().exists()) {
            return;
        }

        // 拍摄播放器图像
        byte[] pictureBuffer = snapshot();
        // A null snapshot ends the call without touching the timestamp, so the next call tries
        // again.
        if (pictureBuffer == null)
            return;

        // 写入到图像文件中
        try {
            File pictureFile = new File(account.getCacheDir(), mLastPictureName);
            BufferedOutputStream outFile = new BufferedOutputStream(new FileOutputStream(pictureFile));
            try {
                outFile.write(pictureBuffer);
            } finally {
                outFile.close();
            }

            // The timestamp moves forward only after the file is written and closed, so a failed
            // write does not start the ten-second wait.
            mLastPictureTimestamp = currentTimestamp;
            Log.i(TAG, "保存" + channel + "的图像" + pictureBuffer.length + "字节，用时" + (System.nanoTime() - currentTimestamp) / 1000 / 1000 + "ms");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 控制播放声音
     *
     * @param enable
     */
    void setSound(boolean enable) {
        if(mPlayer.isOpened()){
            int flag = mPlayer.getEnableFlag();
            if(enable){
                // The 0x3000 bits of the enable flag are set or cleared together, and all other
                // bits keep their value.
                flag |= 0x3000;
            }else{
                flag &= ~0x3000;
            }
            mPlayer.setEnableFlag(flag);
        }
        mEnableSound = enable;
    }

    /**
     * 设置播放器的播放速度
     *
     * @param speed 播放器倍率
     */
    void setSpeed(float speed) {
        if (mPlayer.isOpened()) {
            mPlayer.setSpeed(speed);
        }
        mSpeed = speed;
    }

    /**
     * 设置播放器的缓冲模式
     *
     * @param mode 缓冲方式
     */
    void setBufferMode(int mode) {
        mPlayer.setBufferMode(mode);
    }

    /**
     * 获取当前的视频状态
     *
     * @return
     */
    int getVideoState() {
        return mState;
    }

    /**
     * 录制为.mp4文件
     *
     * @param fileName
     * @return
     */
    boolean startRecordVideo(String fileName, PlaySDK.OnRecordFileListener listener) {
        // The listener is attached only when recording actually started; on failure the previous
        // listener stays.
        boolean ret = mPlayer.startRecord2Mp4File(fileName);
        if(ret){
            mPlayer.setRecordFileListener(listener);
        }
        return ret;
    }

    /**
     * 停止当前的录制
     *
     * @return
     */
    boolean stopRecord() {
        return mPlayer.stopRecordFile();
    }

    /**
     * 当前是否正在录像
     *
     * @return
     */
    boolean isRecording() {
        return mPlayer.isRecording();
    }

    void runStartVideoCallbackOnUiThread(final int error, final int width, final int height, final float bufferingPercent, final Channel.StartVideoCallback callback, final Object obj) {
        // With a null callback nothing is posted; otherwise the final arguments are captured and
        // the callback runs later on the UI thread, not inside this call.
        if (callback != null) {
            Account.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onStartVideo(error, width, height, bufferingPercent, obj);
                }
            });
        }
    }
}
