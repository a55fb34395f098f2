// Stand-in: local replacement of the video decoder / renderer. It keeps the stream and play bookkeeping,
// reads the picture size from the stream header of the device stand-in ("YDTSTUB1", width, height as
// little-endian ints), makes a plain JPEG snapshot of that size and records the bytes of the shown stream to a
// file. Nothing is decoded or drawn.
package com.belsalin.playsdk;

import android.graphics.Bitmap;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public class PlaySDK {
    public interface OnPictureSizeChangedListener {
        void onPictureSizeChanged(PlaySDK player, int width, int height);
    }

    /** Buffer states: 0 buffering, 2 buffered (playing). */
    public interface OnBufferStateListener {
        void onBufferStateChanged(PlaySDK player, int oldState, int newState, float bufferingPercent);

        void onBufferStateAlmostChange(PlaySDK player, boolean almostEmpty);
    }

    public interface OnRecordFileListener {
        void onRecordErrorFile(PlaySDK player, int result);

        void onRecordFileEnd(PlaySDK player, String fileName);
    }

    private static final byte[] MAGIC = "YDTSTUB1".getBytes();
    private static final AtomicLong sHandles = new AtomicLong();

    private final long mHandle = sHandles.incrementAndGet();
    private boolean mOpened;
    /** 0 stopped, 1 paused, 2 playing. */
    private int mPlayState;
    private int mBufferState = -1;
    private int mWidth, mHeight;
    private boolean mSizePending;
    private long mTimestamp;
    private int mEnableFlag;
    private float mSpeed = 1.0f, mFrameRate;
    private int mBufferMode, mBufferCountMax;
    private byte[] mHeader, mDecryptKey;
    private PlaySurfaceView mView;
    private OnPictureSizeChangedListener mSizeListener;
    private OnBufferStateListener mBufferListener;
    private OnRecordFileListener mRecordListener;
    private FileOutputStream mRecord;
    private String mRecordName;
    /** Playback (buffer mode 3): the received frames not yet shown, played as their timestamps space them. */
    private final ArrayDeque<Frame> mFrames = new ArrayDeque<>();
    private int mVideoFrames;
    /** Wall time (ms) at which the last buffered video frame was due. */
    private long mShownAt;
    private Thread mRenderer;
    private boolean mAlmostEmpty;
    private static final int ALMOST_EMPTY_FRAMES = 50;
    /** Timestamp steps above this (a gap between records, a jump) are played as one frame at the frame rate. */
    private static final long MAX_FRAME_STEP_MS = 2000;

    /** A received frame kept in the playback buffer until its turn; it goes to the record file when shown. */
    private static class Frame {
        final int type;
        final long timestamp;
        final byte[] data;

        Frame(int type, long timestamp, byte[] data) {
            this.type = type;
            this.timestamp = timestamp;
            this.data = data;
        }

        boolean isVideo() {
            return type == 2 || type == 3;
        }
    }

    public static String getVersion() {
        return "stand-in 1.0";
    }

    /** Render contexts are only handles: nothing is drawn. */
    public static long naCreateOpenGLContext(int glVersion, Surface surface) {
        return surface == null ? 0 : sHandles.incrementAndGet();
    }

    public static void naChangeSurfaceSize(long context, int width, int height) {
    }

    public static void naDestroyOpenGLContext(long context) {
    }

    public static void naSetViewport(long context, long player) {
    }

    public synchronized void setPlaySurfaceView(PlaySurfaceView view) {
        if (mView != null && mView != view)
            mView.setViewport(0);
        mView = view;
        if (view != null) {
            view.setPlayer(this);
            view.setViewport(mHandle);
        }
    }

    public synchronized PlaySurfaceView getPlaySurfaceView() {
        return mView;
    }

    /** Opens the stream from its header; any other data is refused. */
    public synchronized boolean openStream(byte[] data, int offset, int length) {
        if (mOpened || data == null || length < 16 || !Arrays.equals(MAGIC, Arrays.copyOfRange(data, offset, offset + MAGIC.length)))
            return false;
        ByteBuffer b = ByteBuffer.wrap(data, offset + MAGIC.length, 8).order(ByteOrder.LITTLE_ENDIAN);
        mWidth = b.getInt();
        mHeight = b.getInt();
        mHeader = Arrays.copyOfRange(data, offset, offset + length);
        mOpened = true;
        mPlayState = 0;
        mTimestamp = 0;
        return true;
    }

    /** Streams by address (RTSP) need a network client, which the stand-in does not have. */
    public synchronized boolean openStream(byte[] url) {
        return false;
    }

    public synchronized boolean isOpened() {
        return mOpened;
    }

    public synchronized void closeStream() {
        stopRecordFile();
        mOpened = false;
        mPlayState = 0;
        mBufferState = -1;
        mWidth = mHeight = 0;
        mTimestamp = 0;
        mFrames.clear();
        mVideoFrames = 0;
        mAlmostEmpty = false;
        notifyAll();
    }

    /** The next video frame reports the picture size again, as after a (re)start of decoding. */
    public synchronized boolean play() {
        if (!mOpened)
            return false;
        if (mPlayState != 2) {
            mPlayState = 2;
            mSizePending = true;
            setBufferState(0, 0f);
        }
        return true;
    }

    public synchronized boolean pause() {
        if (mPlayState != 2)
            return false;
        mPlayState = 1;
        return true;
    }

    public synchronized int getPlayState() {
        return mPlayState;
    }

    /** Frame types: 0 unknown, 1 audio, 2 I-frame, 3 P-frame. Playback (buffer mode 3) keeps them until their turn. */
    public synchronized boolean inputData(byte[] data, int offset, int length, int frameType, long timestamp) {
        if (!mOpened)
            return false;
        if (mBufferMode == 3) {
            Frame frame = new Frame(frameType, timestamp, Arrays.copyOfRange(data, offset, offset + length));
            mFrames.add(frame);
            if (frame.isVideo() && ++mVideoFrames >= ALMOST_EMPTY_FRAMES && mAlmostEmpty)
                setAlmostEmpty(false);
            if (mRenderer == null) {
                mRenderer = new Thread(this::render, "PlaySDKRenderer");
                mRenderer.setDaemon(true);
                mRenderer.start();
            }
            notifyAll();
            return true;
        }
        record(data, offset, length);
        if ((frameType == 2 || frameType == 3) && mPlayState == 2)
            show(timestamp);
        return true;
    }

    private void record(byte[] data, int offset, int length) {
        if (mRecord == null)
            return;
        try {
            mRecord.write(data, offset, length);
        } catch (IOException e) {
            if (mRecordListener != null)
                mRecordListener.onRecordErrorFile(this, -1);
        }
    }

    private void show(long timestamp) {
        mTimestamp = timestamp;
        if (mSizePending) {
            mSizePending = false;
            if (mSizeListener != null)
                mSizeListener.onPictureSizeChanged(this, mWidth, mHeight);
            setBufferState(2, 1.0f);
        }
    }

    private void setAlmostEmpty(boolean almostEmpty) {
        mAlmostEmpty = almostEmpty;
        if (mBufferListener != null)
            mBufferListener.onBufferStateAlmostChange(this, almostEmpty);
    }

    /**
     * Shows the buffered frames one by one while playing, each after the video time from the one before divided by
     * the speed, and records them as they are shown; a pause keeps them.
     */
    private synchronized void render() {
        try {
            while (mOpened) {
                Frame frame = mFrames.peek();
                if (mPlayState != 2 || frame == null) {
                    wait(100);
                    continue;
                }
                if (frame.isVideo()) {
                    long step = frame.timestamp - mTimestamp;
                    if (step <= 0 || step > MAX_FRAME_STEP_MS)
                        step = (long) (1000 / (mFrameRate > 0 ? mFrameRate : 25));
                    long delay = (long) (step / mSpeed), now = System.nanoTime() / 1000000;
                    long wait = mShownAt + delay - now;
                    if (wait > 0) {
                        wait(wait);
                        continue;
                    }
                    // on time keeps the pace; far behind (after a pause or an empty buffer) starts it again from now
                    mShownAt = wait > -MAX_FRAME_STEP_MS ? mShownAt + delay : now;
                    mVideoFrames--;
                    show(frame.timestamp);
                    if (!mAlmostEmpty && mVideoFrames < ALMOST_EMPTY_FRAMES)
                        setAlmostEmpty(true);
                }
                mFrames.poll();
                record(frame.data, 0, frame.data.length);
            }
        } catch (InterruptedException e) {
            // ended
        }
        mRenderer = null;
    }

    private void setBufferState(int state, float percent) {
        int old = mBufferState;
        mBufferState = state;
        if (old != state && mBufferListener != null)
            mBufferListener.onBufferStateChanged(this, old, state, percent);
    }

    /** Drops the buffered frames but the newest reservedCount; while playing, the buffer is reported almost empty. */
    public synchronized void resetBuffer(int reservedCount) {
        while (mVideoFrames > reservedCount) {
            if (mFrames.poll().isVideo())
                mVideoFrames--;
        }
        if (mPlayState == 2)
            setAlmostEmpty(true);
    }

    /** Timestamp of the last shown video frame, as the stream carries it. */
    public synchronized long getPlayVideoTimestamp() {
        return mTimestamp;
    }

    /** A plain grey JPEG of the picture size, or null before a picture was shown. */
    public byte[] snapshot2Jpeg() {
        int width, height;
        synchronized (this) {
            if (!mOpened || mTimestamp == 0)
                return null;
            width = mWidth;
            height = mHeight;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF606060);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        bitmap.recycle();
        return ok ? out.toByteArray() : null;
    }

    /** Writes the stream header and then every frame as it is shown (live: as it is received) to fileName until stopRecordFile. */
    public synchronized boolean startRecord2Mp4File(String fileName) {
        if (!mOpened || mRecord != null)
            return false;
        try {
            mRecord = new FileOutputStream(fileName);
            mRecord.write(mHeader);
        } catch (IOException e) {
            closeRecord();
            return false;
        }
        mRecordName = fileName;
        return true;
    }

    public synchronized boolean stopRecordFile() {
        if (mRecord == null)
            return false;
        String name = mRecordName;
        closeRecord();
        if (mRecordListener != null)
            mRecordListener.onRecordFileEnd(this, name);
        return true;
    }

    private void closeRecord() {
        try {
            if (mRecord != null)
                mRecord.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mRecord = null;
        mRecordName = null;
    }

    public synchronized boolean isRecording() {
        return mRecord != null;
    }

    public synchronized void setRecordFileListener(OnRecordFileListener listener) {
        mRecordListener = listener;
    }

    public synchronized void setOnPictureSizeChangedListener(OnPictureSizeChangedListener listener) {
        mSizeListener = listener;
    }

    public synchronized void setOnBufferStateListener(OnBufferStateListener listener) {
        mBufferListener = listener;
    }

    /** Bit 0x3000 turns the sound on. */
    public synchronized int getEnableFlag() {
        return mEnableFlag;
    }

    public synchronized void setEnableFlag(int flag) {
        mEnableFlag = flag;
    }

    public synchronized void setSpeed(float speed) {
        mSpeed = speed;
    }

    public synchronized void setVideoFrameRate(float frameRate) {
        mFrameRate = frameRate;
    }

    public synchronized void setBufferMode(int mode) {
        mBufferMode = mode;
    }

    public synchronized void setBufferCountMax(int count) {
        mBufferCountMax = count;
    }

    public synchronized void setDecryptKey(byte[] key, int length) {
        mDecryptKey = key == null ? null : Arrays.copyOf(key, length);
    }
}
