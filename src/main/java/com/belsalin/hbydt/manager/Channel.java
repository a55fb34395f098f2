/*
 * Wraps one numbered channel of a device, which is held weakly, and fronts two players: a live
 * Preview and a recorded Playback. Most video calls forward to whichever player is not stopped;
 * some check Playback first and others check Preview first, while stop, pause, sound and
 * record-stop go to both. Record-file lookups use a per-day cache keyed by yyyy-MM-dd and guarded
 * by mLockRecordFileIndex. queryRecordFiles returns the cached list at once and may schedule
 * performFindRecordFiles on Account's thread pool, so fresh results show up only on a later call.
 * PTZ commands are accepted only after startPtzControl succeeds while the preview is playing.
 */
package com.belsalin.hbydt.manager;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;

import com.belsalin.hbydt.util.Log;
import com.belsalin.netsdk.NetParamDef;
import com.belsalin.netsdk.RecordFileParam;
import com.belsalin.playsdk.PlaySDK;
import com.belsalin.playsdk.PlaySurfaceView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import junit.framework.Assert;

public class Channel {
	
	static final String TAG = Channel.class.getSimpleName();

	/**
	 * 最近更新录像文件信息过期时间
	 */
	static final long UPDATE_RECORD_FILES_PERIOD = 1000 * 60;
	
	/**
	 * One cache entry per day: a null list means no search has stored a result yet, and an empty
	 * list means a search found no recordings; lastQueryTime throttles repeat searches.
	 */
	class RecordFileItem {
		Calendar lastQueryTime;
		List<RecordFileInfo> list;
	}
	
	/**
	 * Shared by every channel; SimpleDateFormat is not thread-safe, so each format call below
	 * synchronizes on this instance.
	 */
	static final SimpleDateFormat smKeyFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	
	/**
	 * A weak reference, so the channel does not keep its device alive; getParentDevice can
	 * therefore return null once the device is collected.
	 */
	final WeakReference<Device> mParentDevice;
	final int mIndex;
	
	/**
	 * 频道名称
	 */
	String mChannelName = "";
	
	final Preview mPreview;
	final Playback mPlayback;
	
	/**
	 * 是否处于云台控制中
	 */
	boolean mbPtzCtrl = false;
	
	/**
	 * 录像信息
	 * key : yyyy-MM-dd
	 * value : RecordFileItem
	 */
	final Map<String, RecordFileItem> mRecordFileIndex = new HashMap<String, RecordFileItem>();
	
	/**
	 * 查询录像列表时同步锁
	 */
	ReentrantLock mLockRecordFileIndex = new ReentrantLock();
	
	Channel(Device device, int channelIndex) {
		// junit Assert throws AssertionFailedError, so a null device or a negative index aborts
		// construction.
		Assert.assertNotNull(device);
		
		mParentDevice = new WeakReference<Device>(device);
		Assert.assertTrue(channelIndex >= 0);
		
		mIndex = channelIndex;
		
		// Created last, after mIndex is set, because both receive this channel.
		mPreview = new Preview(this);
		mPlayback = new Playback(this);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// Returns an empty string once the device has been collected.
		Device device = mParentDevice.get();
		if (null != device) {
			sb.append(device.toString());
			sb.append("通道");
			sb.append(mIndex);
		}
		
		return sb.toString();
	}
	
	void onDestry() {
		// 停止当前视频
		mPreview.onDestry();
		mPlayback.onDestry();
	}
	
	/**
	 * 需要时立刻释放内存
	 * @param level
	 */
	void onTrimMemory(int level) {
		// The preview is trimmed at every level, but the record cache is dropped only at the four
		// levels listed; UI_HIDDEN, BACKGROUND and MODERATE keep it.
		mPreview.onTrimMemory(level);
		
		switch (level) {
		case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
		case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
		case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
		case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
			// 清除录像查询结果
			mLockRecordFileIndex.lock();
			try {
				// Cleared under the same lock that queryRecordFiles and performFindRecordFiles
				// use, so no lookup sees a half-cleared map.
				mRecordFileIndex.clear();
			} finally {
				mLockRecordFileIndex.unlock();
			}
			break;
		default:
			break;
		}
	}
	
	//
	//////////////////////////// 基础信息 ////////////////////////////
	//

	public Device getParentDevice() {
		// May be null after the device is garbage-collected.
		return mParentDevice.get();
	}

	public int getIndex() {
		return mIndex;
	}
	
	public boolean isZeroChannel() {
		boolean isZero = false;
		return isZero;
	}
	
	public boolean isSupportZeroChannelSubStream() {
		boolean support = false;
		return support;
	}
	
	//
	//////////////////////////// 网络信息及录像文件查找相关 ////////////////////////////
	//
	
	/**
	 * 获取通道名称
	 * @return
	 */
	public String getName() {
		return mChannelName;
	}
	
	public interface setNameCallback {
		/**
		 * 通道名称设置回调
		 * @param error 0-成功 -1-设置失败 -2-不支持 -5-名称无效 -101-设备不在线
		 */
		void onSetName(int error, Object tag);
	}
	
	/**
	 * 修改频道名称
	 * @param name
	 * @param callback
	 * @param tag
	 */
	public void setName(final String name, final setNameCallback callback, final Object tag) {
		// Returns at once; the rename runs on the shared pool, and if execute throws, the
		// exception is only printed and the callback is never called.
		try {
			Account.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					performSetName(name, callback, tag);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Synchronized on the channel, so it also serializes with performFindRecordFiles. Checks run
	 * in order: null name gives -5, a missing or offline device gives -101, and an unchanged name
	 * gives 0 without any network call.
	 */
	synchronized void performSetName(String name, setNameCallback callback, Object tag) {
		do {
			if (null == name) {
				if (null != callback) {
					callback.onSetName(-5, tag);
				}
				break;
			}
			
			Device device = getParentDevice();
			if (null == device || !device.isOnline()) {
				if (null != callback) {
					callback.onSetName(-101, tag);
				}
				break;
			}
			
			if (mChannelName.equals(name)) {
				if (null != callback) {
					callback.onSetName(0, tag);
				}
				break;
			}
			
			int error = 0;
			// Only network types 1, 2 and 3 can rename; any other value reports -2 and leaves
			// mChannelName unchanged.
			switch (device.mDeviceParam.networkType) {
			case 1:
			case 2:
			case 3:
				if (!device.mHbNet.setChannelName(mIndex, name)) {
					error = -1;
				} else {
					// The local name is updated only after the device accepts it, so a failed set
					// (-1) keeps the old name.
					device.mHbNet.refreshFlash();
					mChannelName = name;
					error = 0;
				}
				break;
				
			default:
				error = -2;
				break;
			}
			
			if (null != callback) {
				callback.onSetName(error, tag);
			}
		} while (false);
	}
	
	/**
	 * 获取上一次视频画面
	 * @param maxWidth 返回的位图最大宽度
	 * @param maxHeight 返回的位图最大高度
	 * @return
	 */
	public Bitmap getPreviewLastPicture(int maxWidth, int maxHeight) {
		return mPreview.getLastPicture(maxWidth, maxHeight);
	}
	
	/**
	 * 获取视频流最近一个视频帧的时间戳ms
	 * @return 如果返回0说明视频播放还未开始
	 */
	public long getVideoTimestamp() {
		long timestamp = 0;
		do {
			// Playback's timestamp wins when positive; for example, playback 0 and preview 1500
			// gives 1500, and both non-positive gives 0.
			timestamp = mPlayback.getVideoTimestamp();
			if (timestamp > 0) {
				break;
			}
			
			timestamp = mPreview.getVideoTimestamp();
			if (timestamp > 0) {
				break;
			}
			
			timestamp = 0;
		} while (false);
		
		return timestamp;
	}
	
	/**
	 * 获取当前视频画面
	 * @return byte[]:snap picture
	 */
	public byte[] snapshot() {
		byte[] picture = null;
		do {
			// Preview is tried first and playback is the fallback; the result is null when neither
			// yields a picture.
			picture = mPreview.snapshot();
			if (null != picture) {
				break;
			}
			
			picture = mPlayback.snapshot();
			if (null != picture) {
				break;
			}
		} while (false);
		
		return picture;
	}
	
	/**
	 * 使能播放声音
	 * @param enable
	 */
	public void setSound(boolean enable) {
		// Sent to both players so the setting holds whichever one is active.
		mPlayback.setSound(enable);
		mPreview.setSound(enable);
	}
	
	//
	//////////////////////////// 视频播放 ////////////////////////////
	//
	
	public static final int VIDEO_STATE_STOPPED = 0x0;
	/**
	 * Bit flags combined with OR; for example, all three set give 0x7, and the PTZ code tests only
	 * the PLAYING bit.
	 */
	public static final int VIDEO_STATE_NETSDK_OK = 0x1;
	public static final int VIDEO_STATE_PLAYSDK_OK = 0x2;
	public static final int VIDEO_STATE_PLAYING = 0x4;
	
	/**
	 * 获取视频状态
	 * @return VIDEO_STATE_STOPPED/VIDEO_STATE_NETSDK_OK/VIDEO_STATE_PLAYSDK_OK|VIDEO_STATE_PLAYING
	 */
	public int getVideoState() {
		int state = VIDEO_STATE_STOPPED;
		do {
			// If both players are running, playback's state is the one returned.
			if (isVideoPlaybacking()) {
				state = mPlayback.getVideoState();
				break;
			}
			
			if (isVideoPreviewing()) {
				state = mPreview.getVideoState();
			}
		} while (false);
		
		return state;
	}
	
	/**
	 * 视频清晰度类型
	 */
	static final int VIDEO_TYPE_UNKNOWN = 0;
	public static final int VIDEO_TYPE_HD = 10;
	public static final int VIDEO_TYPE_BALANCED = 20;
	public static final int VIDEO_TYPE_SMOOTH = 30;
	public static final int VIDEO_TYPE_VERY_SMOOTH = 40;
	
	/**
	 * 获取预览播放器播放引擎
	 * @return
	 */
	public PlaySDK getPreviewPlayer() {
		// Hands out the preview's engine directly, so the caller shares it with Preview.
		return mPreview.mPlayer;
	}
	
	/**
	 * 获取回放播放器播放引擎
	 * @return
	 */
	public PlaySDK getPlaybackPlayer() {
		return mPlayback.mPlayer;
	}
	
	/**
	 * 是否处于视频预览中
	 * @return
	 */
	public boolean isVideoPreviewing() {
		return VIDEO_STATE_STOPPED != mPreview.getVideoState();
	}
	
	/**
	 * 是否处于视频回放中
	 * @return
	 */
	public boolean isVideoPlaybacking() {
		return VIDEO_STATE_STOPPED != mPlayback.getVideoState();
	}

	public interface StartVideoCallback {
		
		/**
		 * 视频播放回调
		 * @param error
		 * @param videoType
		 * @param videoState
		 * @param tag
		 */
		void onStartVideo(int error, int videoType, int videoState, Object tag);
	}
	
	/**
	 * 播放视频
	 * @param surface
	 * @param startTime 如果startTime > 0表示开启回放
	 * @param videoType 视频清晰度类型，详见 VIDEO_TYPE_XXXX，仅预览时使用
	 * @param callback 
	 * @param tag
	 */
	public void startVideo(PlaySurfaceView surface, long startTime, int videoType, StartVideoCallback callback, Object tag) {
		do {
			// A positive startTime selects playback and forces videoType to 0; otherwise preview
			// starts with startTime 0. Neither branch stops the other player.
			if (startTime > 0) {
				mPlayback.startVideo(surface, startTime, 0, callback, tag);
				break;
			}
			mPreview.startVideo(surface, 0, videoType, callback, tag);
		} while (false);
	}
	
	/**
	 * 停止所有播放
	 */
	public void stopVideo() {
		// Stops both players unconditionally, whichever is running.
		mPlayback.stopVideo();
		mPreview.stopVideo();
	}
	
	public boolean pauseVideo() {
		// Both pause calls always run because each result is stored before the OR; the method is
		// true if either player paused.
		boolean okPauseVideoPlayback = mPlayback.pauseVideo();
		boolean okPauseVideoPreviewing = mPreview.pauseVideo();
		
		return okPauseVideoPlayback || okPauseVideoPreviewing;
	}
	
	public boolean restartVideo() {
		boolean okRestartVideo = false;
		do {
			// Only the active player is restarted, with playback checked first; false when nothing
			// is playing.
			if (isVideoPlaybacking()) {
				okRestartVideo = mPlayback.restartVideo();
				break;
			}
			
			if (isVideoPreviewing()) {
				okRestartVideo = mPreview.restartVideo();
				break;
			}
		} while (false);
		
		return okRestartVideo;
	}
	
	/**
	 * Forwards to both players; each decides whether it has anything to dispatch.
	 */
	void dispatchVideo() {
		mPlayback.dispatchVideo();
		mPreview.dispatchVideo();
	}
	
	/**
	 * 是否有视频播放控制命令
	 * @return
	 */
	boolean hasVideoCommand() {
		do {
			// Preview is checked first; true as soon as either player has a pending command.
			if (mPreview.hasVideoCommand()) {
				return true;
			}
			
			if (mPlayback.hasVideoCommand()) {
				return true;
			}
		} while (false);
		
		return false;
	}
	
	/**
	 * 恢复默认视频参数
	 */
	void restoreDefaultVideoParam() {
		do {
			// Only the preview has video parameters to restore; playback is untouched.
			mPreview.restoreDefaultVideoParam();
		} while (false);
	}
	
	//
	//////////////////////////// 录像功能 ////////////////////////////
	//
	
	/**
	 * 预览或回放录像
	 * @param fileName
	 * @param l PlaySDK.OnRecordFileListener
	 * @return
	 */
	public boolean startRecordVideo(String fileName, PlaySDK.OnRecordFileListener l) {
		boolean okStartRecord = false;
		do {
			// Preview is preferred over playback here, unlike getVideoState; false when neither is
			// running.
			if (isVideoPreviewing()) {
				okStartRecord = mPreview.startRecordVideo(fileName, l);
				break;
			}
			
			if (isVideoPlaybacking()) {
				okStartRecord = mPlayback.startRecordVideo(fileName, l);
				break;
			}
		} while (false);
		
		return okStartRecord;
	}

	/**
	 * Both recorders are stopped, and the result is true even if nothing was recording.
	 */
	public boolean stopRecord() {
		mPreview.stopRecord();

		mPlayback.stopRecord();
		
		return true;
	}

	public boolean isRecording() {
		boolean yes = false;
		do {
			// Answers for the same player that startRecordVideo would pick, preview first.
			if (isVideoPreviewing()) {
				yes = mPreview.isRecording();
				break;
			}
			
			if (isVideoPlaybacking()) {
				yes = mPlayback.isRecording();
				break;
			}
		} while (false);
		
		return yes;
	}

	/**
	 * 从SDK查找或从缓存取录像文件信息
	 * 
	 * @param findDate 查找的时间
	 * @return
	 */
	public List<RecordFileInfo> queryRecordFiles(long findDate) {
		List<RecordFileInfo> list = null;
		
		do {
			// Normalizes findDate to local midnight, so any time within a day maps to the same
			// key.
			Calendar startTime = Calendar.getInstance();
			startTime.setTimeInMillis(findDate);
			startTime.set(Calendar.HOUR_OF_DAY, 0);
			startTime.set(Calendar.MINUTE, 0);
			startTime.set(Calendar.SECOND, 0);
			startTime.set(Calendar.MILLISECOND, 0);
			
			Calendar now = Calendar.getInstance();
			// A day that starts after now has no recordings, so null is returned and nothing is
			// cached.
			if (startTime.getTimeInMillis() > now.getTimeInMillis()) {
				// 不可能有录像，退出
				break;
			}

			boolean needFind = false;
			String key;
			synchronized (smKeyFormat) {
				key = smKeyFormat.format(startTime.getTime());
			}
			
			RecordFileItem item = null;
			mLockRecordFileIndex.lock();
			try {
				item = mRecordFileIndex.get(key);
			} finally {
				mLockRecordFileIndex.unlock();
			}
			
			// 先查找或构造缓存
			if (null == item) {
				needFind = true;
				
				mLockRecordFileIndex.lock();
				try {
					item = new RecordFileItem();
					item.lastQueryTime = Calendar.getInstance();
					item.list = null;
					mRecordFileIndex.put(key, item);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mLockRecordFileIndex.unlock();
				}
			} else if (null == item.list) {
				// 1.1 如果最近一次查询无缓存，距离上次查询超时，则再查找一次
				if (item.lastQueryTime.getTimeInMillis() + UPDATE_RECORD_FILES_PERIOD < now.getTimeInMillis()) {
					needFind = true;
					item.lastQueryTime.setTimeInMillis(now.getTimeInMillis());
				}
			} else if (item.list.isEmpty()) {
				// 2.1 如果最近一次查询无录像缓存，距离上次查询超时的话，则再查找一次
				if (item.lastQueryTime.getTimeInMillis() + UPDATE_RECORD_FILES_PERIOD < now.getTimeInMillis()) {
					needFind = true;
					item.lastQueryTime.setTimeInMillis(now.getTimeInMillis());
				}
			} else {
				// 2.2 如果最近一次查询有录像缓存
				// 2.2.1 查询的是当前天，距离上次查询超时，则重新查找
				if ( item.lastQueryTime.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
						item.lastQueryTime.get(Calendar.MONTH) == now.get(Calendar.MONTH) &&
						item.lastQueryTime.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH) ) {
					// A non-empty list is refreshed only when its lastQueryTime falls on today's
					// date and is over a minute old; otherwise the cached list is kept
					// indefinitely.
					if (item.lastQueryTime.getTimeInMillis() + UPDATE_RECORD_FILES_PERIOD < now.getTimeInMillis()) {
						needFind = true;
						item.lastQueryTime.setTimeInMillis(now.getTimeInMillis());
					}
				} else {
					// 2.2.2 查询的不是当前天，不重新查找
				}
			}
			
			// The search runs on the pool, so its result appears only on a later call.
			if (needFind) {
				try {
					Account.getThreadPool().execute(new Runnable() {
						@Override
						public void run() {
							performFindRecordFiles(startTime);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (null != item) {
				// Returns the cached list object itself; a later search replaces item.list with a
				// new list instead of editing this one.
				list = item.list;
			}
			
		} while (false);

		return list;
	}
	
	/**
	 * 查找录像文件，相同类型之间时间间隔不超过5s就会合并
	 * @param startTime
	 */
	synchronized void performFindRecordFiles(Calendar startTime) {
		do {
			long ns1 = System.nanoTime();
			
			if (null == startTime) {
				break;
			}
			
			Device device = getParentDevice();
			// Network types 1–3 use mHbNet and 100 uses mSmsNet; any other type ends without
			// touching the cache.
			if (!device.isOnline()) {
				break;
			}
			
			List<RecordFileParam> paramList = null;
			int error = 0;
			int fileType = 0xff;
			switch (device.mDeviceParam.networkType) {
			case 1:
			case 2:
			case 3:
				paramList = device.mHbNet.findRecordFile(mIndex, fileType, startTime);
				if (null != paramList) {
					error = 0;
				} else {
					error = -1;
				}
				break;
				
			case 100:
				paramList = device.mSmsNet.findRecordFile(mIndex, fileType, startTime);
				if (null != paramList) {
					error = 0;
				} else {
					error = -1;
				}
				break;
				
			default:
				error = -2;
				break;
			}
			
			if (0 != error) {
				break;
			}
			
			List<RecordFileInfo> list = mergeFiles(paramList);
			if (null == list) {
				break;
			}
			
			// If onTrimMemory removed the entry meanwhile, it is recreated; an existing entry
			// keeps its lastQueryTime, and only its list is swapped.
			mLockRecordFileIndex.lock();
			try {
				String key;
				synchronized (smKeyFormat) {
					key = smKeyFormat.format(startTime.getTime());
				}
				RecordFileItem item = mRecordFileIndex.get(key);
				if (null == item) {
					item = new RecordFileItem();
					item.lastQueryTime = Calendar.getInstance();
					item.list = list;
					mRecordFileIndex.put(key, item);
				} else {
					item.list = list;
				}
				
				long ns2 = System.nanoTime();
				// Converts the elapsed nanoseconds to milliseconds for the log line.
				long ms= (ns2 - ns1) / 1000000;
				
				Log.d(TAG, "记录" + this + "的" + key + "录像文件信息，共" + list.size() + "段，用时" + ms + "ms");
				for (RecordFileInfo info : list) {
					Log.d(TAG, info.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mLockRecordFileIndex.unlock();
			}
		} while (false);
	}
	
	/**
	 * 合并间隔5秒以内相同类型录像文件信息
	 * @param src
	 * @return
	 */
	List<RecordFileInfo> mergeFiles(List<RecordFileParam> src) {
		// Each entry is compared only with the last one in dst, so merging depends on src order.
		// Null params and params without times are skipped; null src gives null and empty src
		// gives an empty list.
		List<RecordFileInfo> dst = null;
		do {
			if (null == src) {
				break;
			}
			
			dst = new ArrayList<RecordFileInfo>();
			for (RecordFileParam param : src) {
				if (null == param) {
					continue;
				}
				if (null == param.getStartTime() || 
					null == param.getStopTime()) {
					continue;
				}
				
				boolean needAdd = false;
				do {
					if (dst.isEmpty()) {
						needAdd = true;
						break;
					}
					
					RecordFileInfo last = dst.get(dst.size() - 1);
					if (last.fileType != param.getFileType()) {
						// 录像类型不同，需要添加为新项
						needAdd = true;
						break;
					}
					
					long lastStart = last.startTime.getTimeInMillis();
					long lastStop = last.stopTime.getTimeInMillis();
					long newStart = param.getStartTime().getTimeInMillis();
					long newStop = param.getStopTime().getTimeInMillis();
					
					// Overlap case: last 10:00:00–10:10:00 and new 10:05:00–10:15:00 become
					// 10:00:00–10:15:00 with sizes added; a new segment lying fully inside adds
					// neither time nor size.
					if (lastStart <= newStart &&
						lastStop >= newStart) {
						// 新字段开始时间在记录字段中
						if (newStop >= lastStop) {
							last.stopTime.setTimeInMillis(newStop);
							last.fileSize += param.getFileSize();
						} else {
							// 新字段完全在记录字段中，无需处理
						}
					} else if (newStart <= lastStart && newStop >= lastStart) {
						// 新字段开始时间早于记录字段，要更新已有字段
						last.startTime.setTimeInMillis(newStart);
						// The new segment starts earlier but reaches the last one, so the start is
						// moved back and the stop is extended only if the new one ends later.
						if (newStop >= lastStop) {
							// 新字段结束时间晚于记录字段结束时间
							last.stopTime.setTimeInMillis(newStop);
						} else {
							// 新字段结束时间在记录字段中
						}
						last.fileSize += param.getFileSize();
					} else if (lastStop <= newStart && lastStop + MERGE_FILE_INTERVAL >= newStart) {
						// 新字段与原字段在一定时间间隔内，要更新已有字段
						last.stopTime.setTimeInMillis(newStop);
						// A gap of at most MERGE_FILE_INTERVAL is bridged: last stopping at
						// 10:10:00 plus new 10:10:04–10:20:00 gives a stop of 10:20:00, while a
						// start at 10:10:06 creates a new entry.
						last.fileSize += param.getFileSize();
					} else {
						// 字段没有交集，添加新项
						needAdd = true;
						break;
					}
				} while (false);
				
				if (needAdd) {
					// Times are copied into fresh Calendars, so later extensions of this entry
					// never modify the source params.
					RecordFileInfo info = new RecordFileInfo();
					info.startTime = Calendar.getInstance();
					info.startTime.setTimeInMillis(param.getStartTime().getTimeInMillis());
					info.stopTime = Calendar.getInstance();
					info.stopTime.setTimeInMillis(param.getStopTime().getTimeInMillis());
					info.fileType = param.getFileType();
					info.fileSize = param.getFileSize();
					
					dst.add(info);
				}
			}
		} while (false);
		
		return dst;
	}
	
	/**
	 * 按照上次时间相隔时间5s内合并录像文件
	 */
	static final long MERGE_FILE_INTERVAL = 1000 * 5;
	
	//
	//////////////////////////// 云台功能 ////////////////////////////
	//
	
	/**
	 * 云台控制
	 * @return
	 */
	public boolean startPtzControl() {
		do {
			Device device = getParentDevice();
			// Returns false if the device is offline. Buffer mode 1 is set only while the preview
			// has the PLAYING bit; otherwise the existing flag is returned unchanged.
			if (!device.isOnline()) {
				return false;
			}
			
			if (0x0 != (mPreview.mState & VIDEO_STATE_PLAYING)) {
				// 切换播放缓冲模式
				mbPtzCtrl = true;
				mPreview.mPlayer.setBufferMode(1);
			}
		} while (false);
		return mbPtzCtrl;
	}
	
	public void stopPtzControl() {
		do {
			if (!mbPtzCtrl) {
				break;
			}
			// Buffer mode 2 is restored only when startPtzControl had switched it.
			mPreview.mPlayer.setBufferMode(2);
			mbPtzCtrl = false;
		} while (false);
	}
	
	public boolean isPtzControling() {
		return mbPtzCtrl;
	}
	
	public static final int PTZ_ALL_STOP = 0;
	public static final int PTZ_TURN_UP = 1;
	public static final int PTZ_TURN_DOWN = 2;
	public static final int PTZ_TURN_LEFT = 3;
	public static final int PTZ_TURN_RIGHT = 4;
	public static final int PTZ_TURN_LEFT_UP = 5;
	public static final int PTZ_TURN_LEFT_DOWN = 6;
	public static final int PTZ_TURN_RIGHR_UP = 7;
	public static final int PTZ_TURN_RIGHR_DOWN = 8;
	public static final int PTZ_FOCUS_NEAR = 9;
	public static final int PTZ_FOCUS_FAR = 10;
	
	/**
	 * 控制云台，开始先调用 startPtzControl
	 * @param action PTZ_XXX 参数
	 * @return 0-发送命令成功 -2-未开启云台控制或视频未播放
	 */
	public int controlPtz(int action) {
		int error = 0;
		do {
			// Both conditions must hold: PTZ mode on and preview PLAYING; otherwise -2 and no
			// command is sent.
			if (!mbPtzCtrl) {
				error = -2;
				break;
			}
			
			if (0x0 == (mPreview.mState & VIDEO_STATE_PLAYING)) {
				error = -2;
				break;
			}
			
			NetParamDef.PTZAction ptzAction = NetParamDef.PTZAction.ALL_STOP;
			switch (action) {
			case PTZ_TURN_UP:
				ptzAction = NetParamDef.PTZAction.TURN_UP;
				break;
			case PTZ_TURN_DOWN:
				ptzAction = NetParamDef.PTZAction.TURN_DOWN;
				break;
			case PTZ_TURN_LEFT:
				ptzAction = NetParamDef.PTZAction.TURN_LEFT;
				break;
			case PTZ_TURN_RIGHT:
				ptzAction = NetParamDef.PTZAction.TURN_RIGHT;
				break;
			case PTZ_TURN_LEFT_UP:
				ptzAction = NetParamDef.PTZAction.TURN_LEFT_UP;
				break;
			case PTZ_TURN_LEFT_DOWN:
				ptzAction = NetParamDef.PTZAction.TURN_LEFT_DOWN;
				break;
			case PTZ_TURN_RIGHR_UP:
				ptzAction = NetParamDef.PTZAction.TURN_RIGHR_UP;
				break;
			case PTZ_TURN_RIGHR_DOWN:
				ptzAction = NetParamDef.PTZAction.TURN_RIGHR_DOWN;
				break;
			case PTZ_FOCUS_NEAR:
				ptzAction = NetParamDef.PTZAction.FOCUS_NEAR;
				break;
			case PTZ_FOCUS_FAR:
				ptzAction = NetParamDef.PTZAction.FOCUS_FAR;
				break;
			default:
				// PTZ_ALL_STOP and any unknown action both map to ALL_STOP, so an out-of-range
				// value stops movement.
				ptzAction = NetParamDef.PTZAction.ALL_STOP;
				break;
			}
			
			Log.v(TAG, "控制" + this + "云台" + ptzAction);
			// The result of contrlPtz is not inspected; 0 means only that the command was handed
			// to the preview.
			mPreview.contrlPtz(ptzAction);
		} while (false);
		
		return error;
	}
	
	//
	//////////////////////////// 其它 ////////////////////////////
	//
	
	/**
	 * 用于UI>>通道  反向查找通道
	 * @param xRatio
	 * @param yRatio
	 * @return
	 */
	public int hitTest(float xRatio, float yRatio) {
		// The ratios are ignored; the result is always this channel's own index.
		int channelIndex = getIndex();
		return channelIndex;
	}
	
	public void stopAll() {
		// Leaves PTZ mode first, then stops recording, then stops both players.
		this.stopPtzControl();
		this.stopRecord();
		this.stopVideo();
	}
}
