/*
 * Shows one channel's live video on a gesture surface and lays status hints over it: a
 * last-picture placeholder, a loading frame animation and a message, all on a shared cover. The
 * channel is held weakly, and setChannel stops the old channel's video before switching.
 * startVideo checks the parent device's connection state and hands the viewport to
 * Channel.startVideo; each progress or error code then comes back through onPostStartVideo, which
 * updates the hints. Timestamps taken along the way are logged as millisecond durations once the
 * first frame arrives.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.manager.device.Channel;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;

public class SingleVideoView extends FrameLayout {
	static final String TAG = SingleVideoView.class.getSimpleName();

	GesturePlaySurfaceView mVideoViewport;

	View mHintCover;

	ImageView mHintLoading;

	AnimationDrawable mLoadingAnimation;

	TextView mHintMessage;

	ImageView mLastPicture;

	/**
	 * Held weakly, so the view never keeps a channel alive; once it is collected, get() returns
	 * null and start, stop and callbacks do nothing.
	 */
	WeakReference<Channel> mRefChannel = new WeakReference<Channel>(null);

	/**
	 * The four stamps are System.nanoTime() values, and zero means that stage has not been reached
	 * since the last startVideo.
	 */
	long mVideoStartTime = 0;

	long mVideoNetSdkTime = 0;

	long mVideoPlaySdkTime = 0;

	long mVideoBufferingTime = 0;

	public SingleVideoView(Context context) {
		super(context);

		initView(context);
	}

	public SingleVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context);
	}

	public SingleVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initView(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		int limitedWidth = w / 3;
		int limitedHeight = h / 3;

		// This re-measures the loading image after the children are measured, so its measured
		// size, which layout uses, is capped at a third of the view. For a 900x600 spec it is at
		// most 300x200.
		mHintLoading.measure(
				MeasureSpec.makeMeasureSpec(limitedWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(limitedHeight, MeasureSpec.AT_MOST));
	}

	void initView(Context context) {
		int mShortAnimationDuration = context.getResources().getInteger(
				android.R.integer.config_shortAnimTime);

		View view = LayoutInflater.from(context).inflate(
				R.layout.widget_single_video, this);
		mVideoViewport = (GesturePlaySurfaceView) view
				.findViewById(R.id.video_viewport);
		mLastPicture = (ImageView) view.findViewById(R.id.last_picture);

		mHintCover = view.findViewById(R.id.hint_cover);

		mHintLoading = (ImageView) view.findViewById(R.id.hint_loading);
		// The hint_loading image in the layout must hold an AnimationDrawable, or this cast
		// throws.
		mLoadingAnimation = (AnimationDrawable) mHintLoading.getDrawable();

		mHintMessage = (TextView) view.findViewById(R.id.hint_message);

		// Runs last, because it touches every hint view looked up above.
		resetView();
	}

	public void setChannel(Channel channel) {
		// Compares by identity, so setting the same channel again keeps the video running.
		// Stopping happens before the reference is replaced, so stopVideo still reaches the old
		// channel.
		if (mRefChannel.get() != channel) {
			stopVideo();
			resetView();
			mRefChannel = new WeakReference<Channel>(channel);
		}
	}

	public Channel getChannel() {
		return mRefChannel.get();
	}

	public void startVideo(long startTime, int videoType) {
		final Channel channel = mRefChannel.get();
		if ((channel == null)) {
			return;
		}

		Device device = channel.getParentDevice();
		int connectionState = device.getConnectionState();
		// Only connection state 1 goes on to start video. -1 shows the device_connecting string,
		// and any other state shows the error text for -320, the same as the -320 callback case.
		if (1 != connectionState) {
			if (-1 == connectionState) {
				showLastPicture(true);
				showLoadingAnimation(false);
				setMessage(R.string.device_connecting);
			} else {
				showLastPicture(true);
				showLoadingAnimation(false);
				setMessage(ManagerError.getErrorMessage(getContext(),
						-320));
			}
		} else {
			// 重置计时
			mVideoStartTime = System.nanoTime();
			mVideoNetSdkTime = 0;
			mVideoPlaySdkTime = 0;
			mVideoBufferingTime = 0;

			showLastPicture(true);

			// When the video state already has the net-SDK bit, no linking hint is shown.
			int videoState = channel.getVideoState();
			if ((videoState & Channel.VIDEO_STATE_NETSDK_OK) == 0) {
				showLoadingAnimation(true);
				setMessage(R.string.video_linking);
			}

			// 获取视频宽高，进行layout摆放
			mVideoViewport.setImageSize(channel.getLastVideoWidth(),
					channel.getLastVideoHeight());
			// 开始视频
			channel.startVideo(mVideoViewport, startTime, videoType,
					new Channel.StartVideoCallback() {
						@Override
						public void onStartVideo(int errorCode, int videoWidth,
												 int videoHeight, float percentOfBuffering,
												 Object args) {
							onPostStartVideo(errorCode, videoWidth, videoHeight,
									percentOfBuffering, args);
						}
					}, channel);
		}
	}

	void onPostStartVideo(int errorCode, int videoWidth, int videoHeight,
						  float percentOfBuffering, Object args) {
		final Channel channel = mRefChannel.get();
		// startVideo passes the channel itself as args. A callback still in flight for a channel
		// replaced by setChannel therefore fails this check and is dropped.
		if ((channel == null) || (channel != args)) {
			Log.w(TAG, "当前通道是：" + channel + "，忽略通道：" + args + "的视频");
			return;
		}

		int videoState = channel.getVideoState();
		switch (errorCode) {
		// -336 and -335 record the decode and network stage stamps. They show their hint only
		// while the later state bit is still clear.
		case -336: { // 缓冲的在没有画面的时候
			if ((videoState & Channel.VIDEO_STATE_PLAYING) == 0) {
				showLoadingAnimation(true);
				String format = getContext().getResources().getString(
						R.string.video_bufferring_formatter);
				setMessage(String.format(format, 0));
			}

			mVideoPlaySdkTime = System.nanoTime();
		}
		break;
		case -337: { // 正在缓冲
			if ((videoState & Channel.VIDEO_STATE_PLAYSDK_OK) == 0) {
				break;
			}

			showLoadingAnimation(true);
			String format = getContext().getResources().getString(
					R.string.video_bufferring_formatter);
			// The fraction becomes a whole percent that is truncated, not rounded: 0.456 gives 45.
			setMessage(String.format(format,
					(int) (percentOfBuffering * 100f)));
		}
		break;
		case -338: {
			if ((videoState & Channel.VIDEO_STATE_PLAYING) == 0) {
				break;
			}

			showLoadingAnimation(false);
			setMessage("");
		}
		break;
		case -335: {
			if ((videoState & Channel.VIDEO_STATE_PLAYSDK_OK) == 0) {
				showLoadingAnimation(true);
				setMessage(R.string.video_opening);
			}

			mVideoNetSdkTime = System.nanoTime();
		}
		break;
		// Zero means the first frame is ready. The real video size replaces the guessed one, every
		// hint is cleared, and the placeholder fades out.
		case 0: {
			mVideoViewport.setImageSize(videoWidth, videoHeight);
			showLoadingAnimation(false);
			setMessage("");
			showLastPicture(false);

			outputStartVideoTime(videoWidth, videoHeight);
		}
		break;
		case -320: {
			Device device = channel.getParentDevice();
			int connectionState = device.getConnectionState();
			if (-1 == connectionState) {
				showLastPicture(true);
				showLoadingAnimation(false);
				setMessage(R.string.device_connecting);
			} else {
				showLastPicture(true);
				showLoadingAnimation(false);
				setMessage(ManagerError.getErrorMessage(getContext(),
						errorCode));
			}
		}
		break;
		default: {
			showLastPicture(true);
			showLoadingAnimation(false);
			setMessage(ManagerError.getErrorMessage(getContext(), errorCode));
		}
		break;
		}
	}

	public void stopVideo() {
		Channel channel = mRefChannel.get();
		if (channel != null) {
			channel.stopVideo();
			mVideoViewport.setImageSize(0, 0);
		}
	}

	public void setVideoScaleType(GesturePlaySurfaceView.ScaleType type) {
		// Any type other than FIT_CENTER falls to FIT_XY. The viewport and the placeholder always
		// get matching modes, so the last picture lines up with the video.
		switch (type) {
		case FIT_CENTER:
			mVideoViewport
					.setScaleType(GesturePlaySurfaceView.ScaleType.FIT_CENTER);
			mLastPicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
			break;

		case FIT_XY:
		default:
			mVideoViewport
					.setScaleType(GesturePlaySurfaceView.ScaleType.FIT_XY);
			mLastPicture.setScaleType(ImageView.ScaleType.FIT_XY);
			break;
		}
	}

	void outputStartVideoTime(int videoWidth, int videoHeight) {
		// 启用调试时，启动一堆的计时
		if (Log.getFlag() != 0) {
			Channel channel = mRefChannel.get();
			if (channel == null) {
				return;
			}

			long currentTime = System.nanoTime();

			long totalTime = 0;
			// Each span needs both of its stamps to be set and in order, or it stays 0. With the
			// network stamp 500,000,000 ns after the start, netSdkTime is 500 ms.
			if (currentTime >= mVideoStartTime && mVideoStartTime > 0) {
				totalTime = (currentTime - mVideoStartTime) / 1000000L;
			}

			long netSdkTime = 0;
			if (mVideoNetSdkTime >= mVideoStartTime && mVideoNetSdkTime > 0
					&& mVideoStartTime > 0) {
				netSdkTime = (mVideoNetSdkTime - mVideoStartTime) / 1000000L;
			}

			long playSdkTime = 0;
			if (mVideoPlaySdkTime >= mVideoNetSdkTime && mVideoPlaySdkTime > 0
					&& mVideoNetSdkTime > 0) {
				playSdkTime = (mVideoPlaySdkTime - mVideoNetSdkTime) / 1000000L;
			}

			long bufferTime = 0;
			if (currentTime >= mVideoPlaySdkTime && mVideoPlaySdkTime > 0) {
				bufferTime = (currentTime - mVideoPlaySdkTime) / 1000000L;
			}

			StringBuilder sb = new StringBuilder();
			sb.append("开启").append(channel).append("视频").append(videoWidth)
					.append("*").append(videoHeight).append("共耗时")
					.append(totalTime).append("ms。其中，网络连接")
					.append(netSdkTime).append("ms，开启解码")
					.append(playSdkTime).append("ms，数据缓冲")
					.append(bufferTime).append("ms。");

			Log.i(TAG, sb.toString());
		}
	}

	public GesturePlaySurfaceView getVideoViewport() {
		return mVideoViewport;
	}

	public void setMessage(String message) {
		// An empty message hides the text first, so hideHintCover sees it gone and may drop the
		// cover.
		if (message == null || message.isEmpty()) {
			mHintMessage.setVisibility(GONE);
			hideHintCover();
		} else {
			mHintMessage.setText(message);

			mHintCover.setVisibility(VISIBLE);
			// Fading in only when the text was hidden keeps repeated updates, such as buffering
			// percentages, from restarting the animation.
			if (mHintMessage.getVisibility() != VISIBLE) {
				Animation a = AnimationUtils.loadAnimation(getContext(),
						R.anim.fade_in);
				mHintMessage.startAnimation(a);
				mHintMessage.setVisibility(VISIBLE);
			}
		}
	}

	public void setMessage(int resId) {
		String message = null;
		// Zero, or a failed lookup, leaves the message null, which hides the text.
		if (resId != 0) {
			try {
				message = getContext().getResources().getString(resId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		setMessage(message);
	}

	public void showLastPicture(boolean show) {
		if (show) {
			Channel channel = mRefChannel.get();
			if (null == channel) {
				// With no channel, the placeholder is hidden but keeps an opaque black drawable.
				mLastPicture.setImageDrawable(new ColorDrawable(0xFF000000));
				mLastPicture.setVisibility(GONE);
			} else {
				File file = channel.getLastPictureFile();
				if (file == null) {
					mLastPicture.setImageDrawable(null);
					mLastPicture.setVisibility(GONE);
				} else {
					// Glide loads only when no drawable is present. The image already shown stays
					// as it is, and a cleared one is reloaded from the channel's last-picture
					// file.
					if (mLastPicture.getDrawable() == null) {
						Glide.with(this).load(file).into(mLastPicture);
						mLastPicture.setVisibility(VISIBLE);
					} else {
						mLastPicture.setVisibility(VISIBLE);
					}
				}
			}
		} else {
			if (mLastPicture.getVisibility() != GONE) {
				Animation a = AnimationUtils.loadAnimation(getContext(),
						R.anim.fade_out);
				// Visibility is set to GONE at once, but the drawable is cleared only when the
				// fade ends, so the picture stays visible while it fades.
				a.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mLastPicture.setImageDrawable(null);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});

				mLastPicture.startAnimation(a);
				mLastPicture.setVisibility(GONE);
			} else {
				mLastPicture.setImageDrawable(null);
			}
		}
	}

	public void showLoadingAnimation(boolean show) {
		if (show) {
			mHintCover.setVisibility(VISIBLE);

			// The frame animation starts only when the spinner changes from hidden to shown, so
			// repeated calls don't restart it.
			if (mHintLoading.getVisibility() != VISIBLE) {
				Animation a = AnimationUtils.loadAnimation(getContext(),
						R.anim.fade_in);
				mHintLoading.startAnimation(a);
				mHintLoading.setVisibility(VISIBLE);

				mLoadingAnimation.start();
			}
		} else {
			mLoadingAnimation.stop();
			mHintLoading.setVisibility(GONE);
			hideHintCover();
		}
	}

	void hideHintCover() {
		// The shared cover stays up while either the spinner or the message is still showing.
		if ((mHintLoading.getVisibility() != VISIBLE)
				&& (mHintMessage.getVisibility() != VISIBLE)) {
			mHintCover.setVisibility(GONE);
		}
	}

	void resetView() {
		mLoadingAnimation.stop();
		mHintLoading.setVisibility(GONE);
		mHintMessage.setVisibility(GONE);
		mHintCover.setVisibility(GONE);
		// Clearing the drawable makes the next showLastPicture(true) load the file again.
		mLastPicture.setImageDrawable(null);
		mLastPicture.setVisibility(GONE);
	}
}
