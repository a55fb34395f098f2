// Stand-in: builder of the local phone-camera broadcast replacement (Session). Encoder 0 means no track.
package net.majorkernelpanic.streaming;

import android.content.Context;

import net.majorkernelpanic.streaming.audio.AudioQuality;
import net.majorkernelpanic.streaming.audio.AudioStream;
import net.majorkernelpanic.streaming.gl.SurfaceView;
import net.majorkernelpanic.streaming.video.VideoQuality;
import net.majorkernelpanic.streaming.video.VideoStream;

public class SessionBuilder {
    private static final SessionBuilder sInstance = new SessionBuilder();
    private Session.Callback mCallback;
    private int mOrientation;
    private int mAudioEncoder;
    private int mVideoEncoder;
    private AudioQuality mAudioQuality = new AudioQuality(8000, 32000);
    private VideoQuality mVideoQuality = new VideoQuality(176, 144, 20, 500000);
    private boolean mFlash;

    public static SessionBuilder getInstance() {
        return sInstance;
    }

    public SessionBuilder setCallback(Session.Callback callback) {
        mCallback = callback;
        return this;
    }

    /**
     * The surface view is ignored here, unlike libstreaming, which draws the preview on it.
     */
    public SessionBuilder setSurfaceView(SurfaceView surfaceView) {
        return this;
    }

    public SessionBuilder setPreviewOrientation(int orientation) {
        mOrientation = orientation;
        return this;
    }

    /**
     * The context is ignored here, unlike libstreaming, which keeps it for the session's streams.
     */
    public SessionBuilder setContext(Context context) {
        return this;
    }

    public SessionBuilder setAudioEncoder(int encoder) {
        mAudioEncoder = encoder;
        return this;
    }

    public SessionBuilder setAudioQuality(AudioQuality quality) {
        mAudioQuality = quality;
        return this;
    }

    public SessionBuilder setVideoEncoder(int encoder) {
        mVideoEncoder = encoder;
        return this;
    }

    public SessionBuilder setVideoQuality(VideoQuality quality) {
        mVideoQuality = quality;
        return this;
    }

    public SessionBuilder setFlashEnabled(boolean flash) {
        mFlash = flash;
        return this;
    }

    public Session build() {
        return new Session(mCallback, mVideoEncoder != 0 ? new VideoStream(mVideoQuality) : null,
                mAudioEncoder != 0 ? new AudioStream(mAudioQuality) : null, mOrientation, mFlash);
    }
}
