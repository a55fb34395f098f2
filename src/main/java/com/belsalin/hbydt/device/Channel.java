/*
 * Represents one video channel of a Device and switches it between live preview and remote
 * playback; starting either through these methods stops the other first. Each start checks the
 * video-enabled and online flags and the device's login type, then hands the device's login handle
 * to the Preview or RemotePlayback object. Stopping a running stream first grabs a frame into
 * mPictureData so a still image stays available. Other calls forward to whichever of the two is
 * playing, send settings through CDevCtrl, or query and merge recorded files.
 */
package com.belsalin.hbydt.device;

import android.util.Log;
import android.view.Surface;

import com.belsalin.hbydt.common.ErrorCode;
import com.belsalin.hbydt.user.DataBaseManager;
import com.belsalin.netsdk.CDevCtrl;
import com.belsalin.netsdk.ProtRecFile;
import com.belsalin.playsdk.PlaySDK;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Channel {
	
	private final String TAG = "Channel";
	
	/**
	 * Stream type values for enablePreview; balance and fluency also push frame and bit rate to
	 * the device, and both open the same stream number.
	 */
	public static final int STREAM_CLEARNESS = 0;		// 清晰
	public static final int STREAM_BALANCE = 1;			// 均衡
	public static final int STREAM_FLUENCY = 2;			// 流畅
	
	public interface OnBufferingListener {
		public void OnBufferingState(boolean bBuffering);  // true:正在缓冲，false:缓冲完毕
	}
	
	private Device mdevice = null;
	private byte mnChannelNo;
	private boolean mbOnline = false;
	
	protected String mChannelName = null;
	private boolean mbEnableVideo = true;
	
	private Preview mPreview = new Preview();
	private RemotePlayback mPlayback = new RemotePlayback();
	
	private byte[] mPictureData = null;
	private int mPictureWidth = 0;
	private int mPictureHeight = 0;
	
	public void initBaseInfo(Device device, byte nIndex) {
		mdevice = device;
		mnChannelNo = nIndex;
	}
	
	public void initChannelName(String strName) {
		mChannelName = strName;
	}
	
	public void initVideoEnableState(boolean bEnable) {
		mbEnableVideo = bEnable;
	}
	
	/**
	 * Going offline stops preview and playback at once, each saving a last frame first.
	 */
	public void setOnline(boolean bOnline) {
		mbOnline = bOnline;
		
		if (!mbOnline) {
			enablePreview(false, STREAM_CLEARNESS, null, null);
			enablePlayback(false, null, null, null);
		}
	}
	
	public int getChannelIndex() {
		return mnChannelNo;
	}
	
	public String getChannelName(String strLanguageType) {
		return mChannelName;
	}
	
	/**
	 * @return 返回所属设备的序列号
	 */
	public String getDeviceSerialNo() {
		return mdevice.mSerialNo;
	}
	
	public Device getDevice() {
		return mdevice;
	}
	
	/**
	 * Refuses empty names, offline channels and streaming-media logins; the stored name changes
	 * only after the device accepts the new one.
	 */
	public boolean setChannelName(String strName) {
		if (strName == null || strName.equals("")) {
			return false;
		}
		
		if (!mbOnline) {
			return false;
		}
		
		if (Device.LoginNetType.LOGIN_TYPE_STREAMDEDIA == mdevice.getLoginNetType())
			return false;

		CDevCtrl devCtrl =  (CDevCtrl) mdevice.getLoginId();
		if (!devCtrl.setChannelName(mnChannelNo, strName)) {
			return false;
		}
		
		mChannelName = strName;
		return true;
	}	
	
	public boolean isEnableVideo() {
		return mbEnableVideo;
	}
	
	/**
	 * Stops both streams before disabling, then stores the flag through DataBaseManager, keyed by
	 * device serial and channel number.
	 */
	public void setEnableVideo(boolean bEnable) {
		if (!bEnable) {
			enablePreview(false, STREAM_CLEARNESS, null, null);
			enablePlayback(false, null, null, null);
		}
		
		mbEnableVideo = bEnable;
		DataBaseManager.getInstance(null).modifyChannelVideoState(null, mdevice.mSerialNo, mnChannelNo,
				mbEnableVideo);
	}
	
	/**
	 * Always stops a running preview first, saving a snapshot. With bEnable false it returns 0;
	 * otherwise it returns ERROR_YDT_NONSUPPORTED for disabled video, ERROR_YDT_DEVICE_NOTONLINE
	 * when offline, or the result of Preview.startPreview. Being synchronized, two calls on the
	 * same channel do not interleave.
	 */
	public synchronized int enablePreview(boolean bEnable, int nStreamType, Surface surface, PlaySDK.OnPictureSizeChangedListener pictureSizeListener) {
		int nRet = 0;

		Log.e("openpreview", mChannelName + " : enablePreview " + bEnable);

		if (mPreview.isPlaying()) {
			byte[] data = mPreview.snapToMemory();
			if (data != null) {
				mPictureData = data;
				mPictureWidth = mPreview.getPictureWidth();
				mPictureHeight = mPreview.getPictureHeight();
			}

			mPreview.stopPreview();
		}

		if (bEnable) {
			if (!mbEnableVideo) {
				nRet = ErrorCode.ERROR_YDT_NONSUPPORTED;
			} else if (!mbOnline) {
				nRet = ErrorCode.ERROR_YDT_DEVICE_NOTONLINE;
			} else{
				// 打开预览前先关闭回放
				enablePlayback(false, null, null, null);

				final Object devNetCtrl = mdevice.getLoginId();
				final int streamType = nStreamType;
				final Device.LoginNetType netType = mdevice.getLoginNetType();
				// Stream settings go out on a separate thread, so this method does not wait and
				// the call may finish after startPreview. Type 1 asks for 25 fps with bit-rate
				// value 3, type 2 for 15 fps with value 1; type 0 changes nothing on the device
				// and sets the preview default frame rate to -1.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						byte framerate = -1;
						if (devNetCtrl != null && netType != Device.LoginNetType.LOGIN_TYPE_STREAMDEDIA) {
							byte bitrate = 3;

							switch (streamType)
							{
								case 1:
									framerate = 25;
									((CDevCtrl)devNetCtrl).setVideoParam(mnChannelNo, (byte)1, framerate, bitrate, (byte)-1);
									break;
								case 2:
									framerate = 15;
									bitrate = 1;
									((CDevCtrl)devNetCtrl).setVideoParam(mnChannelNo, (byte)1, framerate, bitrate, (byte)-1);
									break;
							}
							mPreview.setDefaultFramerate(framerate);
						}
					}
				});
				thread.start();

				// Types above 1 collapse to 1, e.g. 2 becomes 1, so fluency opens the same stream
				// as balance; 0 passes unchanged.
				if (nStreamType > 1) {
					nStreamType = 1;
				}

				mPreview.setSurface(surface);
				mPreview.setOnPictureSizeListener(pictureSizeListener);
				nRet = mPreview.startPreview(devNetCtrl, netType, mnChannelNo, nStreamType, mdevice.mYDTSvrName);
			}
		}
		
		return nRet;
	}
	
	public boolean isPreviewing() {
		return mPreview.isPlaying();
	}
	
	public boolean setBufferMode(int nMode) {
		return mPreview.setBufferMode(nMode);
	}
	
	/**
	 * Same stop-then-start pattern as enablePreview, except that streaming-media logins get
	 * ERROR_YDT_NONSUPPORTED and the start opens recordings at calendar; this method is not
	 * synchronized.
	 */
	public int enablePlayback(boolean bEnable, Surface surface,
			Calendar calendar, PlaySDK.OnPictureSizeChangedListener pictureSizeListener) {
		int nRet = 0;
		if (mPlayback.isPlaying()) {
			byte[] data = mPlayback.snapToMemory();
			if (data != null) {
				mPictureData = data;
				mPictureWidth = mPlayback.getPictureWidth();
				mPictureHeight = mPlayback.getPictureHeight();
			}
			
			mPlayback.stopPlayback();
		}
		
		if (bEnable) {
			if (!mbEnableVideo || Device.LoginNetType.LOGIN_TYPE_STREAMDEDIA == mdevice.getLoginNetType()) {
				nRet = ErrorCode.ERROR_YDT_NONSUPPORTED;
			} else {
				if (!mbOnline) {
					nRet = ErrorCode.ERROR_YDT_DEVICE_NOTONLINE;
				} else {
					// 开启回放前先关闭预览
					enablePreview(false, STREAM_CLEARNESS, null, null);

					Object devNetCtrl = mdevice.getLoginId();
					mPlayback.setSurface(surface);
					mPlayback.setOnPictureSizeListener(pictureSizeListener);
					nRet = mPlayback.startPlayback((CDevCtrl)devNetCtrl, mnChannelNo, calendar);
				}
			}
		}
		
		return nRet;
	}
	
	public boolean isPlaybacking() {
		return mPlayback == null ? false : mPlayback.isPlaying();
	}
	
	/**
	 * Attaches the surface to playback or preview as bPlayback selects, whichever of them is
	 * running.
	 */
	public boolean addViewport(Surface surface, boolean bPlayback) {
		boolean bRet = false;
		if (bPlayback) {
			mPlayback.setSurface(surface);
			bRet = mPlayback.addViewport();			
		} else {
			mPreview.setSurface(surface);
			bRet = mPreview.addViewport();
		}
			
		return bRet;
	}
	
	public void removeViewport(boolean bPlayback) {
		if (!bPlayback)
			mPreview.removeViewport();
		else
			mPlayback.removeViewport();
	}
	
	/**
	 * For preview the sound flag is also sent to the device on a background thread, 1 for on and 0
	 * for off, skipped when the device is offline or its login type is streaming media or unknown;
	 * the returned result comes from Preview.openSound without waiting.
	 */
	public boolean openVideoSound(final boolean bOpen, boolean bPlayback) {
		boolean bRet = false;
		if (bPlayback) {
			bRet = mPlayback.openSound(bOpen);
		} else {
			//调整音量需要访问网络，所以放在新线程中去处理
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Device.LoginNetType netType = mdevice.getLoginNetType();
					if (!mdevice.isOnline() || netType == Device.LoginNetType.LOGIN_TYPE_STREAMDEDIA || netType == Device.LoginNetType.LOGIN_TYPE_UNKNOWN)
						return;

					Object devCtrl = mdevice.getLoginId();
					if (devCtrl != null) {
						if (bOpen) {
							((CDevCtrl) devCtrl).setVideoParam(mnChannelNo, (byte) 1, -1, -1, (byte) 1);
						} else {
							((CDevCtrl) devCtrl).setVideoParam(mnChannelNo, (byte) 1, -1, -1, (byte) 0);
						}
					}
				}
			});
			thread.start();

			bRet = mPreview.openSound(bOpen);
		}
		
		return bRet;
	}
	
	/**
	 * Preview is checked before playback, as in the timestamp, transform and zoom getters below;
	 * null when neither is playing.
	 */
	public byte[] snapToMemory() {
		byte[] bRet = null;
		if (isPreviewing()) {
			bRet = mPreview.snapToMemory();
		} else if (isPlaybacking()) {
			bRet = mPlayback.snapToMemory();
		}
		
		return bRet;
	}
	
	/**
	 * Frame saved when the last preview or playback was stopped, still available after the stream
	 * ends, sized by the two getters below.
	 */
	public byte[] getPictureData() {
		return mPictureData;
	}
	
	public int getSnapPictureWidth() {
		return mPictureWidth;
	}
	
	public int getSnapPicutreHeight() {
		return mPictureHeight;
	}
	
	public long getPlayVideoTimestamp() {
		long lRet = 0;
		if (isPreviewing()) {
			lRet = mPreview.getPlayVideoTimestamp();
		} else if (isPlaybacking()) {
			lRet = mPlayback.getPlayVideoTimestamp();
		}
		
		return lRet;
	}
	
	public boolean transformViewport(float deltaX, float deltaY, float deltaScaleFactor) {
		if (isPreviewing()) {
			return mPreview.transformViewport(deltaX, deltaY, deltaScaleFactor);
		} else if (isPlaybacking()) {
			return mPlayback.transformViewport(deltaX, deltaY, deltaScaleFactor);
		}
		
		return false;
	}
	
	public float getPictureZoomFactor() {
		float fRet = 0.0f;
		if (isPreviewing()) {
			fRet = mPreview.getPictureZoomFactor();
		} else if (isPlaybacking()) {
			fRet = mPlayback.getPictureZoomFactor();
		}
		
		return fRet;
	}
	
	public boolean setOnBufferingListener(OnBufferingListener listener, boolean bPlayback) {
		if (bPlayback) {
			return mPlayback.setOnBufferingListener(listener);
		} else {
			return mPreview.setOnBufferingListener(listener);
		}
	}
	
	public boolean setOnNoDecodeDataListener(PlaySDK.OnNoDecodeDataListener listener, int nTimeOut, boolean bPlayback) {
		if (bPlayback) {
			return mPlayback.setOnNoDecodeDataListener(listener, nTimeOut);
		} else {
			return mPreview.setOnNoDecodeDataListener(listener, nTimeOut);
		}
	}
	
	public boolean enableTalkback(boolean bEnableTalk) {
		return mdevice.enableTalkback(bEnableTalk);
	}
	
	public boolean isTalkbacking() {
		return mdevice.isTalking();
	}
	
	/**
	 * Returns null, not an empty list, for a streaming-media login, a null startTime, an offline
	 * channel, no handle, a failed query or no files. Otherwise it drains getFile until null,
	 * folding each file into an earlier one when mergeFile allows.
	 */
	public List<ProtRecFile> findRecordFile(Calendar startTime, Calendar stopTime) {
		List<ProtRecFile> list = null;

		if (Device.LoginNetType.LOGIN_TYPE_STREAMDEDIA == mdevice.getLoginNetType())
			return list;

		if (startTime == null) {
			return list;
		}
		
		if (!mbOnline) {
			return list;
		}
		
		CDevCtrl devNetCtrl =  (CDevCtrl) mdevice.getLoginId();
		if (devNetCtrl == null)
			return list;

		boolean bRet = devNetCtrl.findfile(mnChannelNo, 255, startTime, stopTime);
		if (!bRet) {
			return list;
		}
		
		while (true) {
			ProtRecFile file = devNetCtrl.getFile();
			if (file == null) {
				break;
			}
			
			if (list == null) {
				list = new ArrayList<ProtRecFile>();
			}
			
			boolean bMerge = mergeFile(list, file);
			if (bMerge == false) {
				list.add(file);
			}
		}
		
		return list;
	}
	
	// 同一天内起始时间落在已有文件时间段内的文件，合并到已有文件中
	private boolean mergeFile(List<ProtRecFile> source, ProtRecFile file) {
		boolean bMerge = false;
		
		for (ProtRecFile protRecFile : source) {
			if (protRecFile.startYear != file.startYear || 
					protRecFile.startMon != file.startMon || 
					protRecFile.startDay != file.startDay) {
				continue;
			}
			
			int nStartTime = protRecFile.startHour*60*60 + protRecFile.startMin*60 + protRecFile.startSec;
			int nEndTime = protRecFile.endHour*60*60 + protRecFile.endMin*60 + protRecFile.endSec;
			int nStartTime2 = file.startHour*60*60 + file.startMin*60 + file.startSec;
			int nEndTime2 = file.endHour*60*60 + file.endMin*60 + file.endSec;
			
			if (nStartTime2 < nStartTime || nStartTime2 > nEndTime) {
				continue;
			}
			
			if (nEndTime < nEndTime2) {
				protRecFile.endHour = file.endHour;
				protRecFile.endMin = file.endMin;
				protRecFile.endSec = file.endSec;
			}
			
			bMerge = true;
			break;
		}
		
		return bMerge;
	}
	
	/**
	 * Rejects only an offline channel; the command is handed to the Preview object whether or not
	 * a preview is running.
	 */
	public boolean controlPTZ(Preview.PTZCtrlCmd cmd) {
		if (!mbOnline) {
			return false;
		}
		
		boolean bRet = mPreview.controlPTZ(mnChannelNo, cmd);
		
		return bRet;
	}
	
	/**
	 * Sends the rates through setVideoParam with the same fixed arguments the preview thread uses;
	 * false when offline, on a streaming-media login or with no login handle.
	 */
	public boolean setSubStreamVideoParam(int frameRate, int bitRate) {
		boolean bResult = false;
		final Device.LoginNetType netType = mdevice.getLoginNetType();
		if (mdevice.isOnline() && netType != Device.LoginNetType.LOGIN_TYPE_STREAMDEDIA) {
			Object devCtrl = mdevice.getLoginId();
			if (devCtrl != null) {
				bResult = ((CDevCtrl)devCtrl).setVideoParam(mnChannelNo, (byte)1, frameRate, bitRate, (byte)-1);
			}
		}

		return bResult;
	}
	
	public boolean isZeroChannel() {
		return false;
	}
	
	public Surface getPreviewSurface()
	{
		return mPreview.getSurface();
	}
}
