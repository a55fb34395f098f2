// Stand-in: local replacement of the phone-camera broadcast session. It opens no camera and encodes
// nothing; it keeps the session state (configured, streaming, camera 0 back / 1 front, flash) and calls the
// callback on the main thread as a session would: configure -> onSessionConfigured, start ->
// onPreviewStarted + onSessionStarted, switchCamera -> onPreviewStarted, stop -> onSessionStopped.
package net.majorkernelpanic.streaming;

import android.os.Handler;
import android.os.Looper;

import net.majorkernelpanic.streaming.audio.AudioStream;
import net.majorkernelpanic.streaming.video.VideoStream;

public class Session {
    public interface Callback {
        void onBitrateUpdate(long bitrate);

        void onSessionError(int reason, int streamType, Exception e);

        void onPreviewStarted();

        void onSessionConfigured();

        void onSessionStarted();

        void onSessionStopped();

        void onEncodeDataOutput(byte[] data, int frameType, long ts, int frameLen);
    }

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final Callback mCallback;
    private final VideoStream mVideo;
    private final AudioStream mAudio;
    private String mDestination;
    private int mOrientation;
    private int mCamera;
    private boolean mFlash;
    private boolean mStreaming;

    Session(Callback callback, VideoStream video, AudioStream audio, int orientation, boolean flash) {
        mCallback = callback;
        mVideo = video;
        mAudio = audio;
        mOrientation = orientation;
        mFlash = flash;
    }

    public VideoStream getVideoTrack() {
        return mVideo;
    }

    public AudioStream getAudioTrack() {
        return mAudio;
    }

    /**
     * The destination is only stored here; nothing is ever sent to it.
     */
    public void setDestination(String destination) {
        mDestination = destination;
    }

    public void setPreviewOrientation(int orientation) {
        mOrientation = orientation;
    }

    public int getCamera() {
        return mCamera;
    }

    public boolean isStreaming() {
        return mStreaming;
    }

    /**
     * Only the flag flips here, unlike libstreaming, where toggleFlash switches the camera light.
     */
    public void toggleFlash() {
        mFlash = !mFlash;
    }

    /**
     * No camera or encoder is opened here, so configure never reports onSessionError as
     * libstreaming can.
     */
    public void configure() {
        post(new Runnable() {
            @Override
            public void run() {
                mCallback.onSessionConfigured();
            }
        });
    }

    public void start() {
        if (mStreaming) {
            return;
        }
        mStreaming = true;
        post(new Runnable() {
            @Override
            public void run() {
                mCallback.onPreviewStarted();
                mCallback.onSessionStarted();
            }
        });
    }

    public void switchCamera() {
        mCamera = 1 - mCamera;
        mFlash = false;
        post(new Runnable() {
            @Override
            public void run() {
                mCallback.onPreviewStarted();
            }
        });
    }

    public void stop() {
        if (!mStreaming) {
            return;
        }
        mStreaming = false;
        post(new Runnable() {
            @Override
            public void run() {
                mCallback.onSessionStopped();
            }
        });
    }

    /**
     * Unlike libstreaming, release frees no camera or encoder here; it only stops the session.
     */
    public void release() {
        stop();
    }

    private void post(Runnable r) {
        if (mCallback != null) {
            mMain.post(r);
        }
    }
}
