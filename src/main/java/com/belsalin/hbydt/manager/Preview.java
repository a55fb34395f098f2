/*
 * Drives live preview of one channel. Commands queued on the base class are drained by
 * dispatchVideo. Each one becomes either onRecoverPreview, which starts or switches the stream
 * type, or onRecyclePreview, which snapshots and then parks the session in the shared
 * PreviewRecycler or stops it. Starting opens a network preview through mHbNet or mSmsNet, chosen
 * by network type, and PreviewCallback feeds the data into mPlayer, setting mState bit 1
 * (connected), then bit 2 (stream opened) and, on the first picture size report, bit 4 (playing).
 * Stream parameter changes and PTZ moves run on the account thread pool, each behind its own lock,
 * while start, stop and dispatch share mLockVideo. The last frame is kept as JPEG in the account
 * picture cache under mPictureKey and decoded on demand to fit a box.
 */
package com.belsalin.hbydt.manager;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belsalin.hbydt.util.Log;
import com.belsalin.netsdk.BaseNetControl;
import com.belsalin.netsdk.NetParamDef;
import com.belsalin.playsdk.PlaySDK;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import junit.framework.Assert;

/**
 * 实况预览
 */
class Preview extends BaseVideo
{
	static final String TAG = Preview.class.getSimpleName();
	
	/**
	 * One recycler shared by every Preview; its timer pauses and later stops previews parked by
	 * onRecyclePreview that were not recovered.
	 */
	static final PreviewRecycler smPreviewRecycler = new PreviewRecycler();
	
	/**
	 * Bounds of the sample size searched by getLastPicture; if no value up to 128 fits the box,
	 * the loop ends with 129 and that is used.
	 */
	static final int MIN_SAMPLE_SIZE = 1; 
	static final int MAX_SAMPLE_SIZE = 128;
	
	static final int MIN_RESERVED_COUNT = 10;
	
	// 图像刷新时间间隔
	static final long MIN_LAST_PICTURE_DURATION = 3 * 1000000000L;
	
	// 当前视频类型
	int mVideoType = 0;
	
	// 开始播放视频的帧率
	int mInitVideoFrameRate = -1;
	
	// 上一次获取图像的时间戳(纳秒)
	long mLastPictureTimestamp = 0;
	
	// 预览图像的key
	final String mPictureKey;
	
	// 视频锁
	final ReentrantLock mLockVideo = new ReentrantLock();
	
	// 修改视频参数锁
	final Lock mLockVideoParam = new ReentrantLock();
	
	// 控制云台锁
	final Lock mLockPtz = new ReentrantLock();
	
	// 父通道
	final WeakReference<Channel> mParentChannel;
	
	/**
	 * @param channel 父通道
	 */
	Preview(Channel channel)
	{
		Assert.assertNotNull(channel);
		// The channel is held only through a weak reference.
		mParentChannel = new WeakReference<Channel>(channel);
		
		Device device = channel.getParentDevice();
		// The key combines device serial and channel index padded to two digits, e.g. channel 3
		// gives pic_<serial>_03; it is fixed for the preview's life and addresses its cached JPEG.
		mPictureKey = String.format(Locale.US, "pic_%s_%02d", device.mDeviceParam.deviceSn, channel.getIndex());
	}
	
	/**
	 * Restores parameters first, while mVideoType still holds the current mode, then leaves the
	 * recycler so its timer no longer acts on this preview, closes network and player, and drops
	 * the cached picture.
	 */
	void onDestry()
	{
		restoreDefaultVideoParam();
		
		//移除
		smPreviewRecycler.remove(this);
		//停止
		performStopVideo();

		// 释放缓存的图像数据
		Account.getInstance().mPictureCache.remove(mPictureKey);
		
		// Zero lets the next snapshot run at once instead of waiting out the 3 s throttle.
		mLastPictureTimestamp = 0;
	}
	
	void onTrimMemory(int level)
	{
		// Only the listed trim levels drop the cached picture; other levels, such as
		// TRIM_MEMORY_UI_HIDDEN, keep it.
		switch (level)
		{
    	case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
    	case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
    	case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
    	case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
    	case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
    		// 释放缓存的图像数据
    		Account.getInstance().mPictureCache.remove(mPictureKey);
    		mLastPictureTimestamp = 0;
    		break;
		}
	}
	
	// 调度执行视频命令队列
	@Override
	void dispatchVideo()
	{
		// A caller that finds the video lock held returns at once and leaves queued commands in
		// place; the thread running this loop keeps polling until the queue is empty, so commands
		// added meanwhile are drained too.
		if (mLockVideo.tryLock())
		{
			try
			{
				// 剩余可执行命令
				boolean hasRemainCommand = true;
				while (hasRemainCommand)
				{
					// Bursts collapse: only the last queued command may start video, while an
					// earlier STOP still recycles. Example: [START 20, STOP, START 30] skips the
					// first START, recycles on STOP, then recovers with type 30.
					VideoCommand command = mCommandQueue.poll();
					if (null != command)
					{
						// 是否最后可执行命令
						hasRemainCommand = !mCommandQueue.isEmpty();
						if (hasRemainCommand)
						{	
							// 不是最后一条命令时只执行停止命令
							switch (command.cmdId)
							{
							case STOP_VIDEO:
								onRecyclePreview();
								break;
							default:
								break;
							}
						}
						else
						{    // 执行最后一条命令
							switch (command.cmdId)
							{
							case START_VIDEO:
								onRecoverPreview(command.videoType);
								break;
							case STOP_VIDEO:
								onRecyclePreview();
								break;
							default:
								break;
							}
						}
						
						// Every polled command is handed to VideoCommand.release, whether it ran
						// or not.
						VideoCommand.release(command);
					}
					else
					{   // 没有要执行的命令
						hasRemainCommand = false;
					}
				}
			}
			finally
			{
				mLockVideo.unlock();
			}
		}
	}
	
	/**
	 * 开始视频预览
	 * @param videoType 视频类型
	 */
	void performStartVideo(int videoType)
	{
		// Callback and tag are read once so every notice in this call goes to the same listener.
		Channel.StartVideoCallback streamCallback = mStartVideoCallback;
		Object streamTag = mTag.get();
		
		// Types other than 10, 20, 30 and 40 report -7 and return without touching state.
		switch (videoType)
		{
		case 10:  // 主码流
		case 20:  // 子码流
		case 30:  // 手机码流
		case 40:  // 流畅码流
			break;
			
		default:
			if (null != streamCallback)
			{   // 当前功能不支持
				streamCallback.onStartVideo(-7, 0, 0, streamTag);
			}
			return;
		}
		
		// These checks come before taking mLockVideo, so an offline device reports -101 without
		// waiting for the lock.
		Channel channel = mParentChannel.get();
		Device device = channel.getParentDevice();
		
		// 设备没连接
		if (!device.isOnline())
		{
			if (null != streamCallback)
			{   // 发送错误消息(设备已断开)
				streamCallback.onStartVideo(-101, 0, 0, streamTag);
			}
			return;
		}

		// -1 survives only when mState is non-zero but lacks bit 1; it is then reported to the
		// callback.
		int error = -1;
		// The lock is reentrant: dispatchVideo already holds it when it gets here through
		// onRecoverPreview.
		mLockVideo.lock();
		try
		{
			int resolution = -1;
			int frameRate = -1;
			int streamType = 1;
			int oldVideoType = mVideoType;
			
			// The main stream passes -1 for resolution and frame rate; the sub-stream types use
			// resolution/frame rate 3/25, 2/20 and 1/10.
			switch (videoType)
			{
			case 10:  // 主码流
				streamType = 0;  // 主码流：0，子码流：1
				resolution = -1;
				frameRate = -1;
				break;
				
			case 20:  // 子码流
				streamType = 1;   // 主码流：0，子码流：1
				resolution = 3;
				frameRate = 25;
				break;
				
			case 30: // 手机码流
				streamType = 1;   // 主码流：0，子码流：1
				resolution = 2;
				frameRate = 20;
				break;
				
			case 40: // 流畅码流
				streamType = 1;   // 主码流：0，子码流：1
				resolution = 1;
				frameRate = 10;
				break;
			}
			
			// Type and frame rate are recorded before the network call, so they hold even if the
			// start fails; -1 for the main stream leaves the player's frame rate untouched.
			mVideoType = videoType;
			mInitVideoFrameRate = frameRate;

			// 切换到主码流不响应
			if (0 != streamType && oldVideoType != mVideoType)
			{	// 修改码流
				// Sent asynchronously and only on a type change, e.g. 20 to 30 sends frame rate 20
				// and resolution 2, while 30 to 30 sends nothing.
				modifyVideoParam(streamType, frameRate, resolution, -1);
			}
			
			// State 0 means no session: one is opened on the SDK picked by network type (1–3 or
			// 100), with a fresh PreviewCallback; other types give -2.
			if (0 == mState)
			{	// 状态：停止->预览
				int netError;
				switch(device.mDeviceParam.networkType)
				{
				case 1:
				case 2:
				case 3:
					netError = device.mHbNet.startPreview(channel.getIndex(), streamType, new PreviewCallback());
					error = UniformError.mapNetsdkError(netError);
					break;
				case 100:
					netError = device.mSmsNet.startPreview(channel.getIndex(), streamType, new PreviewCallback());
					error = UniformError.mapNetsdkError(netError);
					break;
				default:
					error = -2;
					break;
				}

				if (0 == error)
				{	// 状态：连接
					// Only the connected bit is set here; bits 2 and 4 follow from
					// PreviewCallback.
					mState |= 1;

					if (null != streamCallback)
					{   // 通知：数据请求成功
						streamCallback.onStartVideo(-215, 0, 0, streamTag);
					}
				}
			}
			else if (0 != (mState & 1))
			{	// 状态：继续保持
				// An existing session is reused: the success notices are repeated and, if the
				// stream was already opened, playback resumes.
				if (null != streamCallback)
				{   // 通知：数据请求成功
					streamCallback.onStartVideo(-215, 0, 0, streamTag);
				}
				
				if (0 != (mState & 2))
				{	// 状态：继续播放
					if (null != streamCallback)
					{   // 通知：播放中
						streamCallback.onStartVideo(-216, 0, 0, streamTag);
					}
					
					// 恢复播放
					restartVideo();
				}
				
				error = 0;
			}
		}
		finally
		{
			mLockVideo.unlock();
		}
		
		// Failures are reported after the lock is released, so the listener runs without holding
		// it.
		if (0 != error && null != streamCallback)
		{	// 通知：启动失败
			streamCallback.onStartVideo(error, 0, 0, streamTag);
		}
	}
	
	/**
	 * 修改视频参数
	 * @param streamType
	 * @param frameRate
	 * @param resolution
	 * @param audio
	 */
	void modifyVideoParam(final int streamType, final int frameRate, final int resolution, final int audio)
	{
		// Nothing is sent when frame rate, resolution and audio are all -1; streamType alone
		// triggers no change.
		if (-1 != frameRate || -1 != resolution || -1 != audio)
		{
			try
			{
				// The device call runs on the pool, off the caller's thread, which may hold
				// mLockVideo; a failed submission is only printed.
				Account.getThreadPool().execute(new Runnable()
				{
					@Override
					public void run()
					{
						performModifyVideoParam(streamType, frameRate, resolution, audio);
					}
				});
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only network types 1–3 are handled; type 100 and others change nothing. mLockVideoParam
	 * serializes the calls.
	 */
	void performModifyVideoParam(int streamType, int frameRate, int resolution, int audio)
	{
		mLockVideoParam.lock();
		try
		{
			Channel channel = mParentChannel.get();
			Device device = channel.getParentDevice();
			switch(device.mDeviceParam.networkType)
			{
			case 1:
			case 2:
			case 3:
				// For the composite channel, resolution codes 1, 2 and 3 become 128, 256 and 512,
				// logged as kbps; other values such as -1 pass through, and audio is not sent.
				if (channel.isZeroChannel())
				{	// 复合通道
					switch (resolution)
					{
					case 1:
						resolution = 128;
						break;
					case 2:
						resolution = 256;
						break;
					case 3:
						resolution = 512;
						break;
					}
					// If the composite channel lacks sub-stream support, the request is dropped.
					if (channel.isSupportZeroChannelSubStream())
					{	// 当前设备支持配置复合通道子码流
						device.mHbNet.setZeroChannelVideoParam(streamType, frameRate, resolution);		
						Log.v(TAG, "修改" + channel 
								+ ((0 == streamType) ? "主码流" : "子码流")
								+ ", videoFrameRate=" + frameRate
								+ ", bitrate=" + resolution + "kbps"
								+ ", audio=" + audio);
					}
				}
				else
				{	// 单通道
					device.mHbNet.setVideoParam(channel.getIndex(), streamType, frameRate, resolution, audio);
					Log.v(TAG, "修改" + channel 
							+ ((0 == streamType) ? "主码流" : "子码流")
							+ ", videoFrameRate=" + frameRate
							+ ", bitrate=" + resolution
							+ ", audio=" + audio);
				}
				break;
			}
		}
		finally
		{
			mLockVideoParam.unlock();
		}
	}
	
	/**
	 * 停止视频预览
	 */
	void performStopVideo()
	{
		mLockVideo.lock();
		try
		{
			// Any non-zero state is torn down to 0 with network stop and player close; an already
			// stopped preview is left alone.
			if (0 != mState)
			{	// 状态：连接|播放|播放暂停
				Channel channel = mParentChannel.get();
				Device device = channel.getParentDevice();
				switch(device.mDeviceParam.networkType)
				{
				case 1:
				case 2:
				case 3:
					device.mHbNet.stopPreview(channel.getIndex());
					break;
				case 100:
					device.mSmsNet.stopPreview(channel.getIndex());
					break;
				}
				mPlayer.closeStream();
				mState = 0;
				Log.v(TAG, "关闭" + channel + "预览");
			}
		}
		finally
		{
			mLockVideo.unlock();
		}
	}
	
	/**
	 * 缓存最后一帧图像
	 */
	void onSnapshotLastPicture()
	{
		//更新图像
		long currentTimestamp = System.nanoTime();
		// One snapshot per 3 s at most: with the last at t=10 s, calls before t=13 s keep the
		// cached JPEG. A null snapshot leaves the timestamp, so the next call retries.
		if ((mLastPictureTimestamp + MIN_LAST_PICTURE_DURATION) <= currentTimestamp)
		{
			byte[] pictureBuffer = snapshot();
			if (null != pictureBuffer)
			{
				// 缓存JPEG数据
				Account.getInstance().mPictureCache.put(mPictureKey, pictureBuffer);
				mLastPictureTimestamp = currentTimestamp;
				
				Channel channel = mParentChannel.get();
				Log.v(TAG, "缓存" + channel + "的预览图像" + pictureBuffer.length + " bytes");
			}
		}
	}
	
	/**
	 * 恢复视频预览
	 */
	void onRecoverPreview(int videoType)
	{
		// Leaving the recycler first stops its timer from pausing or stopping a session about to
		// be reused.
		smPreviewRecycler.remove(this);
		
		// Main-stream parameters cannot be changed on a running session, so a switch to or from
		// the main stream stops and reopens it. Switches between sub-stream types keep the session
		// and only change parameters.
		if (10 == videoType || 10 == mVideoType)
		{	// 当前的视频播放模式:子码流和手机码流可以动态设置，但主码流不行
			performStopVideo();
		}
		
		performStartVideo(videoType);
	}
	
	/**
	 * 回收视频预览
	 */
	void onRecyclePreview()
	{
		//更新图像
		onSnapshotLastPicture();
		
		// 预览类型
		boolean remove = false;  // 是否加入回收器
		// The snapshot runs before any stop. Only playing sub-stream types (bit 4) are parked; the
		// main stream, a paused preview or an unset type is stopped at once.
		switch (mVideoType)
		{
		case 10: // 主码流
			remove = false;
			break;
			
		case 20:  // 子码流
		case 30:  // 手机码流
		case 40:  // 流畅码流
			remove = (0 != (mState & 4));
			break;
		}
		
		if (remove)
		{	// 加入回收器
			smPreviewRecycler.add(this);
		}
		else
		{	//停止
			performStopVideo();
		}
	}
	
	/**
	 * 获取最后一帧图像
	 * @param maxWidth 最大宽度
	 * @param maxHeigth 最大高度
	 * @return 缩放后的图像，失败返回null
	 */
	Bitmap getLastPicture(int maxWidth, int maxHeigth)
	{   
		Bitmap bitmap = null;
		
		// Non-positive bounds or no cached JPEG give null.
		if (maxWidth > 0 && maxHeigth > 0)
		{
			byte[] pictureBuffer = Account.getInstance().mPictureCache.get(mPictureKey);
			if (null != pictureBuffer)
			{
				// Any Exception or Error while decoding, including running out of memory, is
				// printed and yields null.
				try
				{	// 压缩图像
					long startTime = System.nanoTime();
						
					BitmapFactory.Options options = new BitmapFactory.Options();  
					options.inJustDecodeBounds = true;  // 只解图像大小
					// The first pass reads only the JPEG's dimensions.
					BitmapFactory.decodeByteArray(pictureBuffer, 0, pictureBuffer.length, options);
					
					float originWidth	= options.outWidth;
					float originHeight = options.outHeight;
					
					// 适应父对象大小
					int sampleSize = MIN_SAMPLE_SIZE;
					// Smallest integer factor fitting both bounds, e.g. 1920x1080 into 400x300: 4
					// gives 480 wide, too wide; 5 gives 384x216, so 5 is used.
					while (sampleSize <= MAX_SAMPLE_SIZE)
					{
						if (((originWidth/sampleSize) <= maxWidth) 
							&& ((originHeight/sampleSize) <= maxHeigth))
						{
							break;
						}

						sampleSize++;
					}
					
					// 渲染大图
					options.inSampleSize = sampleSize;
					options.inJustDecodeBounds = false;  // 读取图像到内存
					options.inPurgeable = true;     // 使Bitmap的内部像素buffer可回收
					options.inInputShareable = true; // 支持jpg，png产生的中间对象也可以被回收，但是必须配合inPurgeable
					options.inDither = false;
					options.inPreferredConfig = Bitmap.Config.RGB_565;  //以RGB_565替代默认的ARGB_8888，旨在得到更小的内存占用
					// The second pass decodes pixels at that sample size as RGB_565, two bytes per
					// pixel.
					bitmap = BitmapFactory.decodeByteArray(pictureBuffer, 0, pictureBuffer.length, options);
					if (null != bitmap)
					{
						long endTime = System.nanoTime();
						
						long costTime = (endTime - startTime) / (1000 * 1000);
						
						Channel channel = mParentChannel.get();
						Device device = channel.getParentDevice();
						StringBuilder builder = new StringBuilder();
						if (channel.isZeroChannel())
						{   // 复合通道
							builder.append("获取设备").append(device.getDeviceSn())
									.append("的复合通道的缓存图像(").append((int)originWidth).append("*").append((int)originHeight).append(")")
									.append("==>(").append(bitmap.getWidth()).append("*").append(bitmap.getHeight())
									.append("), 执行了").append(costTime).append("ms")
									.append(", jpeg=").append(pictureBuffer.length).append(" bytes");
						}
						else
						{   // 单通道
							builder.append("获取设备").append(device.getDeviceSn())
									.append("的第").append(channel.getIndex())
									.append("通道的缓存图像(").append((int)originWidth).append("*").append((int)originHeight).append(")")
									.append("==>(").append(bitmap.getWidth()).append("*").append(bitmap.getHeight())
									.append("), 执行了").append(costTime).append("ms")
									.append(", jpeg=").append(pictureBuffer.length).append(" bytes");
						}
						Log.v(TAG, builder.toString());
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				catch (Error e)
				{
					e.printStackTrace();  // 内存不足出错
				}
			}
		}
		return bitmap;
	}
	
	// 暂停播放
	@Override
	boolean pauseVideo()
	{
		boolean success = false;
		// Only a playing preview pauses; clearing bit 4 makes a later onRecyclePreview stop rather
		// than park it, and makes the recycler's repeated pause requests return false.
		if (0 != (mState & 4))
		{	// 暂停播放
			success = mPlayer.pause();
			if (success)
			{
				mState &= ~4;
				Channel channel = mParentChannel.get();
				Log.v(TAG, channel + "预览暂停播放");
			}
		}
		return success;
	}
	
	// 恢复播放
	@Override
	boolean restartVideo()
	{	
		// This method leaves mState unchanged; bit 4 is set only by PictureSizeChanged.
		if (2 != mPlayer.getPlayState())
		{
			mPlayer.resetBuffer(10);
		}

		if (mInitVideoFrameRate > 0)
		{
			mPlayer.setVideoFrameRate(mInitVideoFrameRate);
		}
		boolean success = mPlayer.play();
		if (success)
		{   // 播放
			mPlayer.setPlaySurfaceView(mRefViewport.get());
			Channel channel = mParentChannel.get();
			Log.v(TAG, channel + "预览恢复播放，视口=" + mPlayer.getPlaySurfaceView());
		}
		return success;
	}
	
	/**
	 * 恢复默认的视频参数
	 */
	void restoreDefaultVideoParam()
	{	// 恢复子码流的默认参数
		// Sub-stream goes back to the type-20 settings (25 fps, resolution 3). After the main
		// stream mVideoType stays 10; after 30 or 40 it becomes 20, so a later start with 20 sends
		// nothing. Type 20 needs no reset.
		switch (mVideoType)
		{
		case 10: // 主码流
			{
				int streamType = 1;  // 子码流：1
				int frameRate = 25;
				int waveRate = 3;
				modifyVideoParam(streamType, frameRate, waveRate, -1);
			}
			break;
			
		case 30:  // 手机码流
		case 40:  // 流畅码流
			{
				int streamType = 1;  // 子码流：1
				int frameRate = 25;
				int waveRate = 3;
				modifyVideoParam(streamType, frameRate, waveRate, -1);
				
				mVideoType = 20;
			}
			break;
		} 
	}
	
	// 设置声音
	@Override
	void setSound(boolean sound)
	{
		// Audio is sent only on a real change, on the current mode's stream; PreviewCallback
		// passes the current value, so that call reaches only super.setSound.
		if (mEnableSound != sound)
		{	// 修改
			int streamType;
			switch (mVideoType)
			{
			case 10: // 主码流
				streamType = 0;  // 主码流：0
				break;
				
			default:
				streamType = 1;  // 子码流：1
				break;
			}
			modifyVideoParam(streamType, -1, -1, sound ? 1 : 0);
		}
		
		super.setSound(sound);
	}
	
	/**
	 * 云台控制
	 */
	void contrlPtz(final NetParamDef.PTZAction ptzAction)
	{   
		try
		{
			// PTZ runs on the pool; a failed submission is only printed.
			Account.getThreadPool().execute(new Runnable()
			{
				@Override
				public void run()
				{
					performContrlPtz(ptzAction);
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 执行云台控制
	 */
	void performContrlPtz(NetParamDef.PTZAction ptzAction)
	{
		// Offline devices ignore the command; mLockPtz runs this preview's PTZ calls one at a
		// time, and network types other than 1–3 and 100 do nothing.
		Channel channel = mParentChannel.get();
		Device device = channel.getParentDevice();
		if (device.isOnline())
		{
			mLockPtz.lock();
			try
			{
				switch(device.mDeviceParam.networkType)
				{
				case 1:
				case 2:
				case 3:
					device.mHbNet.controlPTZ(channel.getIndex(), ptzAction, 127, 0);
					break;
				case 100:
					device.mSmsNet.controlPTZ(channel.getIndex(), ptzAction, 127, 0);
					break;
				}
			}
			finally
			{
				mLockPtz.unlock();
			}
		}
	}
	
	
	/**
	 * 预览回调
	 */
	class PreviewCallback implements BaseNetControl.NetDataCallback
	{
		@Override
		public void onNetData(BaseNetControl.NetDataCallback.DataType type, byte[] data, int nOffset, int nValidLength, long timestamp)
		{	
			// Packets are dropped before the connected bit is set and after performStopVideo
			// clears it.
			if (0 != (mState & 1))
			{	// 状态：连接
				if (!mPlayer.isOpened())
				{	// 打开Stream
					// The first packet opens the player stream; after setup, bit 2 is set and -216
					// is reported.
					if (mPlayer.openStream(data, nOffset, nValidLength))
					{	// OpenStream成功
						// 设置播放视口
						mPlayer.setPlaySurfaceView(mRefViewport.get());
						// 监听图像尺寸变化
						mPlayer.setOnPictureSizeChangedListener(new PictureSizeChanged());
						// 设置缓冲模式
						mPlayer.setBufferMode(2);
						// 设置帧率
						if (mInitVideoFrameRate > 0)
						{
							mPlayer.setVideoFrameRate(mInitVideoFrameRate);
						}
						// 设置声音
						setSound(mEnableSound);
						// 开始解码播放
						mPlayer.play();
						
						// 状态：打开OpenStream
						mState |= 2;
						
						Object datatag = mTag.get();
						// 获取启动视频回调实例
						Channel.StartVideoCallback callback = mStartVideoCallback;
						if (null != callback)
						{	// 通知：捕获视频回调
							callback.onStartVideo(-216, 0, 0, datatag);
						}
					}
				}
				
				// Player frame codes: I-frame 2, P-frame 3, audio 1, any other type 0. Every
				// packet, including the one that opened the stream, is fed in.
				int frameType = 0;
				switch (type)
				{
				case DATA_TYPE_IFRAME:
					frameType = 2;
					break;
					
				case DATA_TYPE_PFRAME:
					frameType = 3;
					break;
					
				case DATA_TYPE_AUDIO:
					frameType = 1;
					break;
				}
				mPlayer.inputData(data, nOffset, nValidLength, frameType, timestamp);
			}
		}

		/**
		 * Disconnection leaves mState and the player untouched.
		 */
		@Override
		public void onDisconnected()
		{
		}
		
		/**
		 * 图像尺寸变化
		 */
		class PictureSizeChanged implements PlaySDK.OnPictureSizeChangedListener
		{
			/**
			 * Bit 4 is set once both connected and opened bits exist, so the first size report
			 * marks playing; each report while playing, including later size changes, sends code 0
			 * with the new size.
			 */
			@Override
			public void onPictureSizeChanged(PlaySDK player, int width, int height)
			{	
				// 确认状态
				if ((0 != (mState & 1)) 
					&& (0 != (mState & 2)))
				{
					if (0 == (mState & 4))
					{	// 状态：播放
						mState |= 4;
						
						Channel channel = mParentChannel.get();
						Log.v(TAG, "开启" + channel
								+ ((10 == mVideoType) ? "主码流" : "子码流") 
								+ "预览" + width + "*" + height 
								+ "，视口=" + mPlayer.getPlaySurfaceView());
					}
				}
				
				// 通知实际图像尺寸
				Channel.StartVideoCallback callback = mStartVideoCallback;
				Object tag = mTag.get();
				// 状态：播放
				if ((0 != (mState & 4))
					&& (null != callback))
				{   // 通知：启动视频成功
					callback.onStartVideo(0, width, height, tag);
				}
			}
		}
	}
}
