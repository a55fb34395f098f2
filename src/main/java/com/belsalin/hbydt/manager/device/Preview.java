/*
 * Runs live preview of one channel. performDispatchVideo collapses the start and stop requests in
 * mCommandQueue so that only the last one starts or stops video, while earlier stops still run. A
 * start picks the stream type, bitrate level and frame rate from the video type. It then either
 * asks the device's mHbNet for a preview, whose data callback opens and feeds the player, or
 * fetches an RTSP URL and opens the player on it. mState gathers bit flags as the network request,
 * the player and the first picture succeed, and each step reports a code through the start
 * callback. Playing sub streams are parked in the shared PreviewRecycler instead of being stopped
 * at once.
 */
package com.belsalin.hbydt.manager.device;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.callback.ApplicationCallback;
import com.belsalin.hbydt.util.Log;
import com.belsalin.netsdk.BaseNetControl;
import com.belsalin.playsdk.PlaySDK;
import com.belsalin.ydtsdk.YdtNetStreamUrlInfo;

/**
 * 视频预览
 */
public class Preview extends BaseVideo implements DeviceCallback, ApplicationCallback {

    /**
     * Reserve passed to mPlayer.resetBuffer by restartVideo whenever the player state is not 2.
     */
    static final int MIN_RESERVED_COUNT = 75;

    static final String TAG = Preview.class.getSimpleName();
    /**
     * One recycler is shared by every preview, and its timer thread pauses and stops previews
     * parked in it, so onDestroy and onRecoverPreview first take this preview out of it.
     */
    static final PreviewRecycler smPreviewRecycler = new PreviewRecycler();

    /**
     * Last requested type; performStartVideo compares against it to decide whether sub stream
     * parameters must be sent, and onRecyclePreview and restoreDefaultVideoParam branch on it.
     */
    private int mVideoType = Channel.VIDEO_TYPE_UNKNOWN;
    /**
     * Frame rate of the chosen type, -1 for HD; the player is given it only when it is above 0.
     */
    int mInitVideoFrameRate = -1;
    /**
     * nanoTime of the first shown picture; 0 disables limitVideoTime and performStopVideo resets
     * it to 0.
     */
    long mStartVideoTime = 0;
    /**
     * Configured duration scaled by 1e9 as a long so it cannot overflow int, e.g. 300 becomes
     * 300,000,000,000 ns.
     */
    final long mPlayDuration = Account.getInstance().getConfig().getPlayDuration() * 1000000000L;

    Preview(Channel channel) {
        super(channel);
    }

    @Override
    public String toString() {
        return mParentChannel.get().toString() + "预览";
    }

    @Override
    public void onDestroy() {
        // Stops first, then drops the recycler entry so no later timer tick schedules a pause or
        // stop for this preview.
        performStopVideo();
        smPreviewRecycler.remove(this);
    }

    @Override
    public void onTrimMemory(int level) {

    }

    @Override
    public void onForeground() {
        // Re-enabling restarts the recycler timer that onBackground cancelled.
        smPreviewRecycler.enable(true);
    }

    @Override
    public void onBackground() {
        // Disabling the recycler cancels its timer and stops every preview it still holds;
        // restoreDefaultVideoParam then queues a device request returning the sub stream to the
        // balanced settings.
        stopRecord();

        stopVideo();
        smPreviewRecycler.enable(false);

        restoreDefaultVideoParam();
    }

    @Override
    void performDispatchVideo() {
        // Only the command that empties the queue acts as a start or stop; earlier STOP_VIDEO
        // commands still recycle and earlier starts are dropped. Queue [START(HD), STOP,
        // START(SMOOTH)]: the first start is discarded, STOP recycles, and the last start recovers
        // with SMOOTH. Each polled command goes back through VideoCommand.release.
        boolean continueDispatch = true;
        while (continueDispatch) {
            VideoCommand cmd = mCommandQueue.poll();
            if (null == cmd) {
                break;
            }

            // Checked after poll, so an empty queue means cmd was the last request.
            if (mCommandQueue.isEmpty()) {
                switch (cmd.cmdId) {
                    case START_VIDEO: onRecoverPreview(cmd.videoType); break;
                    case STOP_VIDEO: onRecyclePreview(); break;
                    default: break;
                }
                // Ends this drain, so commands enqueued while this one runs wait for a later
                // dispatch.
                continueDispatch = false;

            } else {
                switch (cmd.cmdId) {
                    case STOP_VIDEO: onRecyclePreview(); break;
                    default: break;
                }
            }

            VideoCommand.release(cmd);
        }
    }

    /**
     * An unknown type reports -307 and a disconnected device reports -320, both without taking
     * mLockVideo. Otherwise the state changes under the lock, and any final error is reported
     * after unlocking.
     */
    void performStartVideo(final int videoType) {
        switch (videoType) {
            // 10为主码流，20、30、40为子码流
            case Channel.VIDEO_TYPE_HD:
            case Channel.VIDEO_TYPE_BALANCED:
            case Channel.VIDEO_TYPE_SMOOTH:
            case Channel.VIDEO_TYPE_SPEED: {
                Channel channel = mParentChannel.get();
                Device device = channel.getParentDevice();

                // 设备是否已连接
                if (1 != device.getConnectionState()) {
                    runStartVideoCallbackOnUiThread(-320, 0, 0, 0, mStartVideoCallback, mStartVideoTag);
                    break;
                }

                // Stays -302 when no branch sets it, for example an unsupported networkType.
                int error = -302;
                mLockVideo.lock();
                try {
                    int streamType = 1;
                    int bitrate = -1;
                    int videoFrameRate = -1;
                    int oldVideoType = mVideoType;
                    // HD uses stream 0 with no bitrate or frame rate. Sub stream levels are
                    // BALANCED 3 at 25 fps, SMOOTH 2 at 20 fps and SPEED 1 at 10 fps; only zero
                    // channels turn levels into kbps.
                    switch (videoType) {
                        case Channel.VIDEO_TYPE_HD: {
                            streamType = 0;
                            bitrate = -1;
                            videoFrameRate = -1;
                            break;
                        }
                        case Channel.VIDEO_TYPE_BALANCED: {
                            streamType = 1;
                            bitrate = 3;
                            videoFrameRate = 25;
                            break;
                        }
                        case Channel.VIDEO_TYPE_SMOOTH: {
                            streamType = 1;
                            bitrate = 2;
                            videoFrameRate = 20;
                            break;
                        }
                        case Channel.VIDEO_TYPE_SPEED: {
                            streamType = 1;
                            bitrate = 1;
                            videoFrameRate = 10;
                            break;
                        }
                        default: break;
                    }

                    // oldVideoType was saved before this assignment, so the check below compares
                    // old and new.
                    mVideoType = videoType;
                    mInitVideoFrameRate = videoFrameRate;

                    // 仅子码流且视频类型改变时修改视频参数
                    if (0 != streamType &&
                            oldVideoType != mVideoType) {
                        // Queued on the thread pool without waiting. Going from BALANCED to SMOOTH
                        // sends 20 fps and level 2; starting the same type again sends nothing.
                        modifyVideoParam(streamType, videoFrameRate, bitrate, -1);
                    }

                    // do-while(false) lets the fresh-start branch break past the already-running
                    // checks.
                    do {
                        // 准备开始预览
                        if (Channel.VIDEO_STATE_STOPPED == mState) {
                            switch (device.getDeviceParam().networkType) {
                                case DeviceParam.NETWORK_LAN:
                                case DeviceParam.NETWORK_VVEYE:
                                case DeviceParam.NETWORK_DOMAIN:
                                case DeviceParam.NETWORK_SMS: {
                                    // The player is not opened here; PreviewDataCallback opens it
                                    // on the first packet.
                                    error = device.mHbNet.startPreview(channel.getIndex(),
                                            streamType, new PreviewDataCallback());
                                    if (0 == error) {
                                        mState |= Channel.VIDEO_STATE_NETSDK_OK;
                                        runStartVideoCallbackOnUiThread(-335, 0, 0, 0, mStartVideoCallback, mStartVideoTag);
                                    }
                                    break;
                                }
                                // 通过RTSP地址播放
                                case DeviceParam.NETWORK_SMS_V2: {
                                    // The RTSP path opens the player synchronously while
                                    // mLockVideo is held. startVideoByRtsp may retry for about 12
                                    // s before it returns.
                                    YdtNetStreamUrlInfo urlInfo = Account.getInstance().getYdtNetInstance().getChannelNetStreamUrl(device.getDeviceSn(), channel.getIndex(),
                                            streamType, "PSBOX", "rtsp");
                                    error = urlInfo.nErrorCode;
                                    if (0 == error) {
                                        mState |= Channel.VIDEO_STATE_NETSDK_OK;
                                        runStartVideoCallbackOnUiThread(-335, 0, 0, 0, mStartVideoCallback, mStartVideoTag);
                                        Log.i(TAG, "CMS_V2 url = " + urlInfo.url);
                                        startVideoByRtsp(urlInfo.url, mStartVideoCallback, mStartVideoTag);
                                    }
                                    break;
                                }
                                // networkType values not listed leave -302, which is reported
                                // after unlocking.
                                default: error = -302; break;
                            }
                            break;
                        }

                        // 连续执行StartVideo，回调已请求播放
                        if (0 != (mState & (Channel.VIDEO_STATE_NETSDK_OK | Channel.VIDEO_STATE_PLAYSDK_OK))) {
                            runStartVideoCallbackOnUiThread(-335, 0, 0, 0, mStartVideoCallback, mStartVideoTag);

                            // 已在播放中，回调并恢复播放
                            if (0 != (mState & Channel.VIDEO_STATE_PLAYSDK_OK)) {
                                runStartVideoCallbackOnUiThread(-336, 0, 0, 0, mStartVideoCallback, mStartVideoTag);
                                restartVideo();
                            }
                            error = 0;
                        }
                    } while (false);

                } finally {
                    mLockVideo.unlock();
                }

                // Runs outside the lock so the callback is not issued while holding mLockVideo.
                if (0 != error) {
                    runStartVideoCallbackOnUiThread(error, 0, 0, 0, mStartVideoCallback, mStartVideoTag);
                }
                break;
            }

            default: {
                runStartVideoCallbackOnUiThread(-307, 0, 0, 0, mStartVideoCallback, mStartVideoTag);
                break;
            }
        }
    }

    /**
     * Makes up to 12 attempts while error is still -302; each failed openStream waits 1 s. Success
     * sets -336 and PLAYSDK_OK, ending the loop at the next check. Any other outcome resets mState
     * to stopped, which also clears the NETSDK_OK set by the caller, and reports -302.
     */
    private void startVideoByRtsp(String url, final Channel.StartVideoCallback callback, final Object tag) {
        int error = -302;
        for (int i = 0; i < 12; ++i) {
            if (-302 != error) {
                break;
            }

            try {
                byte[] urlArray = url.getBytes("UTF-8");
                if (mPlayer.openStream(urlArray)) {
                    mPlayer.setPlaySurfaceView(mViewport);
                    mPlayer.setOnPictureSizeChangedListener(new PictureSizeChanged());
                    mPlayer.setOnBufferStateListener(new BufferStateChanged());
                    mPlayer.setBufferMode(2);
                    Log.i(TAG, "mInitVideoFrameRate=" + mInitVideoFrameRate);
                    if (mInitVideoFrameRate > 0) {
                        mPlayer.setVideoFrameRate(mInitVideoFrameRate);
                    }
                    mPlayer.setSpeed(1.0f);
                    setSound(mEnableSound);
                    mPlayer.play();
                    error = -336;
                    mState |= Channel.VIDEO_STATE_PLAYSDK_OK;
                } else {
                    Log.w(TAG, "开启失败，稍后再试，url = " + url);
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                // An exception skips the sleep, so the next attempt follows at once.
                e.printStackTrace();
            }
        }

        if (-336 != error) {
            mState = Channel.VIDEO_STATE_STOPPED;
        }

       runStartVideoCallbackOnUiThread(error, 0, 0, 0, callback, tag);
    }

    /**
     * Only sub streams with at least one value other than -1 are sent, for example
     * restoreDefaultVideoParam's (1, 25, 3, -1). The work goes to the thread pool, and exceptions
     * from scheduling are only printed.
     */
    void modifyVideoParam(final int streamType, final int videoFrameRate, final int bitrate, final int audio) {
        if (0 != streamType &&
                (-1 != videoFrameRate || -1 != bitrate || -1 != audio)) {
            try {
                Account.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        performModifyVideoParam(streamType, videoFrameRate, bitrate, audio);
                    }
                });
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * synchronized so pool tasks apply parameters one at a time; nothing is sent while the device
     * is disconnected.
     */
    synchronized void performModifyVideoParam(int streamType, int videoFrameRate, int bitrate, int audio) {
        Channel channel = mParentChannel.get();

        Device device = channel.getParentDevice();
        // 设备是否已连接
        if (1 == device.getConnectionState()) {
            if (channel.isZeroChannel()) {
                // 针对零通道：单位为kbps，与普通通道不同
                switch (bitrate) {
                    // Zero channel levels map 3→512, 2→256 and 1→128 kbps; any other value passes
                    // through unchanged.
                    case 3: bitrate = 512; break;
                    case 2: bitrate = 256; break;
                    case 1: bitrate = 128; break;
                    default: break;
                }

                // 支持子码流，才能修改
                if (channel.isSupportZeroChannelSubStream()) {
                    device.mHbNet.setZeroChannelVideoParam(streamType, videoFrameRate, bitrate);
                    Log.i(TAG, "修改" + channel + (streamType == 0 ? "主码流" : "子码流") +
                            ", videoFrameRate=" + videoFrameRate + ", bitrate=" + bitrate + "kbps" +
                            ", audio=" + audio);
                }

            } else {
                // Normal channels receive the raw level with the channel index.
                device.mHbNet.setVideoParam(channel.getIndex(), streamType, videoFrameRate, bitrate, audio);
                Log.i(TAG, "修改" + channel + (streamType == 0 ? "主码流" : "子码流") +
                        ", videoFrameRate=" + videoFrameRate + ", bitrate=" + bitrate +
                        ", audio=" + audio);
            }
        }
    }

    /**
     * Does nothing once stopped, so repeated calls from the recycler, onDestroy and limitVideoTime
     * are harmless. The network preview is stopped first, then listeners are cleared before
     * closeStream so no size or buffer callback runs for the closing stream.
     */
    void performStopVideo() {
        mLockVideo.lock();
        try {
            if (Channel.VIDEO_STATE_STOPPED != mState) {
                Channel channel = mParentChannel.get();
                Device device = channel.getParentDevice();

                device.mHbNet.stopPreview(channel.getIndex());

                mPlayer.setOnPictureSizeChangedListener(null);
                mPlayer.setOnBufferStateListener(null);
                mPlayer.closeStream();
                mState = Channel.VIDEO_STATE_STOPPED;

                LiveComment liveComment = channel.getLiveComment();
                if (liveComment.isEnabled()) {
                    // Matches the increase made in onPictureSizeChanged.
                    liveComment.decreaseViewingNumber();
                }

                // Resets the play-duration window so limitVideoTime stops counting.
                mStartVideoTime = 0;

                // Broadcast with the device serial and channel index.
                Intent intent = new Intent("action.ydt.video_stopped");
                intent.putExtra("extra_device_sn", device.getDeviceSn());
                intent.putExtra("extra_channel_index", channel.getIndex());

                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Account.getInstance().getContext());
                lbm.sendBroadcast(intent);
                Log.i(TAG, this + "发送action.ydt.video_stopped广播");
            }
        } finally {
            mLockVideo.unlock();
        }
    }

    /**
     * Leaves the recycler first so a pending timer tick cannot pause or stop the preview being
     * reused. The main stream is stopped so that performStartVideo sees mState 0 and opens a new
     * network preview with stream type 0. A running main stream is also stopped when a sub stream
     * is requested. A sub stream otherwise keeps its existing sub stream session.
     */
    void onRecoverPreview(int videoType) {
        // 恢复预览
        smPreviewRecycler.remove(this);

        // 关闭主码流
        if (Channel.VIDEO_TYPE_HD == videoType || Channel.VIDEO_TYPE_HD == mVideoType) {
            // performStopVideo resets mState, so performStartVideo takes the fresh-start branch.
            performStopVideo();
        }

        // 开始播放
        performStartVideo(videoType);
    }

    void onRecyclePreview() {
        // 回收预览
        boolean needRecycle = false;
        // HD and unknown types stop at once. A sub stream is parked only while PLAYING is set. For
        // example, a SMOOTH preview showing a picture is paused after 3 s and stopped after 12 s
        // unless it is recovered first.
        switch (mVideoType) {
            case Channel.VIDEO_TYPE_HD:
                // 主码流需要立即关闭
                needRecycle = false;
                break;
            case Channel.VIDEO_TYPE_BALANCED:
            case Channel.VIDEO_TYPE_SMOOTH:
            case Channel.VIDEO_TYPE_SPEED: {
                // 非主码流在观看中时放入回收站，延时关闭
                if (0 != (mState & Channel.VIDEO_STATE_PLAYING)) {
                    needRecycle = true;
                } else {
                    needRecycle = false;
                }
                break;
            }
            default:
                break;
        }

        if (needRecycle) {
            // add refuses when the recycler is disabled, such as in the background, so the preview
            // stops immediately.
            if (!smPreviewRecycler.add(this)) {
                performStopVideo();
            }
        } else {
            performStopVideo();
        }
    }

    @Override
    boolean pauseVideo() {
        // 暂停播放
        if (1 != mPlayer.getPlayState()) {
            mPlayer.pause();
            Log.i(TAG, this + "暂停播放");
        }

        // 清除观看中状态
        mState &= ~Channel.VIDEO_STATE_PLAYING;
        return true;
    }

    @Override
    boolean restartVideo() {
        // 重置缓冲
        if (2 != mPlayer.getPlayState()) {
            // The buffer is kept down to MIN_RESERVED_COUNT unless the player state is 2.
            mPlayer.resetBuffer(MIN_RESERVED_COUNT);
        }

        if (mInitVideoFrameRate > 0) {
            mPlayer.setVideoFrameRate(mInitVideoFrameRate);
        }

        // 恢复播放
        boolean playing = mPlayer.play();
        if (playing) {
            // The viewport is re-attached only when play succeeds, since mViewport may have
            // changed while parked; the result of play is returned.
            mPlayer.setPlaySurfaceView(mViewport);
            Log.i(TAG, this + "恢复播放，视口=" + mPlayer.getPlaySurfaceView());
        }

        return playing;
    }

    /**
     * 恢复默认的视频参数，在后台线程中执行
     */
    void restoreDefaultVideoParam() {
        // Every type except BALANCED sends 25 fps at level 3 on the sub stream. SMOOTH and SPEED
        // are then recorded as BALANCED, so a later BALANCED start skips the update and a SMOOTH
        // start sends it. HD stays HD, so any later sub stream start sends its parameters.
        switch (mVideoType) {
            case Channel.VIDEO_TYPE_HD: {
                modifyVideoParam(1,
                        25,
                        3,
                        -1);
                break;
            }

            case Channel.VIDEO_TYPE_BALANCED:
                break;

            case Channel.VIDEO_TYPE_SMOOTH:
            case Channel.VIDEO_TYPE_SPEED: {
                modifyVideoParam(1,
                        25,
                        3,
                        -1);
                mVideoType = Channel.VIDEO_TYPE_BALANCED;
                break;
            }

            default: break;
        }
    }

    /**
     * 缓存状态监听器
     */
    private class BufferStateChanged implements PlaySDK.OnBufferStateListener {

        @Override
        public void onBufferStateChanged(PlaySDK play, int oldState, int newState, float position) {

            // Reports only between player start and the first shown picture: state 0 reports -337,
            // and states 1 and 2 report -338, with the buffer position.
            switch (newState) {
                case 0: {
                    // 已开始播放但尚未观看时，回调缓冲状态
                    if (0 != (mState & Channel.VIDEO_STATE_PLAYSDK_OK) && 0 == (mState & Channel.VIDEO_STATE_PLAYING)) {
                        runStartVideoCallbackOnUiThread(-337, 0, 0, position, mStartVideoCallback, mStartVideoTag);
                    }
                    break;
                }

                case 1:
                case 2: {
                    if (0 != (mState & Channel.VIDEO_STATE_PLAYSDK_OK) && 0 == (mState & Channel.VIDEO_STATE_PLAYING)) {
                        runStartVideoCallbackOnUiThread(-338, 0, 0, position, mStartVideoCallback, mStartVideoTag);
                    }
                    break;
                }

                default: break;
            }
        }

        @Override
        public void onBufferStateAlmostChange(PlaySDK play, boolean almostEmpty) {

        }
    }

    /**
     * 视频尺寸改变的监听器
     */
    private class PictureSizeChanged implements PlaySDK.OnPictureSizeChangedListener {


        @Override
        public void onPictureSizeChanged(PlaySDK play, int width, int height) {
            // Sets PLAYING only when both the network and player flags are set. Each later size
            // report while PLAYING is set again increments the viewing number, restarts the
            // duration window, calls back with code 0 and broadcasts. The last size is always
            // recorded.
            Channel channel = mParentChannel.get();
            Device device = channel.getParentDevice();

            // 已请求且已播放，设为观看中
            if (0 != (mState & Channel.VIDEO_STATE_NETSDK_OK) &&
                    0 != (mState & Channel.VIDEO_STATE_PLAYSDK_OK)) {
                mState |= Channel.VIDEO_STATE_PLAYING;
            }

            // 回调视频成功
            if (0 != (mState & Channel.VIDEO_STATE_PLAYING)) {
                LiveComment liveComment = channel.getLiveComment();
                if (liveComment.isEnabled()) {
                    liveComment.increaseViewingNumber();
                }

                // Start of the window checked by limitVideoTime.
                mStartVideoTime = System.nanoTime();

                // 回调
                runStartVideoCallbackOnUiThread(0, width, height, 0.0f, mStartVideoCallback, mStartVideoTag);

                Intent intent = new Intent("action.ydt.video_started");
                intent.putExtra("extra_device_sn", device.getDeviceSn());
                intent.putExtra("extra_channel_index", channel.getIndex());
                intent.putExtra("extra_video_width", width);
                intent.putExtra("extra_video_height", height);

                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Account.getInstance().getContext());
                lbm.sendBroadcast(intent);
                Log.i(Preview.TAG, Preview.this + "发送" + "action.ydt.video_started" + "广播，" +
                        (Channel.VIDEO_TYPE_HD == mVideoType ? "主码流" : "子码流") + "视频尺寸" +
                        width + "*" + height);
            }

            // 设置当前视频尺寸
            channel.setLastVideoSize(width, height);
        }
    }

    private class PreviewDataCallback implements BaseNetControl.NetDataCallback {


        @Override
        public void onNetData(DataType type, byte[] data, int nOffset, int nValidLength, long nTimestamp) {

            if (!mPlayer.isOpened()) {
                if (mPlayer.openStream(data, nOffset, nValidLength)) {
                    mPlayer.setPlaySurfaceView(mViewport);
                    mPlayer.setOnPictureSizeChangedListener(new PictureSizeChanged());
                    mPlayer.setOnBufferStateListener(new BufferStateChanged());
                    mPlayer.setBufferMode(2);
                    Log.i(TAG, "mInitVideoFrameRate=" + mInitVideoFrameRate);
                    if (mInitVideoFrameRate > 0) {
                        mPlayer.setVideoFrameRate(mInitVideoFrameRate);
                    }
                    mPlayer.setSpeed(1.0f);
                    setSound(mEnableSound);

                    // 设置解密密钥
                    Channel channel = mParentChannel.get();
                    // The key is set before play so the first frames can decode.
                    byte[] key = channel.getParentDevice().mHbNet.getDecryptKey(channel.mIndex);
                    if (key != null) {
                        mPlayer.setDecryptKey(key, key.length);
                    }

                    mPlayer.play();

                    // 已开始播放
                    mState |= Channel.VIDEO_STATE_PLAYSDK_OK;
                    runStartVideoCallbackOnUiThread(-336, 0, 0, 0, mStartVideoCallback, mStartVideoTag);
                }
            }

            if (mPlayer.isOpened()) {
                // 设置数据类型
                int nFrameType = 0;
                switch (type) {
                    case DATA_TYPE_AUDIO: nFrameType = 1; break;
                    case DATA_TYPE_IFRAME: nFrameType = 2; break;
                    case DATA_TYPE_PFRAME: nFrameType = 3; break;
                    default: break;
                }

                // 开始视频解码
                mPlayer.inputData(data, nOffset, nValidLength, nFrameType, nTimestamp);

                // Checked on every fed packet.
                limitVideoTime();
            }
        }

        @Override
        public void onDisconnected() {

        }

        /**
         * Enforced only for NETWORK_SMS and NETWORK_SMS_V2. With a duration of 300 s, the stop is
         * triggered once nanoTime passes start plus 300e9. The stop runs on the thread pool rather
         * than inside this data callback, then -339 is reported.
         */
        void limitVideoTime() {
            // 限制视频时长，播放时长超过限制则停止预览
            if (mStartVideoTime > 0 &&
                    mStartVideoTime + mPlayDuration < System.nanoTime()) {
                Channel channel = mParentChannel.get();
                Device device = channel.getParentDevice();

                switch (device.getDeviceParam().networkType) {
                    case DeviceParam.NETWORK_SMS:
                    case DeviceParam.NETWORK_SMS_V2: {
                        // 关闭预览
                        Account.getThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                performStopVideo();
                            }
                        });

                        Log.w(TAG, "观看时间过长，请重新开启");

                        // 回调超出观看时长
                        runStartVideoCallbackOnUiThread(-339, 0, 0, 0, mStartVideoCallback, mStartVideoTag);
                        break;
                    }
                    default: break;
                }
            }
        }
    }
}
