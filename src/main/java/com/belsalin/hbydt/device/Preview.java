/*
 * Runs one live-view session for a channel: startPreview asks a StreamMedia or CDevCtrl handle to
 * stream into sourceDataCallback. The first chunk opens the PlaySDK stream and configures it
 * (audio off, viewport, buffer mode, listeners, play, frame rate), and later chunks are fed
 * straight in. A non-null mDevNetCtrl marks the session as playing; stopPreview stops the source,
 * closes the stream and clears the listeners. PTZ commands go through the same handle.
 */
package com.belsalin.hbydt.device;

import android.util.Log;
import android.view.Surface;

import com.belsalin.netsdk.CDevCtrl;
import com.belsalin.netsdk.IStreamDataCallback;
import com.belsalin.netsdk.RealPlay;
import com.belsalin.netsdk.StreamMedia;
import com.belsalin.playsdk.PlaySDK;

/**
 * 预览逻辑
 *
 */
public class Preview {

	public final static int STREAM_TYPE_MAIN = 0;

	public final static int STREAM_TYPE_SUB1 = 1;

	/**
	 * Each constant carries the command code passed unchanged to CDevCtrl.PTZCtrl or
	 * StreamMedia.pzt.
	 */
	public enum PTZCtrlCmd {
		TURN_UP(65548), // 向上
		TURN_DOWN(65549), // 向下
		TURN_LEFT(65550), // 向左
		TURN_RIGHT(65551), // 向右
		TURN_LEFT_UP(65552), // 向左上
		TURN_LEFT_DOWN(65553), // 向左下
		TURN_RIGHR_UP(65554), // 向右上
		TURN_RIGHR_DOWN(65555), // 向右下
		FOCUS_NEAR(65556), // 聚焦 变近
		FOCUS_FAR(65557), // 聚焦 变远
		ALL_STOP(65576); // 停止

		private int _value;

		PTZCtrlCmd(int nValue) {
			_value = nValue;
		}

		public int value() {
			return _value;
		}
	}

	private final static String TAG = "Preview";

	private Device.LoginNetType mNetType = Device.LoginNetType.LOGIN_TYPE_UNKNOWN;
	/**
	 * The source handle of the current session, set only when startPreview succeeds; isPlaying
	 * tests it for null.
	 */
	private Object mDevNetCtrl;
	private int mnChannelNo;

	/**
	 * The viewport id from PlaySDK.addViewport, where 0 means failure; transform, zoom and removal
	 * all use it.
	 */
	private int mSufraceId;

	private PlaySDK mPlaySdk = new PlaySDK();

	private RealPlay mRealPlay;

	private Surface mViewSurface;

	private Channel.OnBufferingListener mBufferingListener;

	private PlaySDK.OnPictureSizeChangedListener mPictureSizeListener;

	/**
	 * 缓冲状态
	 * true表示缓冲中，false表示没在缓冲
	 */
	private boolean mbBufferingState = true;

	/**
	 * -1 leaves the stream's own frame rate in place.
	 */
	private byte mFrameRate;

	private IStreamDataCallback sourceDataCallback = new IStreamDataCallback() {
		@Override
		public void dataCallback(int nDataType, byte[] byDataBuf, int nOffset,
				int nDataLen) {
			if (!mPlaySdk.isOpenStream()) {
				// If opening fails, this chunk is dropped and the next chunk tries to open the
				// stream again.
				if (mPlaySdk.openStream(byDataBuf, nOffset, nDataLen)) {
					int nFlag = mPlaySdk.getEnableFlag();
					// Bit 0x10 is cleared from the player flags before anything else configures
					// the stream.
					nFlag &= ~0x10;
					mPlaySdk.setEnableFlag(nFlag);
					openSound(false);

					// A viewport is attached here only if a surface was set before the first
					// chunk; otherwise addViewport must be called later.
					if (null != mViewSurface) {
						mSufraceId = mPlaySdk.addViewport(mViewSurface);
					}

					// 设置缓冲模式
					mPlaySdk.setBufferMode(2);

					// The listener is taken as it is at this moment, so setting one after the
					// stream opens has no effect on this session.
					mPlaySdk.setOnPictureSizeChangedListener(mPictureSizeListener);

					mPlaySdk.setOnBufferStateListener(new PlaySDK.OnBufferStateListener() {

						@Override
						public void onBufferStateChanged(int oldState, int newState) {
							Channel.OnBufferingListener listener = mBufferingListener;
							if (null != listener) {
								// State 0 is reported as buffering and any other state as not
								// buffering; the stored state changes only while a listener is
								// set.
								if (0 == newState) {
									mbBufferingState = true;
									listener.OnBufferingState(true);
								} else {
									mbBufferingState = false;
									listener.OnBufferingState(false);
								}
							}
						}

						@Override
						public void onBufferStateAlmostChange(boolean bAlmostEmpty) {
						}
					});

					// 播放
					mPlaySdk.play();
					// startPreview resets mFrameRate to -1, so a rate set before startPreview is
					// discarded; it is applied only when the stream opens.
					if (-1 != mFrameRate) {
						mPlaySdk.setVideoFrameRate(mFrameRate);
					}
				}
			} else {
				// 输流
				mPlaySdk
						.inputData(byDataBuf, nOffset, nDataLen);
			}
		}
	};

	/**
	 * 开始预览
	 *
	 * @param devNetCtrl
	 *            视频切换的句柄
	 * @param netType
	 *            视频切换的网络类型
	 * @param nChannelNo
	 *            视频切换通道号
	 * @param nStreamType
	 *            视频切换码流
	 * @return 0 正确, 负数 错误号(失败)
	 */
	public int startPreview(Object devNetCtrl,
							Device.LoginNetType netType, int nChannelNo, int nStreamType,
							String strFileName) {
		// Returns -12 for a missing handle or unknown type, and -20 until the source succeeds.
		// Stream media gives 0 or -105, and an SDK exception gives its numeric message as the
		// code.
		int nRet = 0;
		if ((null == devNetCtrl)
				|| (Device.LoginNetType.LOGIN_TYPE_UNKNOWN == netType)) {
			nRet = -12;
		} else {
			mnChannelNo = nChannelNo;
			nRet = -20;
			Log.e("preview", "startPreview channel: " + nChannelNo);
			try {
				// 默认不对帧率进行调整

				mFrameRate = -1;
				if (Device.LoginNetType.LOGIN_TYPE_STREAMDEDIA == netType) {
					boolean bRet = ((StreamMedia) devNetCtrl).play(
							strFileName, nChannelNo, nStreamType,
							sourceDataCallback);
					if (bRet) {
						nRet = 0;
					} else {
						// 播放失败
						nRet = -105;
					}
				} else {
					// For a device handle, success is judged below by a non-null RealPlay, not by
					// nRet.
					mRealPlay = ((CDevCtrl) devNetCtrl).play(nChannelNo,
							nStreamType, sourceDataCallback);
				}
			} catch (Exception e) {
				nRet = Integer.parseInt(e.getMessage());
			}
			// Example: CDevCtrl.play returns null, so nRet stays -20 and the session is not
			// recorded, leaving isPlaying false.
			if (0 == nRet || null != mRealPlay) {
				mNetType = netType;
				mDevNetCtrl = devNetCtrl;
				nRet = 0;
			}
		}
		return nRet;
	}

	/**
	 * 停止预览
	 *
	 * @return 0 正确
	 */
	public int stopPreview() {
		// Without an active session, only the frame rate is reset, and the result is still 0.
		mFrameRate = -1;
		if (null != mDevNetCtrl) {
			if (Device.LoginNetType.LOGIN_TYPE_STREAMDEDIA == mNetType) {
				((StreamMedia) mDevNetCtrl).stopPreview(mnChannelNo);
			} else {
				((CDevCtrl) mDevNetCtrl).stop(mRealPlay);
			}
			mDevNetCtrl = null;
			mRealPlay = null;
			mNetType = Device.LoginNetType.LOGIN_TYPE_UNKNOWN;
			mViewSurface = null;

			// 关闭播放库
			mPlaySdk.closeStream();
			// The listeners are cleared, so the next session must set them again before its first
			// chunk.
			mBufferingListener = null;
			mPictureSizeListener = null;
		}

		return 0;
	}

	public void setSurface(Surface surface) {
		mViewSurface = surface;
	}

	/**
	 * 是否处于播放状态
	 *
	 * @return true表示正在播放，false表示没有在播放
	 */
	public boolean isPlaying() {
		return null != mDevNetCtrl;
	}

	public long getPlayVideoTimestamp() {
		return mPlaySdk.getPlayVideoTimestamp();
	}

	/**
	 * 对视窗进行操作
	 *
	 * @param deltaX
	 *            x轴变化量
	 * @param deltaY
	 *            y轴变化量
	 * @param deltaScaleFactor
	 *            缩放及增量
	 * @return true成功，false失败
	 * */
	public boolean transformViewport(float deltaX, float deltaY,
			float deltaScaleFactor) {
		return mPlaySdk.transformViewport(mSufraceId, deltaX, deltaY,
				deltaScaleFactor);
	}

	/**
	 * 添加视窗
	 *
	 * @return true成功，false失败
	 * */
	public boolean addViewport() {
		mSufraceId = mPlaySdk.addViewport(mViewSurface);
		// A zero id means the viewport could not be added.
		return 0 != mSufraceId;
	}

	/**
	 * 移除视窗
	 *
	 * */
	public void removeViewport() {
		// Without a surface there is taken to be no viewport, so nothing is removed.
		if (null != mViewSurface) {
			mPlaySdk.removeViewport(mSufraceId);
			mViewSurface = null;
		}
	}

	/**
	 * 截图到内存
	 *
	 * @return JPEG图片格式数据
	 * */
	public byte[] snapToMemory() {
		return mPlaySdk.snapshot2Jpeg();
	}

	public int getPictureWidth() {
		return mPlaySdk.getPictureWidth();
	}

	public int getPictureHeight() {
		return mPlaySdk.getPictureHeight();
	}

	public boolean openSound(boolean bOpenSound) {
		boolean bSuccess = false;
		int nFlag = mPlaySdk.getEnableFlag();
		// A zero flag value is left unchanged and false is returned; bits 0x1000 and 0x2000 are
		// always set or cleared together.
		if (0 != nFlag) {
			if (bOpenSound) {
				nFlag |= 0x1000
						| 0x2000;
			} else {
				nFlag &= ~0x1000;
				nFlag &= ~0x2000;
			}
			bSuccess = mPlaySdk.setEnableFlag(nFlag);
		}
		return bSuccess;
	}

	/**
	 * 设置播放缓冲回调
	 */
	public boolean setOnBufferingListener(Channel.OnBufferingListener l) {
		mBufferingListener = l;
		if (null != mBufferingListener) {
			// The current state is reported at once, so a new listener does not wait for the next
			// change; it starts as buffering.
			mBufferingListener.OnBufferingState(mbBufferingState);
		}
		return true;
	}

	/**  设置图片尺寸变化监听 */
	public boolean setOnPictureSizeListener(PlaySDK.OnPictureSizeChangedListener l){
		// This is only stored; it reaches PlaySDK when the next stream opens.
		mPictureSizeListener = l;
		return true;
	}

	/**
	 * 设置无解码数据监听
	 */
	public boolean setOnNoDecodeDataListener(PlaySDK.OnNoDecodeDataListener l,int timeout){
		return mPlaySdk.setOnNoDecodeDataListener(l,timeout);
	}

	/**
	 * 获取缩放因子
	 */
	public float getPictureZoomFactor(){
		return mPlaySdk.GetPictureZoomFactor(mSufraceId);
	}

	/**
	 * 设置缓冲模式
	 */
	public boolean setBufferMode(int nMode){
		return mPlaySdk.setBufferMode(nMode);
	}

	public void setDefaultFramerate(byte byFrameRate) {
		mFrameRate = byFrameRate;
	}

	/**
	 * 云台控制
	 *
	 * @param nChannel
	 *            控制通道
	 * @param cmd
	 *            控制指令
	 * @return true 指令发送成功，false 失败
	 */
	public boolean controlPTZ(int nChannel, Preview.PTZCtrlCmd cmd) {
		boolean bResult;
		// Result is false without an active session. Otherwise it is true once the command is sent
		// at speed 100, whatever the SDK does with it; the stream media path ignores nChannel.
		if (null == mDevNetCtrl || Device.LoginNetType.LOGIN_TYPE_UNKNOWN == mNetType) {
			bResult = false;
		} else {
			if (Device.LoginNetType.LOGIN_TYPE_STREAMDEDIA == mNetType) {
				((StreamMedia) mDevNetCtrl).pzt(cmd.value(), 100);
			} else {
				((CDevCtrl) mDevNetCtrl).PTZCtrl(nChannel, cmd.value(),
						100, 0);
			}
			bResult = true;
		}
		return bResult;
	}

	/**
	 * 返回预览界面
	 *
	 * @return 界面实例
	 */
	public Surface getSurface() {
		return mViewSurface;
	}
}
