/*
 * Playback controls bound to a VideoView given by setVideoView: a seek bar on a 0–1000 scale,
 * current and total time labels, and a pause button. startVideo starts playback and schedules a
 * main-thread Handler tick. Each tick, while the video plays, moves the seek bar and current-time
 * label and schedules the next one a second later. Ticks stop once the video is not playing.
 * Dragging the seek bar seeks the video, and the listener is told of start, pause and completion.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.util.Log;

import java.util.Formatter;
import java.util.Locale;

public class MediaControllView extends RelativeLayout {

    /**
     * A non-static inner class, so an instance must be created through an existing
     * MediaControllView instance.
     */
    public abstract class VideoPlayListener {
        public abstract void onPlayStart();
        public abstract void onPlayStop();
        public abstract void onPlayPause();
    }
    VideoPlayListener mListener;

    VideoView mVideoView;
    SeekBar mSeekBar;
    TextView mCurrentTime;
    TextView mSumTime;
    ImageView mControllerView;
    /**
     * The formatter writes into mFormatBuilder; stringForTime clears the builder before each use,
     * so one pair serves every label update.
     */
    Formatter mFormatter;
    StringBuilder mFormatBuilder;

    Handler mHandler;

    public MediaControllView(Context context) {
        super(context);

        initView();
    }

    public MediaControllView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public MediaControllView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {

        View.inflate(getContext(), R.layout.widget_media_controller, this);

        // Bound to the main looper, so the seek bar and label updates run on the UI thread.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(mVideoView == null) return;

                // When playback is paused or finished no new tick is posted, and startVideo must
                // be called to restart the updates.
                if(mVideoView.isPlaying()) {

                    double sumTime = mVideoView.getDuration();
                    double curTime = mVideoView.getCurrentPosition();

                    // Position as per-mille of duration: 50000 ms of 200000 ms gives 250.
                    int process = (int)((curTime/sumTime)*1000);
                    mSeekBar.setProgress(process);

                    if (mVideoView.getVisibility() == View.VISIBLE){

                        Log.i("","");
                    }

                    setCurrentTime(mVideoView.getCurrentPosition());

                    mHandler.sendEmptyMessageDelayed(0, 1000);
                }
            }
        };

        mSeekBar = (SeekBar) this.findViewById(R.id.seek_bar);
        mCurrentTime = (TextView) this.findViewById(R.id.current_time);
        mSumTime = (TextView) this.findViewById(R.id.duration);
        mControllerView = (ImageView) this.findViewById(R.id.play_pause);

        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        // The seek bar scale is per-mille of the video's duration, matching the tick's
        // calculation.
        mSeekBar.setMax(1000);

        mControllerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only pauses and reports onPlayPause; playback restarts through
                // startVideo.
                mVideoView.pause();

                if (mListener != null) {
                    mListener.onPlayPause();
                }
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if(mVideoView == null) return;
                int dur = mVideoView.getDuration();
                // Maps progress back to milliseconds in long arithmetic, because progress times a
                // long duration can pass the int range. For example, 1000 times 3,000,000 ms is
                // 3e9.
                int pos = (int) ((long) seekBar.getProgress() * dur / 1000L);
                // The label shows the player's actual position, not the target pos.
                setCurrentTime(mVideoView.getCurrentPosition());

                // The tick's own setProgress also fires this callback with fromUser false, so only
                // user drags seek.
                if(fromUser) {
                    mVideoView.seekTo(pos);
                }
            }
        });

    }

    public VideoView getVideoView() {
        return mVideoView;
    }

    public void setVideoView(VideoView videoView) {
        mVideoView = videoView;
        if(mVideoView == null) return;

        // On completion the listener gets onPlayStop; the tick loop ends by itself because the
        // video is no longer playing.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mListener != null) {
                    mListener.onPlayStop();
                }
            }
        });

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });

        mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });
    }

    public void startVideo() {

        if (mVideoView != null) {
            mVideoView.requestFocus();
            mVideoView.start();
            // Clearing the background lets the video frames show instead of any drawable set on
            // the VideoView.
            mVideoView.setBackground(null);

            if (mListener != null) {
                mListener.onPlayStart();
            }

            // The first progress tick comes one second after start.
            mHandler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    public void pauseVideo() {

        if(mVideoView != null) {
            mVideoView.pause();

            if (mListener != null) {
                mListener.onPlayPause();
            }
        }
    }

    public void setCurrentTime(int nCurT) {

        // Negative times are ignored; zero shows "00:00".
        if (nCurT >= 0) {
            mCurrentTime.setText(stringForTime(nCurT));
        }
    }

    public void setSumTime(int nSumT) {

        // A zero or negative total leaves the label unchanged.
        if (nSumT > 0) {
            mSumTime.setText(stringForTime(nSumT));
        }
    }

    /**
     * Takes a value on the same 0–1000 scale set in initView.
     */
    public void setSeekBarProcess (int present) {
        mSeekBar.setProgress(present);
    }

    /**
     * Drops milliseconds, then adds an hours field only when needed: 3725000 ms gives "1:02:05"
     * and 65000 ms gives "01:05".
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds)
                    .toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    public void setVideoPlayListener (VideoPlayListener listener) {
        mListener = listener;
    }

}
