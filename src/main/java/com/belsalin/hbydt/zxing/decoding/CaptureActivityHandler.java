/*
 * Two handlers share the scan loop: this one runs on the activity's looper and mDecodeHandler runs
 * on a background HandlerThread. The camera hands one frame to the decode handler, decode posts
 * success or failure back here, and a failure asks for the next frame, so frames are requested one
 * after another rather than streamed. mScanning gates the loop and makes late results be ignored.
 * CameraManager must be initialised and its driver opened before construction, because the
 * constructor calls CameraManager.get() and starts the preview at once.
 */
package com.belsalin.hbydt.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.friends.ScanQrActivity;
import com.belsalin.hbydt.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Runs the scan loop of ScanQrActivity on its main thread: starts the preview, sends preview frames
 * one at a time to a decoding thread, and hands the first code found to the activity. Scanning
 * then rests until a R.id.restart_preview message comes.
 */
public final class CaptureActivityHandler extends Handler {
    private static final int DECODE = 1, DECODE_SUCCEEDED = 2, DECODE_FAILED = 3;

    private final ScanQrActivity mActivity;
    private final HandlerThread mDecodeThread = new HandlerThread("QRDecode");
    private final Handler mDecodeHandler;
    private final MultiFormatReader mReader = new MultiFormatReader();
    private boolean mScanning;

    /**
     * decodeFormats null means QR codes only; characterSet null means the reader's guess.
     */
    public CaptureActivityHandler(ScanQrActivity activity, Collection<BarcodeFormat> decodeFormats, String characterSet) {
        mActivity = activity;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats != null ? decodeFormats : EnumSet.of(BarcodeFormat.QR_CODE));
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        mReader.setHints(hints);
        // The thread must be running before getLooper, which waits until the thread's looper
        // exists.
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                }
            }
        };
        // startPreview comes first because requestPreviewFrame does nothing until the camera is
        // previewing.
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    CameraManager.get().buildLuminanceSource(data, width, height))));
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            // reset in finally clears the reader's state whether or not a code was found, before
            // the next frame arrives.
            mReader.reset();
        }
        // Sent from the decode thread; a missing code and a found one both come back as a message
        // on the main looper.
        obtainMessage(result != null ? DECODE_SUCCEEDED : DECODE_FAILED, result).sendToTarget();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == DECODE_SUCCEEDED && mScanning) {
            mScanning = false;
            mActivity.handleDecode((Result) message.obj, (Bitmap) null);
        } else if (message.what == DECODE_FAILED && mScanning) {
            CameraManager.get().requestPreviewFrame(mDecodeHandler, DECODE);
        }
    }

    private void restartPreviewAndDecode() {
        // The guard keeps a repeated restart from issuing a second frame request while the loop is
        // already running.
        if (!mScanning) {
            mScanning = true;
            CameraManager.get().requestPreviewFrame(mDecodeHandler, DECODE);
            mActivity.drawViewfinder();
        }
    }

    /**
     * Stops the preview and the decoding thread and waits for it to end.
     */
    public void quitSynchronously() {
        // Clearing the flag first makes any result still in flight be ignored; the removeMessages
        // calls at the end drop results already queued.
        mScanning = false;
        CameraManager.get().stopPreview();
        mDecodeThread.quit();
        try {
            // Waits at most half a second for the decode thread to finish the frame it is working
            // on.
            mDecodeThread.join(500L);
        } catch (InterruptedException e) {
            // leave it
        }
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }
}
