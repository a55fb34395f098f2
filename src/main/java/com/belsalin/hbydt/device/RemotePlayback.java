/*
 * Plays back recorded video from a device. startPlayback opens a recording session from the start
 * time to 23:59:59 of that day and asks for the first batch of frames. The network side then
 * pushes chunks into mDatacallback: the first chunk opens the decoder stream, picks a buffer mode
 * and starts playing, and later chunks are fed in. A buffer listener asks for more frames whenever
 * the buffer empties or nearly empties. mbPlaying is shared under mLockPlayState with
 * stopPlayback, so stopping also stops further frame requests.
 */
package com.belsalin.hbydt.device;

import android.util.Log;
import android.view.Surface;

import com.belsalin.netsdk.CDevCtrl;
import com.belsalin.netsdk.IStreamDataCallback;
import com.belsalin.netsdk.Vod;
import com.belsalin.playsdk.PlaySDK;

import java.util.Calendar;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RemotePlayback {
	private static final String TAG = "RemotePlayback";
	
	private PlaySDK mPlaySdk = new PlaySDK();
	/**
	 * Viewport id returned by addViewport; 0 means it failed. It is reused by transformViewport,
	 * getPictureZoomFactor and removeViewport, so setSurface and addViewport must come first.
	 */
	private int mSufraceId;
	private Vod mVod;
	private boolean mbPlaying = false;
	/**
	 * Guards mbPlaying between stopPlayback and the buffer callbacks, which read it before asking
	 * for more frames.
	 */
	private Lock mLockPlayState = new ReentrantLock();
	private Surface mViewSurface; 
	private CDevCtrl mDevNetCtrl; //记录需要下发网络请求获取视频帧数据的 NetSDK 句柄
	int nCounts = 0;
	private PlaySDK.OnPictureSizeChangedListener mPictureSizeListener;
	
	private Channel.OnBufferingListener mBufferingListener;
	
	// 设置外部 Surface
	public void setSurface(Surface surface) {
		this.mViewSurface = surface;
	}
	
	/**
	 * Returns 0 on success, -12 when the control or start time is null, -20 when no session object
	 * is returned, or the code parsed from a thrown exception's message.
	 */
	public int startPlayback(CDevCtrl devNetCtrl, byte nChannel, Calendar startTime) {
		Log.d(TAG, "startPlayback");
		
		// This also clears the surface and both listeners when an earlier session exists, so set
		// them again after this call.
		stopPlayback();//停止播放,并清空其他变量
		
		int nRet = -12;
		if ((null != devNetCtrl) && (null != startTime)) {
			// Example: a start at 08:30 on some day gives a stop time of 23:59:59 on that same
			// day.
			Calendar stopTime = Calendar.getInstance();
			stopTime.set(startTime.get(Calendar.YEAR), 
						startTime.get(Calendar.MONTH), 
						startTime.get(Calendar.DATE), 
						23, 59, 59);
			nRet = -20;
			try {
				mVod = devNetCtrl.startVod(nChannel, (byte) -1 , startTime, stopTime, mDatacallback);
			} catch (Exception e) {
				nRet = Integer.parseInt(e.getMessage()); 
			}
			if (mVod != null) {
				mbPlaying = true;
				mDevNetCtrl = devNetCtrl;
				// Only the first batch is requested here; later requests come from the buffer
				// listener in mDatacallback.
				mDevNetCtrl.getFrame(mVod, 25, 0);
				if (mVod.getVodType() != 0) {
					//调整回放模式
					mPlaySdk.setBufferMode(2);
					Log.d(TAG, "set vod mode BALANCED");
				}
				nRet = 0;
			}
			Log.d(TAG, "start playback finished " + nRet);
		}
		return nRet;
	}
	//只停止播放
	public int stopPlayback() {
		
		// Once the flag is false under the lock, a buffer callback either has already finished its
		// request or sees false and asks for nothing more.
		mLockPlayState.lock();//保护播放状态
		mbPlaying = false;
		mLockPlayState.unlock();//释放锁的资源
		
		// Teardown runs only if a session was started; the method returns 0 either way.
		if (null != mDevNetCtrl) {
			
			mDevNetCtrl.stopVod(mVod); //停止点播
			mDevNetCtrl = null;
			mVod = null;
			mViewSurface = null;
			// Closing the stream makes the next session's first chunk be treated as a stream
			// header again.
			mPlaySdk.closeStream();
			mPictureSizeListener = null;
			mBufferingListener = null;
		}
		
		return 0;
	}
	
	public boolean isPlaying() 
	{
		return mbPlaying;
	}
 	
	public long getPlayVideoTimestamp() {
		return mPlaySdk.getPlayVideoTimestamp();
	}
	public boolean transformViewport(float deltaX, float deltaY, float deltaScaleFactor) {
		return mPlaySdk.transformViewport(mSufraceId, deltaX, deltaY, deltaScaleFactor);
	}

	public boolean addViewport() {
		
		mSufraceId  = mPlaySdk.addViewport(mViewSurface);
		return (0 != mSufraceId) ? true : false;
	}
	public void removeViewport() {
		
		mPlaySdk.removeViewport(mSufraceId);
		mViewSurface = null;
	}
	
	public byte[] snapToMemory() {
		return mPlaySdk.snapshot2Jpeg();
	}
	public int getPictureWidth() 
	{
		return mPlaySdk.getPictureWidth();
	}
	public int getPictureHeight() 
	{
		return mPlaySdk.getPictureHeight();
	}
	/**
	 * Returns false without changing anything when the current enable flag is 0. The bits 0x1000
	 * and 0x2000 are set or cleared together, so a flag of 0x0001 becomes 0x3001 when opened.
	 */
	public boolean openSound(boolean bOpenSound) {
		int nFlag;
		boolean bRet = false;
		nFlag = mPlaySdk.getEnableFlag();
		if (nFlag == 0) {
			return false;
		}
		if (bOpenSound) {
			nFlag |= 0x1000 | 0x2000;
		} else {
			nFlag &= ~0x1000;
			nFlag &= ~0x2000;
		}
		bRet = mPlaySdk.setEnableFlag(nFlag);
		return bRet;
	}
	
	public boolean setOnBufferingListener(Channel.OnBufferingListener l) {
		mBufferingListener = l;
		return true;
	}
	
	public boolean setOnPictureSizeListener(PlaySDK.OnPictureSizeChangedListener l) {
		mPictureSizeListener = l;
		return true;
	}
	public  boolean setOnNoDecodeDataListener(PlaySDK.OnNoDecodeDataListener l, int timeout) {

		return mPlaySdk.setOnNoDecodeDataListener(l, timeout);
	}
	
	public float getPictureZoomFactor() {
		return mPlaySdk.GetPictureZoomFactor(mSufraceId);
	}
	
	public static final byte INPUT_DATA_INTERVAL = 10;
	public static final byte INPUT_DATA_MAX_TIMES = 5;
	// NetSDK 数据回调
	public IStreamDataCallback mDatacallback = new IStreamDataCallback() {

		@Override
		public void dataCallback(int nDataType, byte[] byDataBuf, int nOffset,
				int nDataLen) {
			
			
			try {
				// 第一帧数据表示为流头
				if (!mPlaySdk.isOpenStream()) {
					if (mPlaySdk.openStream(byDataBuf, nOffset, nDataLen)) {
						
						openSound(false); //回放默认关闭声音
						
						// A non-zero session type uses buffer mode 2; otherwise mode 3 is used.
						if (mVod != null && mVod.getVodType() != 0) {
							mPlaySdk.setBufferMode(2);
							Log.d(TAG, "Callback set vod mode BALANCED");
						} else {
							mPlaySdk.setBufferMode(3);
							Log.d(TAG, "Callback set vod mode FLUENCY");
						}
						/* 
						 * 缓冲状态变化时回调，缓冲为空或即将为空时继续请求视频帧
						 */
						mPlaySdk.setOnBufferStateListener(new PlaySDK.OnBufferStateListener() {
							
							@Override
							public void onBufferStateChanged(int oldState, int newState) {
								// The listener is read once into a local, so a stopPlayback that
								// nulls the field cannot change it between the null check and the
								// call.
								Channel.OnBufferingListener listener = mBufferingListener;
								// State 0 means buffering: request frames if still playing, and
								// report true.
								if (newState == 0) {
									
									mLockPlayState.lock();
									if (mbPlaying) {
										
										Log.e(TAG, "C "+"网络请求视频帧");
										mDevNetCtrl.getFrame(mVod, 25, 0);

									}
									mLockPlayState.unlock();
									if (null != listener) {
										listener.OnBufferingState(true);
									}
								} else {
									
									if (null != listener) {
										listener.OnBufferingState(false);
									}
								}
							}
							@Override
							public void onBufferStateAlmostChange(boolean almostEmpty) {
								
								
								mLockPlayState.lock();
								if (almostEmpty && mbPlaying) {
									Log.e(TAG, "B "+"网络请求视频帧");
									//接着网络请求视频帧
									mDevNetCtrl.getFrame(mVod, 25, 0);
								}
								mLockPlayState.unlock();
							}
						});
						
						// The size listener is passed in only when the stream opens, so it must be
						// set before the first chunk arrives.
						mPlaySdk.setOnPictureSizeChangedListener(mPictureSizeListener);
						
						mPlaySdk.play();
					}
				} else {
					// Tries up to 5 times with 10 ms sleeps, blocking this callback for at most
					// about 50 ms. After the fifth failure the chunk is dropped.
					for (int i = 0; i < INPUT_DATA_MAX_TIMES; ++i) {
						if (mPlaySdk.inputData(byDataBuf, nOffset, nDataLen)) {
							break;
						}
						Thread.sleep(INPUT_DATA_INTERVAL);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "IStreamDataCallback: " + e.getClass().toString());
			}
		}
		
	};

}
