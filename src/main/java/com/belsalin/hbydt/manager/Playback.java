/*
 * Plays back recorded video for one channel: dispatchVideo drains commands queued in the base
 * class and starts or stops a playback session on the parent device's network layer, and incoming
 * packets are fed into the player. mState is a bit set: 1 once a start is in progress, 2 once the
 * first packet has opened the player stream, 4 once the player has reported a picture size. While
 * the player plays, the buffer listeners set mRequestData, and for network types 1 to 3 a
 * fixed-delay timer turns that demand into data requests. Start progress reaches the user callback
 * as -215, then -216, then 0 with the picture size.
 */
package com.belsalin.hbydt.manager;

import com.belsalin.hbydt.util.Log;
import com.belsalin.netsdk.BaseNetControl;
import com.belsalin.playsdk.PlaySDK;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import junit.framework.Assert;

class Playback extends BaseVideo {
	static final String TAG = Playback.class.getSimpleName();

	/**
	 *  播放请求类型：无需播放数据；请求少量;
	 *  大量数据
	 */
	static final int REQUEST_NO_DATA = 0;
	static final int REQUEST_SMALL_DATA = 10;
	static final int REQUEST_LARGE_DATA = 20;
	/**
	 * 轮循播放数据的时间间隔(毫秒)
	 */
	static final int REQUEST_DATA_PERIOD = 1000;	

	/**
	 * Guards start and stop; it is reentrant, so performStartVideo and performStopVideo can lock
	 * it again while dispatchVideo already holds it.
	 */
	final ReentrantLock mLockVideo = new ReentrantLock();
	final WeakReference<Channel> mParentChannel;
	
	/**
	 * Written by the buffer listeners and the timer task, which runs on the timer pool; volatile
	 * so each thread sees the other's writes.
	 */
	volatile int mRequestData = REQUEST_NO_DATA;
	/**
	 * Repeating data-request task, scheduled only for network types 1 to 3.
	 */
	ScheduledFuture<?> mRequestFuture = null;	

	Playback(Channel channel) {
		Assert.assertNotNull(channel);
		mParentChannel = new WeakReference<Channel>(channel);
	}

	/**
	 * performStopVideo returns early when mState is 0, so the timer is cancelled here as well.
	 */
	void onDestry() {
		performStopVideo();
		if (null != mRequestFuture) {
			mRequestFuture.cancel(false);
			mRequestFuture = null;
		}
	}


	@Override
	void dispatchVideo() {
		// If another thread holds the lock, return at once and leave the commands queued for a
		// later call.
		if (!mLockVideo.tryLock()) {
			return;
		}
		try {
			boolean isCanConitnue = true;
			while (isCanConitnue) {
				final VideoCommand command = mCommandQueue.poll(); // 不阻塞
				if (null == command) {
					break;
				}
				// Only the last queued command may start playback; earlier commands run only if
				// they are stops. For example, a queue of START, STOP, START stops once, then
				// starts from the last command's time.
				if (mCommandQueue.isEmpty()) {
					switch (command.cmdId) {
					case START_VIDEO: // 开始回放
						performStartVideo(command.startTime);
						break;

					case STOP_VIDEO: // 停止回放
						performStopVideo();
						break;

					default: // 其他忽略命令
						break;
					}
					isCanConitnue = false; // 播放指令优先级最低
				} else {
					switch (command.cmdId) {
					case STOP_VIDEO: // 停止回放
						performStopVideo();
						break;

					default: // 其他忽略命令
						break;
					}
				}
				VideoCommand.release(command);
			}
		} finally {
			mLockVideo.unlock();
		}
	}

	void performStartVideo(long startTime) {
		final Channel.StartVideoCallback userCallback = mStartVideoCallback;
		final Object tag = mTag.get();
		// Each rejected start is reported through the callback and does nothing else: a zero time
		// gives -7, an offline device gives -101, and a session already in progress gives -213.
		if (0 == startTime) { // 参数错误
			if (null != userCallback) {
				userCallback.onStartVideo(-7, 0, 0, tag);
			}
			return;
		}
		
		final Channel channel = mParentChannel.get();
		final Device device = channel.getParentDevice();
		if(!device.isOnline()) {
			if (null != userCallback) {
				userCallback.onStartVideo(-101, 0, 0, tag);
			}
			return ;
		}
		
		if (0 != mState) {
			if (null != userCallback) {
				userCallback.onStartVideo(-213, 0, 0, tag);
			}
			return;
		}
		int error = -2;
		mLockVideo.lock();
		try {
			// Bit 1 is set before the network start, so PlaybackCallback accepts data as soon as
			// it arrives.
			mState |= 1;
			final Calendar startCalendar = Calendar.getInstance();
	        startCalendar.setTimeInMillis(startTime);
	        // The stop time is the last second of the start day in the default time zone; for
	        // example, a start at 14:30 plays until 23:59:59 that day.
	        final Calendar stopCalendar = Calendar.getInstance();
	        stopCalendar.setTimeInMillis(startTime);
	        stopCalendar.set(Calendar.HOUR_OF_DAY, 23);
	        stopCalendar.set(Calendar.MINUTE, 59);
	        stopCalendar.set(Calendar.SECOND, 59);
			switch(device.mDeviceParam.networkType) {
			case 1:
			case 2:
			case 3: {
					final int readError = device.mHbNet.startPlayback(channel.getIndex(), startCalendar, stopCalendar, 
							new PlaybackCallback());
					error = UniformError.mapNetsdkError(readError);
					if(0 == error) {
						// One large request primes the buffer; after that, the timer asks for more
						// only when the listeners raise mRequestData.
						device.mHbNet.getPlaybackData(channel.getIndex(), REQUEST_LARGE_DATA);
						if(null == mRequestFuture) {
							mRequestFuture = Account.getTimerPool().scheduleWithFixedDelay(
									new OnRequestDataTimer(),
									REQUEST_DATA_PERIOD, REQUEST_DATA_PERIOD, TimeUnit.MILLISECONDS);
						}
					}
					
				}
				break;
			// Network type 100 gets no timer, so this class never requests data for it.
			case 100: {
					error = UniformError.mapNetsdkError(
							device.mSmsNet.startPlayback(channel.getIndex(), startCalendar, stopCalendar, 
							new PlaybackCallback()));
				}
				break;
				
			// Unknown network types leave error at -2, which clears bit 1 and is reported as -2.
			default:
				break;
			}
		} finally {
			if (0 != error) {
				mState &= ~1;
			}
			mLockVideo.unlock();
		}
		// A started session is reported as -215; the report of success with a picture size comes
		// later from PictureSizeChanged.
		if (0 == error) {
			error = -215;
		}
		if (0 != error && null != userCallback) {
			userCallback.onStartVideo(error, 0, 0, tag);
		}
	}

	void performStopVideo() {
		mLockVideo.lock();
		try {
			// When idle there is nothing to stop, so a second stop does nothing.
			if(0 == mState) {
				return;
			}
			
			mRequestData = REQUEST_NO_DATA;
			if(null != mRequestFuture) {
				mRequestFuture.cancel(false);
				mRequestFuture = null;
			}
			
			final Channel channel = mParentChannel.get();
			final Device device = channel.getParentDevice();
			switch(device.mDeviceParam.networkType) {
			case 1:
			case 2:
			case 3: {
					device.mHbNet.stopPlayback(channel.getIndex());
				}
				break;
			case 100: {
					device.mSmsNet.stopPlayback(channel.getIndex());
				}
				break;
				
			default:
				break;
			}
			mPlayer.closeStream();
			mState = 0;
			
			Log.v(TAG, "关闭" + channel + "回放");
		} finally {
			mLockVideo.unlock();
		}
	}
	
	@Override
	boolean pauseVideo() {
		boolean pauseSuccess = false;
		// Only a picture that is showing can be paused. The data demand is dropped even if the
		// player refuses to pause, and clearing bit 4 lets the next picture-size event set it
		// again.
		if((mState & 4) != 0) {
			pauseSuccess = mPlayer.pause();
			if(pauseSuccess) {
				mState &= ~ 4;
				final Channel channel = mParentChannel.get();
				Log.v(TAG, channel + "暂停回放播放");
			}
			mRequestData = REQUEST_NO_DATA; // 停止采集数据
		}
		return pauseSuccess;
	}
	
	@Override
	boolean restartVideo() {
		// Resumes without checking state and reattaches the current viewport, which may have
		// changed while paused.
		boolean restartSuccess = mPlayer.play();
		if(restartSuccess) {
			mPlayer.setPlaySurfaceView(mRefViewport.get());
			final Channel channel = mParentChannel.get();
			Log.v(TAG, channel + "回放恢复播放，视口=" + mPlayer.getPlaySurfaceView());
		}
		return restartSuccess;
	}
	
	/**
	 * 监听器:缓冲区状态变化
	 */
	class BufferState implements PlaySDK.OnBufferStateListener {
		@Override
		public void onBufferStateChanged(PlaySDK playSdk, 
				final int oldState, final int newState) {
			// Demand changes only while the player state is 2; in any other state mRequestData is
			// left as it is.
			if(2 == playSdk.getPlayState()) {
				switch(newState) {
				// Buffer state 0 asks for a large block and state 2 stops requests; other states
				// keep the current demand.
				case 0:
					mRequestData = REQUEST_LARGE_DATA;
					break;
					
				case 2:
					mRequestData = REQUEST_NO_DATA;
					break;
					
				default:
					break;
				}
			}
		}

		@Override
		public void onBufferStateAlmostChange(PlaySDK playSdk, 
				boolean isAlmostEmpty) {
			if(2 == playSdk.getPlayState()) {
				if(isAlmostEmpty) {
					// Almost empty raises demand to at least a small block without lowering a
					// pending large one: 20 stays 20, and 0 becomes 10.
					if(mRequestData < REQUEST_SMALL_DATA) {
						mRequestData = REQUEST_SMALL_DATA;
					}
				} else {
					mRequestData = REQUEST_NO_DATA;
				}
			}
		}		
	}

	/**
	 * 监听器:画面改变
	 */
	class PictureSizeChanged implements PlaySDK.OnPictureSizeChangedListener {
		@Override
		public void onPictureSizeChanged(PlaySDK playSdk, 
				int width, int height) {
			// Bit 4 is set only by the first size report after the stream has opened.
			if(((mState & 1) != 0)
					&& ((mState & 2) != 0)
					&& ((mState & 4) == 0)) {
				mState |= 4;
				final Channel channel = mParentChannel.get();
				Log.v(TAG, "开启" + channel + "回放" + width + "*" + height + "，视口=" + mPlayer.getPlaySurfaceView());
			}
			
			final Object tag = mTag.get();
			final Channel.StartVideoCallback userCallback = mStartVideoCallback;
			// Every size report while bit 4 is set notifies the user again with 0 and the new
			// dimensions.
			if(((mState & 4) != 0) && (null != userCallback)) {
				userCallback.onStartVideo(0, width, height, tag);
			}		
		}

	}	
	
	/**
	 * 回放数据回调定时器
	 */
	class OnRequestDataTimer implements Runnable {
		@Override
		public void run() {
			final Channel channel = mParentChannel.get();
			final Device device = channel.getParentDevice();
			switch(device.mDeviceParam.networkType) {
			case 1:
			case 2:
			case 3:{
				// Requests the current demand once and then resets it, so the next request waits
				// until a listener raises it; for example, a demand of 10 gives one request for 10
				// blocks, then nothing until the buffer is almost empty again.
				if(device.isOnline() && mRequestData > 0) {
					device.mHbNet.getPlaybackData(channel.getIndex(), mRequestData);
					Log.v(TAG, "请求" + mRequestData + "块数据");
				    mRequestData = REQUEST_NO_DATA;
				}
				}
				break;
			default:
				break;
			}
		}
	}		
	
	/**
	 * 回调：设备回放数据
	 */
	class PlaybackCallback implements BaseNetControl.NetDataCallback {
		@Override
		public void onNetData(BaseNetControl.NetDataCallback.DataType dataType, byte[] bytes, int nOffset,
				int nValidLength, final long curTime) {
			// Data arriving after a stop, when bit 1 is clear, is discarded.
			if((mState & 1) != 0) {
				if(!mPlayer.isOpened()) {
					// The first packet opens the stream, and the player is then configured and
					// started, bit 2 is set and -216 goes to the user callback.
					if(mPlayer.openStream(bytes, nOffset, nValidLength)) {
						mPlayer.setPlaySurfaceView(mRefViewport.get());
						mPlayer.setOnPictureSizeChangedListener(new PictureSizeChanged());
						mPlayer.setOnBufferStateListener(new BufferState());
						mPlayer.setBufferMode(3);
						mPlayer.setBufferCountMax(10000);
						setSound(mEnableSound);
						mPlayer.play();
						mState |= 2;
		                final Object tag = mTag.get();
		                final Channel.StartVideoCallback userCallback = mStartVideoCallback;
		                if (null != userCallback) {
		                	userCallback.onStartVideo(-216, 0, 0, tag);
		                }							
					}
				}

				// Frame types map as audio 1, I-frame 2, P-frame 3, and anything else 0.
				int frameType = 0;
				switch(dataType) {
				case DATA_TYPE_AUDIO:
					frameType = 1;
					break;
				case DATA_TYPE_IFRAME:
					frameType = 2;
					break;
				case DATA_TYPE_PFRAME:
					frameType = 3;
					break;
				default:
					break;
				}
				// The packet that opened the stream is also fed to the player here.
				mPlayer.inputData(bytes, nOffset, nValidLength, frameType, curTime);
			}
		}

		@Override
		public void onDisconnected() {
		}
	}	
}
