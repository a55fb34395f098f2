/*
 * Wraps a native YUV converter behind one shared instance. Init creates a native handle for a
 * source format and size and a destination format and size, Convert runs one frame through that
 * handle, and Release or finalization frees it. The handle in lConvert and the last successful
 * parameters are guarded by a read-write lock: Init and Release take the write side and Convert
 * takes the read side. Init must succeed before Convert does any work; without a handle, Convert
 * returns false.
 */
package com.belsalin.yuv;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Yuv {

    public final static String TAG = "yuv";
    private static Yuv mInstance;
    /**
     * Path passed to native init, built once when the class loads.
     */
    private final static String FILE_NAME = Environment.getExternalStorageDirectory().getAbsolutePath() + "/test.yuv";

    private int mSrcFormat = ImageFormat.NV21;
    private int mDstFormat = 19; // YUV420 planar (I420)
    private int mSrcW = 0;
    private int mSrcH = 0;
    private int mDstW = 0;
    private int mDstH = 0;

    /**
     * Native converter handle; 0 means none exists, and the native calls below are skipped in that
     * case.
     */
    protected long lConvert = 0;

    protected final ReadWriteLock mLockConvert = new ReentrantReadWriteLock();
    protected final Lock mLockConvertWrite = mLockConvert.writeLock();
    protected final Lock mLockConvertRead = mLockConvert.readLock();


    public static Yuv GetInstance() {
        if (mInstance == null) {
            mInstance = new Yuv();
        }
        return mInstance;
    }

    static {
        try {
            System.loadLibrary("yuv");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            System.exit(-100);
        }
    }

    public boolean Init(int srcFormat, int iSrcW, int iSrcH, int dstFormat, int iDstW, int iDstH) {
        boolean bRet = false;
        mLockConvertWrite.lock();
        if (lConvert != 0) {
            // A live handle is kept only when all six parameters match the last successful Init;
            // any difference, such as a new width of 1280 instead of 640, frees it so a fresh one
            // is built below.
            if (srcFormat != mSrcFormat || dstFormat != mDstFormat || iSrcW != mSrcW || iSrcH != mSrcH || iDstW != mDstW || iDstH != mDstH) {
                release(lConvert);
                lConvert = 0;
            }
        }

        if (lConvert == 0) {
            lConvert = init(srcFormat, iSrcW, iSrcH, dstFormat, iDstW, iDstH, FILE_NAME);
            // Parameters are recorded only when native init returns a handle, so a failed call
            // leaves no handle and keeps the old values for the next comparison.
            if (lConvert != 0) {
                mSrcW = iSrcW;
                mSrcH = iSrcH;
                mDstW = iDstW;
                mDstH = iDstH;
                mDstFormat = dstFormat;
                mSrcFormat = srcFormat;
            }
        }

        if (lConvert != 0) {
            bRet = true;
        }
        mLockConvertWrite.unlock();
        return bRet;
    }


    public boolean Convert(byte[] srcData, byte[] dstData, Camera.CameraInfo cameraInfo) {
        boolean bRet = false;
        // The read lock lets conversions overlap while stopping Init and Release from replacing
        // the handle mid-frame.
        mLockConvertRead.lock();
        if (lConvert != 0) {
            bRet = true;
            // Dispatch uses the recorded format pair, where 17 is ImageFormat.NV21; any other pair
            // returns false without touching dstData.
            if (mDstFormat == 19 && mSrcFormat == 17) {
                NV21ToI420(lConvert, srcData, dstData, cameraInfo);
            } else if (mDstFormat == 21 && mSrcFormat == 17) {
                NV21ToNV12(lConvert, srcData, dstData, cameraInfo);
            } else if (mDstFormat == 21 && mSrcFormat == 0x32315659) { //YV12
                YV12ToNV12(lConvert, srcData, dstData, cameraInfo);
            } else {
                bRet = false;
            }
        }
        mLockConvertRead.unlock();
        return bRet;
    }

    public void Release() {
        mLockConvertWrite.lock();
        if (lConvert != 0) {
            release(lConvert);
            lConvert = 0;
        }
        mLockConvertWrite.unlock();
    }
    public void sayHelloFromJNI() {
        Log.e(TAG, "sayHelloFromJNI: " + sayHello());
    }

    @Override
    protected void finalize() throws Throwable {
        mLockConvertWrite.lock();
        if (lConvert != 0) {
            release(lConvert);
            lConvert = 0;
        }
        mLockConvertWrite.unlock();
        super.finalize();
    }

    private static native String sayHello();

    public native long init(int srcFormat, int iSrcW, int iSrcH, int iDstFormat, int iDstW, int iDstH, String filePath);

    public native void release(long handle);

    public native void NV21ToI420(long handle, byte[] srcData, byte[] dstData, Camera.CameraInfo cameraInfo);

    public native void NV21ToNV12(long handle, byte[] srcData, byte[] dstData, Camera.CameraInfo cameraInfo);

    public native void YV12ToNV12(long handle, byte[] srcData, byte[] dstData, Camera.CameraInfo cameraInfo);
}
