package com.belsalin.hbydt.zxing.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * The back camera of the QR scanner: opens it on a preview surface, hands single preview frames
 * to the decoder and knows the scan frame, a rectangle of the given size in the middle of the
 * preview.
 */
public final class CameraManager {
    private static CameraManager sCameraManager;

    private final Context mContext;
    private final int mViewWidth, mViewHeight, mFrameWidth, mFrameHeight;
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private int mOrientation;
    private boolean mPreviewing;

    private CameraManager(Context context, int viewWidth, int viewHeight, int frameWidth, int frameHeight) {
        mContext = context.getApplicationContext();
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
        mFrameWidth = frameWidth;
        mFrameHeight = frameHeight;
    }

    /**
     * Sets the preview view's size and the scan frame's size; a camera still open is closed.
     */
    public static void init(Context context, int viewWidth, int viewHeight, int frameWidth, int frameHeight) {
        if (sCameraManager != null) {
            sCameraManager.closeDriver();
        }
        sCameraManager = new CameraManager(context, viewWidth, viewHeight, frameWidth, frameHeight);
    }

    public static CameraManager get() {
        return sCameraManager;
    }

    /**
     * Throws RuntimeException when the camera is missing or busy.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (mCamera != null) {
            return;
        }
        Camera camera = Camera.open();
        if (camera == null) {
            throw new IOException("no back camera");
        }
        try {
            camera.setPreviewDisplay(holder);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            int rotation = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
            mOrientation = (info.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(mOrientation);

            Camera.Parameters parameters = camera.getParameters();
            // the supported preview size closest in area to the view
            long viewArea = (long) mViewWidth * mViewHeight;
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                if (mPreviewSize == null || Math.abs((long) size.width * size.height - viewArea)
                        < Math.abs((long) mPreviewSize.width * mPreviewSize.height - viewArea)) {
                    mPreviewSize = size;
                }
            }
            parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
        } catch (IOException | RuntimeException e) {
            camera.release();
            throw e;
        }
        mCamera = camera;
    }

    public synchronized void closeDriver() {
        if (mCamera != null) {
            stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public synchronized void startPreview() {
        if (mCamera != null && !mPreviewing) {
            mCamera.startPreview();
            mPreviewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (mCamera != null && mPreviewing) {
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mPreviewing = false;
        }
    }

    /**
     * The next preview frame goes to handler as message what, with the frame in obj and its width
     * and height in arg1 and arg2.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (mCamera != null && mPreviewing) {
            mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    handler.obtainMessage(what, mPreviewSize.width, mPreviewSize.height, data).sendToTarget();
                }
            });
        }
    }

    /**
     * The scan frame in the preview view's coordinates.
     */
    public Rect getFramingRect() {
        int left = (mViewWidth - mFrameWidth) / 2, top = (mViewHeight - mFrameHeight) / 2;
        return new Rect(left, top, left + mFrameWidth, top + mFrameHeight);
    }

    /**
     * The part of a preview frame that lies in the scan frame. The frame comes from the sensor
     * unrotated, so with the picture turned by 90 or 270 degrees width and height swap.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        boolean turned = mOrientation == 90 || mOrientation == 270;
        int viewWidth = turned ? mViewHeight : mViewWidth, viewHeight = turned ? mViewWidth : mViewHeight;
        int frameWidth = turned ? mFrameHeight : mFrameWidth, frameHeight = turned ? mFrameWidth : mFrameHeight;
        int w = Math.min(width, frameWidth * width / Math.max(1, viewWidth));
        int h = Math.min(height, frameHeight * height / Math.max(1, viewHeight));
        return new PlanarYUVLuminanceSource(data, width, height, (width - w) / 2, (height - h) / 2, w, h, false);
    }
}
