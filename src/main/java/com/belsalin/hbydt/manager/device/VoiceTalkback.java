/*
 * Opens the microphone and the device's voice channel together under the object's lock, then hands
 * the AudioRecord to a dedicated collect thread that reads 640-byte packets and sends them until
 * mTalking clears. Incoming audio from the net callback is played through an AudioTrack created on
 * the first packet. stopTalkback clears the flag and releases the track under the same lock, waits
 * for the collect thread, then closes the device side.
 */
package com.belsalin.hbydt.manager.device;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.util.Log;
import com.belsalin.netsdk.BaseNetControl;

import java.lang.ref.WeakReference;

/**
 * Voice talk with one device: the phone's microphone goes to the device as 8 kHz 16-bit mono PCM
 * in 640-byte packets, and the device's sound (DATA_TYPE_AUDIO, same format) is played.
 */
public class VoiceTalkback {
    static final String TAG = VoiceTalkback.class.getSimpleName();
    private static final int SAMPLE_RATE = 8000;
    /**
     * 8000 samples/s at 2 bytes each on one channel is 16000 bytes/s, so a 640-byte packet is 320
     * samples, or 40 ms.
     */
    private static final int PACKET_SIZE = 640;

    private final WeakReference<Device> mParentDevice;
    /**
     * Volatile because the collect thread polls it outside the lock.
     */
    private volatile boolean mTalking = false;
    private Thread mCollectThread;
    private AudioTrack mAudioTrack;

    VoiceTalkback(Device device) {
        mParentDevice = new WeakReference<>(device);
    }

    public boolean isTalking() {
        return mTalking;
    }

    /**
     * Starts on the thread pool; callback hears 0, -320 when the device is not connected, -302
     * when the microphone cannot be opened, or the device's refusal.
     */
    public void startTalkback(final FinishCallback callback, final Object tag) {
        Account.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Device device = mParentDevice.get();
                if (device != null) {
                    // If the device has been collected, nothing runs and the callback is never
                    // called.
                    device.runFinishCallbackOnUiThread(performStartTalkback(device), callback, tag);
                }
            }
        });
    }

    synchronized int performStartTalkback(final Device device) {
        // A second start while talking reports success and changes nothing.
        if (mTalking) {
            return 0;
        }
        if (Device.CONNECTION_STATE_CONNECTED != device.getConnectionState()) {
            return -320;
        }
        // At least two packets of buffer, 1280 bytes, or the platform minimum if that is larger.
        int bufferSize = Math.max(PACKET_SIZE * 2, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        final AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (RuntimeException e) {
            Log.e(TAG, "麦克风打开失败: " + e);
            return -302;
        }
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            return -302;
        }
        int error = device.mHbNet.startVoice(new BaseNetControl.NetDataCallback() {
            @Override
            public void onNetData(DataType type, byte[] pData, int nOffset, int nLen, long timestamp) {
                if (type == DataType.DATA_TYPE_AUDIO) {
                    playVoice(pData, nOffset, nLen);
                }
            }

            @Override
            public void onDisconnected() {
                stopTalkback();
            }
        });
        // On refusal the recorder is released and the device's own code is returned unchanged.
        if (error != 0) {
            record.release();
            return error;
        }
        // Set before the thread starts so its loop runs from the first check.
        mTalking = true;
        mCollectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] packet = new byte[PACKET_SIZE];
                record.startRecording();
                while (mTalking) {
                    int length = record.read(packet, 0, PACKET_SIZE);
                    if (length > 0) {
                        device.mHbNet.sendVoiceData(packet, 0, length);
                    }
                }
                // The collect thread owns the recorder: it stops and releases it after the loop,
                // and stopTalkback does not touch it.
                record.stop();
                record.release();
            }
        }, "VoiceTalkback");
        mCollectThread.start();
        Log.i(TAG, device + "开始语音对讲");
        return 0;
    }

    private synchronized void playVoice(byte[] data, int offset, int length) {
        // Shares the lock with stopTalkback, so no packet is written to a released track and none
        // recreates it after stop.
        if (!mTalking) {
            return;
        }
        if (mAudioTrack == null) {
            // Four packets of buffer, 2560 bytes or 160 ms, unless the platform minimum is larger.
            int bufferSize = Math.max(PACKET_SIZE * 4, AudioTrack.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            mAudioTrack.play();
        }
        mAudioTrack.write(data, offset, length);
    }

    public void stopTalkback() {
        Thread thread;
        synchronized (this) {
            if (!mTalking) {
                return;
            }
            mTalking = false;
            thread = mCollectThread;
            mCollectThread = null;
            if (mAudioTrack != null) {
                mAudioTrack.stop();
                mAudioTrack.release();
                mAudioTrack = null;
            }
        }
        // wait for the last packet before the device stops listening
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "等待采集线程退出被中断");
            }
        }
        Device device = mParentDevice.get();
        if (device != null) {
            device.mHbNet.stopVoice();
            Log.i(TAG, device + "停止语音对讲");
        }
    }
}
