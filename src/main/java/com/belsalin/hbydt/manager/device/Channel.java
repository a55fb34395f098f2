/*
 * Represents one numbered video channel of a parent device. It fans each request out to preview,
 * playback, PTZ and live comment helpers, which it creates in the constructor and tears down
 * together in onDestroy. When both preview and playback could answer, several video queries give
 * playback priority, while snapshot asks preview first. Renaming and downloading run on Account's
 * thread pool, and their results are posted back to the main thread through a Handler on the main
 * looper. The parent device and the caller's tag are held weakly, so either may read back as null.
 */
package com.belsalin.hbydt.manager.device;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.callback.ApplicationCallback;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.netsdk.BackupNetCtrl;
import com.belsalin.playsdk.PlaySDK;
import com.belsalin.playsdk.PlaySurfaceView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import junit.framework.Assert;

public class Channel implements DeviceCallback, ApplicationCallback {
    /**
     * These are bit flags. startRecord tests VIDEO_STATE_PLAYING with a bitwise AND, so a state of
     * 0x0005 still counts as playing, while isVideoPreviewing only checks for any nonzero value.
     */
    public static final int VIDEO_STATE_STOPPED         = 0x0000;
    public static final int VIDEO_STATE_NETSDK_OK       = 0x0001;
    public static final int VIDEO_STATE_PLAYSDK_OK      = 0x0002;
    public static final int VIDEO_STATE_PLAYING         = 0x0004;
    static final String TAG = Channel.class.getSimpleName();

    public static final int VIDEO_TYPE_HD = 10;
    public static final int VIDEO_TYPE_BALANCED = 20;
    public static final int VIDEO_TYPE_SMOOTH = 30;
    public static final int VIDEO_TYPE_SPEED = 40;
    static final int VIDEO_TYPE_UNKNOWN = 0;

    /**
     * onDownloadVideo receives a result code posted to the main thread, but onDownloadFinished is
     * called directly on whatever thread reports the end of the backup.
     */
    public interface DownloadVideoCallback {
        void onDownloadVideo(int errorCode, Object tag);
        void onDownloadFinished(float progress);
    }

    public static interface StartVideoCallback {
        void onStartVideo(int errorCode, int videoType, int frameRate, float speed, Object tag);
    }

    /**
     * Held weakly, so getParentDevice returns null once the device object has been collected.
     */
    final WeakReference<Device> mParentDevice;
    final int mIndex;
    String mChannelName = "";
    final Preview mPreview;
    final Playback mPlayback;
    final PtzControl mPtzControl;
    final LiveComment mLiveComment;

    int mLastVideoWidth = 0;
    int mLastVideoHeight = 0;

    /**
     * Starts as an empty reference, so getTag returns null before setTag is called. Because the
     * reference is weak, it also returns null after the tagged object is collected.
     */
    WeakReference<Object> mTag = new WeakReference<Object>(null);

    /**
     * Bound to the main looper so every posted callback runs on the UI thread, whichever thread
     * posts it.
     */
    private Handler mMainHandler;

    /**
     * The junit asserts throw AssertionFailedError for a null device or a negative index. Each
     * helper receives this channel as its owner.
     */
    Channel(Device parentDevice, int index) {
        Assert.assertNotNull(parentDevice);
        mParentDevice = new WeakReference<Device>(parentDevice);
        Assert.assertTrue(index >= 0);
        mIndex = index;

        mPreview = new Preview(this);
        mPlayback = new Playback(this);
        mPtzControl = new PtzControl(this);
        mLiveComment = new LiveComment(this);

        mMainHandler = new Handler(Looper.getMainLooper());
    }

    public String toString() {
        // Uses index plus one, so index 0 prints as channel 1.
        return mParentDevice.get().toString() + "第" + (mIndex + 1) + "通道";
    }

    /**
     * Two channels are equal when they are the same instance, or when they share the same parent
     * device (compared by reference) and the same index.
     */
    public boolean equals(Object object) {
        return super.equals(object) || (object instanceof Channel
                && getParentDevice() == ((Channel) object).getParentDevice() && getIndex() == ((Channel) object).getIndex());
    }

    // DeviceCallback
    public void onDestroy() {
        // All four helpers are destroyed, but only preview and playback receive the trim and
        // foreground/background events below.
        mPreview.onDestroy();
        mPlayback.onDestroy();
        mPtzControl.onDestroy();
        mLiveComment.onDestroy();
    }

    // ApplicationCallback
    public void onTrimMemory(int minLevel) {
        mPreview.onTrimMemory(minLevel);
        mPlayback.onTrimMemory(minLevel);
    }

    public void onForeground() {
        mPreview.onForeground();
        mPlayback.onForeground();
    }

    public void onBackground() {
        mPreview.onBackground();
        mPlayback.onBackground();
    }

    public Device getParentDevice() {
        return mParentDevice.get();
    }

    public int getIndex() {
        return mIndex;
    }

    public boolean isZeroChannel() {
        return false;
    }

    public boolean isSupportZeroChannelSubStream() {
        return false;
    }

    public LiveComment getLiveComment() {
        return mLiveComment;
    }

    public PtzControl getPtzControl() {
        return mPtzControl;
    }

    /**
     * Same as getFriendlyName(false): the name does not include the device name.
     */
    public String getFriendlyName() {
        return getFriendlyName(false);
    }

    /**
     * A channel name that is empty or only whitespace is replaced with a generated one. On a
     * multi-channel device, index 2 becomes the formatter filled with 3, optionally preceded by
     * the device name. On a single-channel device the device name is used as is.
     */
    public String getFriendlyName(boolean includeDeviceName) {
        String name = mChannelName;
        if (name.trim().isEmpty()) {
            Device device = getParentDevice();
            String device_name =device.getName();
            if (device.getChannels().size()>1) {
                Context context = Account.getInstance().getContext();
                if (includeDeviceName) {
                    String format = context.getResources().getString(R.string.device_channel_name_formatter);
                    name = String.format(format, device_name, getIndex() + 1);
                } else {
                    String format = context.getResources().getString(R.string.channel_name_formatter);
                    name= String.format(format, getIndex() + 1);
                }
            }
            else {
                name = device_name;
            }

        }
        return name;
    }

    public String getName() {
        return mChannelName;
    }

    /**
     * Returns at once; performSetName runs on the pool thread. If the pool refuses the task, the
     * exception is only printed and the callback never runs.
     */
    public void setName(final String name, final FinishCallback callback, final Object tag) {
        try{
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    performSetName(name, callback, tag);
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * The do/while(false) block lets each check break out with its error code. A null name gives
     * -305, a device that is gone or in a connection state other than 1 gives -320, and a device
     * refusal gives -302.
     */
    void performSetName(String name, FinishCallback callback, Object tag) {
        int ret = 0;
        do {
            if (null == name) {
                ret = -305;
                break;
            }
            Device device = getParentDevice();
            if (null == device || 1 != device.getConnectionState()) {
                ret = -320;
                break;
            }
            // 已经是这个名字
            if (mChannelName.equals(name)) {
                // Leaves ret at 0, so the callback reports success without contacting the device.
                break;
            }
            if (!device.mHbNet.setChannelName(mIndex,name)) {
                ret = -302;
                break;
            }
            // Reached only after the device accepted the name, so mChannelName changes only on
            // success.
            device.mHbNet.refreshFlash();
            // 还是保存一下
            mChannelName = name;
        } while (false);

        // The result is posted to the UI thread, never delivered on the pool thread.
        if (null != callback) {
            runFinishCallbackOnUiThread(ret, callback, tag);
        }
    }

    public File getLastPictureFile() {
        Account account = Account.getInstance();
        // The file name comes from the preview's last picture. Returns null when that file is not
        // in the cache directory.
        File file = new File(account.getCacheDir(), mPreview.mLastPictureName);
        return file.exists() ? file : null;
    }

    /**
     * A positive playback timestamp wins. Otherwise a positive preview timestamp is used. If
     * neither is positive, the result is 0.
     */
    public long getVideoTimestamp() {
        long timestamp = 0;
        long t = mPlayback.getVideoTimestamp();
        if (t > 0) {
            timestamp = t;
        } else {
            t = mPreview.getVideoTimestamp();
            if (t > 0) {
                timestamp = t;
            }
        }
        return timestamp;
    }

    public byte[] snapshot() {
        // Preview is asked first, playback only when preview returns null. The result is null if
        // both do.
        byte[] jpegDatas = mPreview.snapshot();
        if (null == jpegDatas) {
            jpegDatas = mPlayback.snapshot();
        }
        return jpegDatas;
    }

    public void setSound(boolean on) {
        // Both helpers get the setting, so it still holds after switching between live and
        // recorded video.
        mPreview.setSound(on);
        mPlayback.setSound(on);
    }

    public int getVideoState() {
        // Playback wins when both are active. The result is STOPPED only when neither helper is
        // running.
        return isVideoPlaybacking() ? mPlayback.getVideoState() : isVideoPreviewing() ? mPreview.getVideoState() : VIDEO_STATE_STOPPED;
    }

    public boolean isVideoPreviewing() {
        return mPreview.getVideoState() != VIDEO_STATE_STOPPED;
    }

    public boolean isVideoPlaybacking() {
        return mPlayback.getVideoState() != VIDEO_STATE_STOPPED;
    }

    public void startVideo(PlaySurfaceView playSurface, long timestamp, int videoType, StartVideoCallback callback, Object tag) {
        // A positive timestamp selects playback and passes 0 as the video type. Otherwise preview
        // starts with timestamp 0 and the requested type.
        if (timestamp > 0) {
            mPlayback.startVideo(playSurface, timestamp, 0, callback, tag);
        } else {
            mPreview.startVideo(playSurface, 0, videoType, callback, tag);
        }
    }

    public void stopVideo() {
        mPlayback.stopVideo();
        mPreview.stopVideo();
    }

    public boolean pauseVideo() {
        // Both calls run before the OR, so both helpers are always paused. The result is true if
        // either succeeded.
        boolean pauseResult = mPreview.pauseVideo();
        boolean pausePlayResult = mPlayback.pauseVideo();
        return pausePlayResult || pauseResult;
    }

    public boolean restartVideo() {
        // Restarts playback if it is running, otherwise preview. Returns false when neither is
        // active.
        return isVideoPlaybacking() ? mPlayback.restartVideo() : (isVideoPreviewing() ? mPreview.restartVideo() : false);
    }

    public void setVideoBufferMode(int bufferMode) {
        // Buffer mode applies only to preview, and speed below applies only to playback.
        mPreview.setBufferMode(bufferMode);
    }

    public void setVideoSpeed(float speed) {
        mPlayback.setSpeed(speed);
    }

    /**
     * Package-private so helpers can record the latest decoded frame size; the getters return 0
     * until it is set.
     */
    void setLastVideoSize(int width, int height) {
        mLastVideoWidth = width;
        mLastVideoHeight = height;
    }

    public int getLastVideoWidth() {
        return mLastVideoWidth;
    }

    public int getLastVideoHeight() {
        return mLastVideoHeight;
    }

    public void DownloadVideo(final String fileName, final long startTime, final long stopTime, final DownloadVideoCallback callback, final Object tag) {
        // Checked synchronously on the caller's thread: a null file name, or a start time not
        // before the stop time, reports -307 right away. For example, start equal to stop fails.
        if (startTime >= stopTime || null== fileName){
            if(null != callback){
                callback.onDownloadVideo(-307, tag);
            }
            return;
        }

        // Failure to queue the task is only printed, and the callback is not told.
        try{
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    performDownload(fileName, startTime, stopTime, callback, tag);
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }



    void performDownload(final String fileName, long startTime, long stopTime, final DownloadVideoCallback callback, final Object tag) {
        Device device = getParentDevice();
        // Any connection state other than 1 reports -320 on the UI thread without starting a
        // transfer.
        if (1 != device.getConnectionState()) {
            if (null != callback) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        callback.onDownloadVideo(-320, tag);
                    }
                });
            }
            return;
        }

        int nStartChannel = mIndex;
        int  nChannelCount = 255;
        // The start result returned here is posted to the UI thread after the call returns. Data
        // and the finish signal arrive separately through the BackupCallback.
        int  result = device.mHbNet.downloadFileByTime(nStartChannel,  nChannelCount, startTime, stopTime,
                new BackupNetCtrl.BackupCallback() {
                    // Each download gets its own player, created with the callback object and used
                    // for its whole lifetime.
                    PlaySDK mPlayer = new PlaySDK();

                    public void onHandleRecvData(byte[] pDataBuffer, int nOffset, int nValidLen) {
                        // The first chunk that opens the stream also starts playback and MP4
                        // recording into fileName.
                        if (!mPlayer.isOpened()) {
                            if (mPlayer.openStream(pDataBuffer, nOffset, nValidLen)) {
                                mPlayer.setEnableFlag(0);
                                mPlayer.play();
                                mPlayer.startRecord2Mp4File(fileName);
                                mPlayer.setRecordFileListener(new PlaySDK.OnRecordFileListener() {
                                    @Override
                                    public void onRecordErrorFile(PlaySDK sdk, int result) {
                                        if (callback != null) {
                                            // A nonzero record error stops the channel's download
                                            // on a pool thread. Any result, including 0, is then
                                            // posted to the caller.
                                            if (result != 0) {
                                                Account.getThreadPool().execute(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Device device = getParentDevice();
                                                        device.mHbNet.stopDownload(mIndex);
                                                    }
                                                });
                                            }
                                            Channel.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.onDownloadVideo(result, tag);
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onRecordFileEnd(PlaySDK sdk, String fileName) {
                                    }
                                });
                            }
                        }
                        int type = 0;
                        // Every chunk is fed to the player, including the one that opened the
                        // stream.
                        mPlayer.inputData(pDataBuffer, nOffset, nValidLen, type, 0);
                    }

                    public void onHandleFileSize(int nSize) {
                    }

                    // Steps run in order: close the player, notify the caller directly, mark the
                    // file, broadcast, then stop the download on a pool thread.
                    public void onBackupFinished(float progress) {
                        mPlayer.closeStream();
                        if (null != callback) {
                            callback.onDownloadFinished(progress);
                        }
                        Account account = Account.getInstance();
                        // For example, progress 0.95 marks the file as finished in the config,
                        // while 0.85 leaves it unmarked.
                        if (progress >= 0.9) {
                            account.getConfig().setVideoDownLoadFinished(fileName, true);
                        }
                        LocalBroadcastManager mLocalBroadcast = LocalBroadcastManager.getInstance(account.getContext());
                        // The broadcast is sent through LocalBroadcastManager, so only this app's
                        // receivers get the action and its percent extra.
                        Intent intent = new Intent("download_success");
                        intent.putExtra("download_percent", progress);
                        mLocalBroadcast.sendBroadcast(intent);
                        Account.getThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                Device device = getParentDevice();
                                device.mHbNet.stopDownload(mIndex);
                            }
                        });
                    }
                });

        if (null != callback) {
            runOnUiThread(new Runnable() {
                public void run() {
                    callback.onDownloadVideo(result, tag);
                }
            });
        }

    }

    /**
     * These three queries go straight to the device's network layer by channel index and run on
     * the caller's thread.
     */
    public int getDownloadFileSize() {
        Device device = getParentDevice();
        return device.mHbNet.getDownloadFileSize(mIndex);
    }

    public float getDownloadVideoProgress() {
        Device device = getParentDevice();
        return device.mHbNet.getDownloadProgress(mIndex);
    }

    public boolean isDownloadingVideo() {
        Device device = getParentDevice();
        return device.mHbNet.isDownloading(mIndex);
    }

    /**
     * Returns false when the connection state is not 1 or neither helper has the PLAYING bit set.
     * Preview is preferred when both are playing.
     */
    public boolean startRecord(String filePathName, PlaySDK.OnRecordFileListener listener) {
        boolean operationResult = false;
        do {
            Device device = getParentDevice();
            if (1 != device.getConnectionState()) {
                break;
            }
            if ((mPreview.getVideoState() & VIDEO_STATE_PLAYING) != 0) {
                operationResult = mPreview.startRecordVideo(filePathName, listener);
            } else if ((mPlayback.getVideoState() & VIDEO_STATE_PLAYING) != 0) {
                operationResult = mPlayback.startRecordVideo(filePathName, listener);
            }
        } while (false);
        return operationResult;
    }

    public boolean stopRecord() {
        // Stops both helpers unconditionally and always reports true.
        mPreview.stopRecord();
        mPlayback.stopRecord();
        return true;
    }

    public boolean isRecording() {
        return (mPreview.isRecording() || mPlayback.isRecording());
    }

    /**
     * Record searches go only through the playback helper.
     */
    public List<RecordFileInfo> findRecordFiles(long timestamp) {
        return mPlayback.findRecordFiles(timestamp);
    }


    public List<Boolean> findRecordDate(long startTimeStamp, long endTimeStamp){
        return mPlayback.findRecordDate(startTimeStamp, endTimeStamp);
    }


    /**
     * Returns this channel's index whatever the coordinates.
     */
    public int hitTest(float x, float y) {
        return getIndex();
    }

    /**
     * Recording is stopped before the video that feeds it.
     */
    public void stopAll() {
        stopRecord();
        stopVideo();
    }

    public Object getTag() {
        return mTag.get();
    }

    public void setTag(Object tag) {
        // Replaces the reference rather than reusing it, because a WeakReference's target cannot
        // be changed.
        mTag = new WeakReference<Object>(tag);
    }

    public void runOnUiThread(@NonNull Runnable runnable) {
        // Handler.post always queues the runnable, so even a call made on the main thread runs
        // later, not inline.
        mMainHandler.post(runnable);
    }

    /**
     * A null callback posts nothing.
     */
    public void runFinishCallbackOnUiThread(final int errorCode, final FinishCallback callback, final Object tag) {
        if (null != callback) {
            runOnUiThread(new Runnable() {
                public void run() {
                    callback.onFinish(errorCode, tag);
                }
            });
        }
    }

}
