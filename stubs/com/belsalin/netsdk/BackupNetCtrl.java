// Stand-in: local replacement of the device SDK's record download (backup) link. It hands the simulated
// stream of the record spans to the callback from a background thread; no network.
package com.belsalin.netsdk;

import java.util.List;

public class BackupNetCtrl {
    public interface BackupCallback {
        void onHandleRecvData(byte[] pDataBuffer, int nOffset, int nValidLen);

        void onHandleFileSize(int nSize);

        void onBackupFinished(float progress);
    }

    private final List<long[]> mSpans;
    private final BackupCallback mCallback;
    private final Thread mThread;
    private final long mSize;
    private volatile long mSent;
    private volatile boolean mRunning = true;

    BackupNetCtrl(List<long[]> spans, BackupCallback callback) {
        mSpans = spans;
        mCallback = callback;
        long size = 16;
        for (long[] s : spans)
            size += HBNetCtrl.bytesFor(s[1] - s[0]);
        mSize = size;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                send();
            }
        }, "SimDeviceBackup");
        mThread.setDaemon(true);
    }

    void start() {
        mThread.start();
    }

    /** Sends the spans about 50 times faster than real time, then reports the part sent. */
    private void send() {
        mCallback.onHandleFileSize(size());
        byte[] head = HBNetCtrl.header(1280, 720);
        mCallback.onHandleRecvData(head, 0, head.length);
        mSent = head.length;
        try {
            for (long[] s : mSpans) {
                for (long n = 0; mRunning && n < (s[1] - s[0]) / HBNetCtrl.FRAME_MS; n++) {
                    byte[] frame = n % HBNetCtrl.FPS == 0 ? HBNetCtrl.I_FRAME : HBNetCtrl.P_FRAME;
                    mCallback.onHandleRecvData(frame, 0, frame.length);
                    mCallback.onHandleRecvData(HBNetCtrl.AUDIO, 0, HBNetCtrl.AUDIO.length);
                    mSent += frame.length + HBNetCtrl.AUDIO.length;
                    if (n % HBNetCtrl.FPS == HBNetCtrl.FPS - 1)
                        Thread.sleep(20);
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
        mRunning = false;
        mCallback.onBackupFinished(progress());
    }

    void stop() {
        mRunning = false;
        if (Thread.currentThread() != mThread) {
            mThread.interrupt();
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    boolean isRunning() {
        return mRunning;
    }

    int size() {
        return (int) Math.min(mSize, Integer.MAX_VALUE);
    }

    float progress() {
        return (float) mSent / mSize;
    }
}
