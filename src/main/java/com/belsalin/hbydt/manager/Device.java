/*
 * Keeps one remote device connected and exposes its channels, talkback and settings. Login tries
 * the LAN, VVEYE, domain and streaming-server routes in turn, records the winning route in the
 * DeviceParam's networkType, builds channel objects on success and reports connection-state
 * changes through a callback. A fixed-delay timer task, scheduled after a login attempt, retries
 * login once the reconnect period has passed and hands pending channel video commands to the
 * thread pool. Most state-changing methods synchronize on the device instance, the channel list
 * and zero channel are guarded by mLockChannel, and the timer future by mLockDeviceFuture. The
 * name and credential setters run on the account's thread pool and answer through callbacks.
 */
package com.belsalin.hbydt.manager;

import android.content.Context;

import com.belsalin.hbydt.util.Log;
import com.belsalin.netsdk.BaseNetControl;
import com.belsalin.netsdk.HBNetCtrl;
import com.belsalin.netsdk.SMSNetCtrl;
import com.belsalin.netsdk.ZeroChannelConfig;
import com.belsalin.ydtsdk.AlarmParam;
import com.belsalin.ydtsdk.YdtNetSDK;
import com.belsalin.ydtsdk.YdtSmsServerInfo;
import com.umeng.analytics.MobclickAgent;
import com.vveye.T2u;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import junit.framework.Assert;

/**
 * Created only through the package-private constructor, so every instance comes from code in this
 * package that supplies the owning Account.
 */
public final class Device  {
	final static String TAG = Device.class.getSimpleName();
	
	/**
	 * Called from notifyConnectionStateChanged only when the state really changes; the tag comes
	 * from a weak reference and is null once it has been collected.
	 */
	public interface OnConnectionStateCallback {
		public void onConnectionStateChanged(int state, Object tag);
	}
	/**
	 * Serves as both the initial delay and the fixed delay of OnDeviceTimer, so the first tick
	 * runs 500 ms after scheduling.
	 */
	final static int DEVICE_PERIOD = 500; /* 设备定时器的定时周期，ms */
	
	/* 重连周期， */
	final static long RECONNECT_PERIOD = 15000000000L;	/* 单位ns */
	
	/* 设备连接状态 */
	public final static int DEVICE_STATE_CONNECTING = -1;
	/**
	 * CONNECTING is set at the start of performLoginDevice, and a new login attempt starts only
	 * from DISCONNECTED.
	 */
	public final static int DEVICE_STATE_DISCONNECTED = 0;
	public final static int DEVICE_STATE_CONNECTED = 1;
	/**
	 * Written only by notifyConnectionStateChanged but read without locking by isOnline and
	 * getConnectionState.
	 */
	int mConnectionState = DEVICE_STATE_DISCONNECTED;
	OnConnectionStateCallback mConnectionStateCallback = null;
	/**
	 * Holding the tag weakly means registering a callback does not keep the tag alive.
	 */
	WeakReference<Object> mConnectionStateCallbackTag = new WeakReference<Object>(null);
	
	/**
	 * Many methods call get() and dereference the result directly, so they assume the owning
	 * Account is still reachable.
	 */
	final WeakReference<Account> mParnetAccount;
	final DeviceParam mDeviceParam;
	/**
	 * Set by logoutDevice's background task after performDestry, and checked by the timer in
	 * onReconnect.
	 */
	boolean mDestroyed = false;
	
	/* 设备相关 */
	final HBNetCtrl mHbNet = new HBNetCtrl();
	final SMSNetCtrl mSmsNet = new SMSNetCtrl();
	/**
	 * Cleared the first time getSmsServer reports an error; after that loginSms returns -2 for
	 * this Device without asking the server again.
	 */
	boolean mContinueGetSms = true;
	final VoiceTalkback mTalkback = new VoiceTalkback(this);
	
	/* 通道 */
	final Lock mLockChannel = new ReentrantLock();
	/**
	 * Filled once, in onLoginSuccessfully, while it is empty; logouts do not clear it, so
	 * reconnects reuse the same Channel objects.
	 */
	final List<Channel> mChannelList = new ArrayList<Channel>();
	/**
	 * Stays null unless the device reports more than one channel and its zero-channel config is
	 * enabled.
	 */
	ZeroChannel mZeroChannel = null;

	/* 时钟周期性地执行设备的工作 */
	final Lock mLockDeviceFuture = new ReentrantLock();
	/**
	 * At most one timer is kept here; every create and cancel happens while mLockDeviceFuture is
	 * held, including the cancel inside the timer's own run.
	 */
	ScheduledFuture<?> mDeviceFuture = null;
	
	/**
	 * System.nanoTime() taken at the start of the last login attempt; zero means no attempt yet,
	 * which makes the timer's first tick try a login.
	 */
	long mLastConnectTime = 0;
	/**
	 * One shared instance is passed to every HBNetCtrl login, so a drop on any HB route runs the
	 * same logout path.
	 */
	final OnDeviceDisconnect mOnDeviceDisconnect = new OnDeviceDisconnect();
	/**
	 * Starts at -101, the same code performSetName returns for an offline device, and is reset to
	 * it on every logout.
	 */
	int mLastLoginError = -101;
	/* 最近一次上报的登录失败错误码 */
	private int mLoginError;
	public List<AlarmParam> mAlarmParams = new ArrayList<AlarmParam>();
	
	
	/**
	 * junit Assert throws AssertionFailedError on a null argument, so a Device never holds a null
	 * parent or parameter set.
	 */
	Device(Account parent, DeviceParam deviceParam) {
		Assert.assertNotNull(parent);
		mParnetAccount = new WeakReference<Account>(parent);
		Assert.assertNotNull(deviceParam);
		mDeviceParam = deviceParam;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("设备").append(mDeviceParam.deviceSn);
		return sb.toString();
	}
	
	/**
	 * Forwards the level to the zero channel and to each channel while holding the channel lock.
	 */
	void onTrimMemory(int level) {
		mLockChannel.lock();
		try {
			if (mZeroChannel != null)
				mZeroChannel.onTrimMemory(level);
			for(Channel channel : mChannelList) {
				if (channel != null)
					channel.onTrimMemory(level);
			}
		} finally {
			mLockChannel.unlock();
		}
	}
	
	/**
	 * Replaces any earlier callback, since only one listener is kept; passing null stops
	 * notifications.
	 */
	public void setConnectionStateCallback(OnConnectionStateCallback callback, Object tag) {
		mConnectionStateCallback = callback;
		mConnectionStateCallbackTag = new WeakReference<Object>(tag);
	}
	
	/**
	 * Repeated calls with the current state are ignored, so the listener sees only transitions, on
	 * the caller's thread and while the device monitor is held.
	 */
	synchronized void notifyConnectionStateChanged(int connectionState) {
		if (mConnectionState != connectionState) {
			mConnectionState = connectionState;
			Object tag = mConnectionStateCallbackTag.get();
			if (mConnectionStateCallback != null)
				mConnectionStateCallback.onConnectionStateChanged(mConnectionState, tag);
		}
	}
	
	/**
	 * CONNECTING counts as offline here, so setters issued during a login attempt see the device
	 * as not online.
	 */
	boolean isOnline() {
		return DEVICE_STATE_CONNECTED == mConnectionState;
	}
	
	public int getConnectionState() {
		return mConnectionState;
	}
	
	public Account getParentAccount() {
		return mParnetAccount.get();
	}
	
	public int getLastLoginError() {
		return mLastLoginError;
	}
	
	public String getDeviceSn() {
		return mDeviceParam.deviceSn;
	}
	
	public String getDeviceType() {
		return mDeviceParam.deviceType;
	}
	
	public String getDeviceVersionName() {
		return mDeviceParam.deviceVersionName;
	}
	
	public String getDeviceLocation() {
		return mDeviceParam.city;
	}
	
	public int getErrorCodeOfAlarm() {
		return mDeviceParam.mErrorCodeOfAlarm;
	}
	
	/**
	 * A plain holder; nothing else in this class reads or writes it.
	 */
	private int mUnReadCount;
	public int getUnReadCount() {
		return mUnReadCount;
	}
	public void setUnReadCount(int unReadCount) {
		mUnReadCount = unReadCount;
	}
	
	public interface SetNameCallback {
		public void onSetName(int errorCode, Object tag);
	}
	/**
	 * Returns at once. If execute throws, the exception is only printed and the callback is never
	 * called.
	 */
	public void setName(final String name, final SetNameCallback callback, final Object tag) {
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
	 * Result codes: -5 for a null name, -101 when offline, 0 when the name is unchanged, -1 when
	 * the device refuses it, and -2 for the streaming route or an unknown route. Routes 3, 1 and 2
	 * fall through to one shared path.
	 */
	synchronized void performSetName(String name, SetNameCallback callback, Object tag) {
		int error;
		if (null == name) {
			error = -5;
		} else if (!isOnline()) {
			error = -101;
		} else if (mDeviceParam.deviceName.equals(name)) {
			error = 0;
		} else {
			switch (mDeviceParam.networkType) {
			case 3:
				
			case 1:
				
			case 2:
				// The break inside else leaves the switch with -1, skipping the flash refresh, the
				// cloud update and the local name change.
				if (mHbNet.setDeviceName(name)) {
					error = 0;
				} else {
					error = -1;
					break;
				}
				
				mHbNet.refreshFlash();
				
				Account account = mParnetAccount.get();
				AccountInfo accountInfo = account.getCurrentAccount();
				// Local LAN accounts have no cloud record, so only the device itself is renamed.
				if (!accountInfo.isLocalLanAccount()) {
					error = account.mYdtSdk.modifyDevice(mDeviceParam.deviceId, name, mDeviceParam.userName, mDeviceParam.userPassword, mDeviceParam.domainPort);
					if (0 != error) {
						Log.w(TAG, "YdtNetSDK.modifyDevice()失败，error=" + error);
						// A cloud failure is logged and turned into success because the device has
						// already accepted the new name.
						error = 0;
					}
				}
				if (0 == error) {
					
					mDeviceParam.deviceName = name;
				}
				break;
			case 100:
				error = -2;
				break;
			default:
				error = -2;
				break;
			}
		}
		if (callback != null) {
			callback.onSetName(error, tag);
		}
	}
	
	public String getName() {
		Assert.assertNotNull(mDeviceParam.deviceName);
		return mDeviceParam.deviceName;
	}
	
	public interface SetUserCallback {
		public void onSetUser(int errorCode, Object tag);
	}
	
	public void setUser(final String userName, final String userPassword, final SetUserCallback callback, final Object tag) {
		try {
			Account.getThreadPool().execute(new Runnable() {
				
				@Override
				public void run() {
					performSetUser(userName, userPassword, callback, tag);
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Codes: -5 for null input, -7 for empty input, 0 when nothing changes. The device is updated
	 * only when online, and being offline counts as 0 so the cloud record can still be changed.
	 * For example, offline plus a local LAN account tries nothing (isTry stays false), so the
	 * result becomes -2 and the stored credentials stay as they were.
	 */
	synchronized void performSetUser(String userName, String userPassword, SetUserCallback callback, Object tag) {
		int error;
		if (userName == null || userPassword == null) {
			error = -5;
		} else if (userName.isEmpty() || userPassword.isEmpty()) {
			error = -7;
		} else if (mDeviceParam.userName.equals(userName) && mDeviceParam.userPassword.equals(userPassword)){
			error = 0;
		} else  {
			switch (mDeviceParam.networkType) {
			case 3:
				
			case 1:
				
			case 2:
				boolean isTry = false;
				if (isOnline()) {
					isTry = true;
					if (mHbNet.setDevicePassword(userName, userPassword)) {
						error = 0;
					} else {
						error = -1;
					}
				} else {
					
					error = 0;
				}
				Account account = mParnetAccount.get();
				AccountInfo accountInfo = account.getCurrentAccount();
				if (!accountInfo.isLocalLanAccount() && 0 == error) {
			
					isTry = true;
					error = account.mYdtSdk.modifyDevice(mDeviceParam.deviceId, mDeviceParam.deviceName, userName, userPassword, mDeviceParam.domainPort);
					// If the cloud rejects the change while the device is online, the old
					// credentials are written back to the device. The result of that write is
					// ignored, and the cloud error is returned.
					if (0 != error && isOnline()) {
						
						mHbNet.setDevicePassword(mDeviceParam.userName, mDeviceParam.userPassword);
					}
				}
				if (isTry) {
					if (0 == error) {
						mDeviceParam.userName = userName;
						mDeviceParam.userPassword = userPassword;
					}
				} else if (0 == error) {
					error = -2;
				}
				break;
			case 100:
				
				error = -2;
				break;
			default:
				
				error = -2;
				break;
			}
		}
		if (callback != null) {
			callback.onSetUser(error, tag);
		}
	}
	
	public String getUserName() {
		Assert.assertNotNull(mDeviceParam.userName);
		return mDeviceParam.userName;
	}
	
	
	public String getUserPassword() {
		Assert.assertNotNull(mDeviceParam.userPassword);
		return mDeviceParam.userPassword;
	}
	
	/**
	 * Returns a copy made under the lock, so the caller may iterate or modify it while the live
	 * list changes.
	 */
	public List<Channel> getAllChannels() {
		List<Channel> returnedList = new ArrayList<Channel>();
		mLockChannel.lock();
		try {
			returnedList.addAll(mChannelList);
		} finally {
			mLockChannel.unlock();
		}
		return returnedList;
	}
	
	/**
	 * Read without the channel lock; this is null until a login creates the zero channel.
	 */
	public Channel getZeroChannel() {
		return mZeroChannel;
	}
	
	public int getOrder() {
		return mDeviceParam.deviceOrder;
	}
	
	/**
	 * Every column of the device row is rewritten from the current DeviceParam, not just the
	 * order, so the other fields must already hold the values that should be stored.
	 */
	public void setOrder(int order) {
		
		mDeviceParam.deviceOrder = order;
		
		AccountInfo accountInfo = mParnetAccount.get().getCurrentAccount();
		DB_DEVICE_INFO dbDeviceInfo = new DB_DEVICE_INFO();
		dbDeviceInfo.account_name = accountInfo.accountName;
		dbDeviceInfo.device_sn = mDeviceParam.deviceSn;
		dbDeviceInfo.device_id = mDeviceParam.deviceId;
		dbDeviceInfo.channel_count = mDeviceParam.channelCount;
		dbDeviceInfo.device_order = mDeviceParam.deviceOrder;
		dbDeviceInfo.device_user_name = mDeviceParam.userName;
		dbDeviceInfo.device_user_password = mDeviceParam.userPassword;
		
		dbDeviceInfo.lan_ip = mDeviceParam.lanIp;
		dbDeviceInfo.lan_port = mDeviceParam.lanPort;
		dbDeviceInfo.vveye_id = mDeviceParam.vveyeId;
		dbDeviceInfo.vveye_remote_port = mDeviceParam.vveyeRemotePort;
		dbDeviceInfo.domain = mDeviceParam.domain;
		dbDeviceInfo.domain_port = mDeviceParam.domainPort;
	
		dbDeviceInfo.sms_ip = mDeviceParam.smsIp;
		dbDeviceInfo.sms_port = mDeviceParam.smsPort;
		mParnetAccount.get().mDbManager.setDeviceInfo(dbDeviceInfo, false); 
	}
	
	/**
	 * In asynchronous mode this returns -4 at once, and the timer is started after the attempt
	 * whatever its result, so retries continue. In synchronous mode the timer is cancelled first
	 * and restarted only if the device ends up online, so a failed synchronous login leaves no
	 * automatic retry.
	 */
	int loginDevice(final boolean add, boolean isAsynchronous) {
		int error;
		if (mDeviceParam == null) {
			error = -7;
		} else if (isAsynchronous) {
			
			Account.getThreadPool().execute(new Runnable() {
			
				@Override
				public void run() {
					performLoginDevice(add);
					mLockDeviceFuture.lock();
					try {
						if (mDeviceFuture == null) {
							mDeviceFuture = Account.getTimerPool().scheduleWithFixedDelay(new OnDeviceTimer(), DEVICE_PERIOD, DEVICE_PERIOD, TimeUnit.MILLISECONDS);
						}
					} finally {
						mLockDeviceFuture.unlock();
					}
				}
			});
			error = -4;
		} else {
			mLockDeviceFuture.lock();
			try {
				if (mDeviceFuture != null) {
					mDeviceFuture.cancel(false);
					mDeviceFuture = null;
				}
			} finally {
				mLockDeviceFuture.unlock();
			}
			
			// Runs on the caller's thread while no timer tick can start a competing reconnect.
			error = performLoginDevice(add);
			mLockDeviceFuture.lock();
			try {
				if (isOnline()) {
					if (mDeviceFuture == null) {
						mDeviceFuture = Account.getTimerPool().scheduleWithFixedDelay(new OnDeviceTimer(), DEVICE_PERIOD, DEVICE_PERIOD, TimeUnit.MILLISECONDS);
					}
				}
			} finally {
				mLockDeviceFuture.unlock();
			}
			
		}
		return error;
	}
	
	/**
	 * Acts only from DISCONNECTED. In CONNECTING or CONNECTED it returns 0 without trying, so
	 * timer calls while online do nothing.
	 */
	synchronized int performLoginDevice(boolean add) {
		int error = 0;
		if (DEVICE_STATE_DISCONNECTED == mConnectionState) {
			notifyConnectionStateChanged(DEVICE_STATE_CONNECTING);
			
			mLastConnectTime = System.nanoTime();
			mLastLoginError = login(add);
			// Nanoseconds to milliseconds; for example, 2,350,000,000 ns becomes 2350 ms for the
			// analytics value.
			long time = (System.nanoTime()-mLastConnectTime)/1000000;
			Context context = mParnetAccount.get().mContext;
			String errorCode = UniformError.getErrorName(mLastLoginError);
			
			if (mLastLoginError == 0) {
				
				// Channels are built before CONNECTED is announced, so listeners that see the
				// device online can already list its channels.
				onLoginSuccessfully();
				notifyConnectionStateChanged(DEVICE_STATE_CONNECTED);
				
				switch(mDeviceParam.networkType){
					case 1:
						umCount(context, errorCode, "LAN", time);
						break;
					case 2:
						umCount(context, errorCode, "VVEYE", time);
						break;
					case 3:
						umCount(context, errorCode, "DOMAIN", time);
						break;
					case 100:
						umCount(context, errorCode, "SMS", time);
						break;
					default:
						umCount(context, errorCode, "UNKNOWN", time);
						break;
				}
				
			} else {
				
				notifyConnectionStateChanged(DEVICE_STATE_DISCONNECTED);
				// The same failure repeated on every retry is reported once. The sequence -101,
				// -101, -152 sends two events.
				if (mLastLoginError != mLoginError) {
					umCount(context, errorCode, "", 0);
					mLoginError = mLastLoginError;
				}
			}
			error = mLastLoginError;
		}
		return error;
	}
	
	/**
	 * An empty kind marks a failed login, sent without a duration; otherwise onEventValue carries
	 * the login time, truncated to int, as the event value.
	 */
	public void umCount(Context context, String errorCode, String kind, long time) {
		if(!"".equals(kind)) {
			Map<String, String> map_ekv = new HashMap<String, String>();
			map_ekv.put("login_type", kind);
			map_ekv.put("login_error", errorCode);
			MobclickAgent.onEventValue(context, "device_login_mode", map_ekv, (int)time);
		}else {
			Map<String, String> map_ekv = new HashMap<String, String>();
			map_ekv.put("login_error", errorCode);
			MobclickAgent.onEvent(context, "device_login_mode", map_ekv);
		}
	}
	
	/* 依次尝试局域网、VVEYE、域名、流媒体方式登录 */
	synchronized int login(boolean add) {
		int error;
		// -2 is a marker meaning VVEYE was not tried; the fallback choice below depends on it.
		int errorVveye = -2;
		
		error = loginLan();
		// These two codes end the chain at once from whichever route returns them, so no later
		// route is tried.
		if (-152 == error
				|| -212 == error) {
			return error;
		}
		
		if (0 != error) {
			errorVveye = loginVveye();
			if (-152 == errorVveye
					|| -212 == errorVveye) {
				return errorVveye;
			}
		}
		
		// error still holds the LAN result here, so the domain route runs only when both LAN and
		// VVEYE failed.
		if (0 != error && 0 != errorVveye) {
			error = loginDomain();
			if (-152 == error
					|| -212 == error) {
				return error;
			}
		}
	
		// While a device is being added (add is true), the streaming-server route is never tried.
		if (!add && 0 != error && 0 != errorVveye) {
			error = loginSms();
			if (-152 == error
					|| -212 == error) {
				return error;
			}
		}

		// If VVEYE ran, its result replaces a failed later result. For example, LAN -2 then VVEYE
		// 0 skips domain and SMS, and error becomes 0 here. LAN -2, VVEYE code e and domain -2
		// returns e.
		if (0 != error) {
			if (-2 != errorVveye) {
				error = errorVveye;
			}
		}
		
		if (0 == error) {
			switch (mDeviceParam.networkType) {
			case 3:
				
			case 1:
				
			case 2:
				// An empty stored serial takes the device's own value, which happens on first add.
				// A case-insensitive mismatch logs out and returns -104 so the wrong device is not
				// kept.
				String deviceSn = mHbNet.getSerialNo();
				if (mDeviceParam.deviceSn.isEmpty()) {
				
					mDeviceParam.deviceSn = deviceSn;
				} else if (!mDeviceParam.deviceSn.equalsIgnoreCase(deviceSn)) {
 
					logout();
					error = -104;
					Log.w(TAG, this + "实际的序列号是：" + deviceSn + ", error=" + error);
				}
				break;
			case 100:
				
				break;
			default:
				
				error = -1;
				break;
			}
			
			if (0 == error) {
				Log.i(TAG, this + "登录成功");
			}
		}
		return error;
	}
	

	/**
	 * Returns -2 without any network call when no LAN address or port is stored. Success sets
	 * networkType to 1 so later methods take the HBNetCtrl path.
	 */
	int loginLan() {
		int error;
		if (mDeviceParam.lanIp.isEmpty() || 0 == mDeviceParam.lanPort) {
			error = -2;
		} else {
			int netError = mHbNet.login(mDeviceParam.userName, mDeviceParam.userPassword, mDeviceParam.lanIp, 
					mDeviceParam.lanPort, mOnDeviceDisconnect);
			error = UniformError.mapNetsdkError(netError);
			if (0 == error) {
			
				mDeviceParam.networkType = 1;
			}
			
			Log.d(TAG, "局域网IP登录设备" + mDeviceParam.deviceSn + ": " + (mDeviceParam.lanIp.isEmpty() ? "null" : mDeviceParam.lanIp)
					+ ":" + mDeviceParam.lanPort + ", error=" + error);
		}
		return error;
	}
	
	/**
	 * Unlike the other routes there is no precheck; the SDK is always called and its code mapped.
	 */
	int loginVveye() {
		int error;
		int netError = mHbNet.loginVveye(mDeviceParam.userName, mDeviceParam.userPassword, 
				mDeviceParam.vveyeId, mDeviceParam.vveyeRemotePort, mOnDeviceDisconnect);
		error = UniformError.mapNetsdkError(netError);
		if (0 == error) {
			
			mDeviceParam.networkType = 2;
		}
	
		return error;
	}
	
	/**
	 * Same pattern as loginLan with the domain address: -2 with no call when unset, networkType 3
	 * on success.
	 */
	int loginDomain() {
		int error;
		if (mDeviceParam.domain.isEmpty() || 0 == mDeviceParam.domainPort) {
			error = -2;
		} else {
			int netError = mHbNet.login(mDeviceParam.userName, mDeviceParam.userPassword, mDeviceParam.domain, 
					mDeviceParam.domainPort, mOnDeviceDisconnect);
			error = UniformError.mapNetsdkError(netError);
			if (0 == error) {
				
				mDeviceParam.networkType = 3;
			}

			Log.d(TAG, "域名登录设备" + mDeviceParam.deviceSn + ": " + (mDeviceParam.domain.isEmpty() ? "null" : mDeviceParam.domain) 
					+ ":" + mDeviceParam.domainPort + ", error=" + error);
		}
		return error;
	}
	
	/**
	 * Returns -2 for local LAN accounts, after an earlier server-lookup failure, or when the
	 * serial or device id is empty. If the lookup works but deviceStatus is non-zero, the SMS
	 * address is still stored and -101 is returned without connecting.
	 */
	int loginSms() {
		int error;
		
		if (mParnetAccount.get().mCurrentAccount.isLocalLanAccount()) {
			error = -2;
		} else if (!mContinueGetSms || mDeviceParam.deviceSn.isEmpty() || mDeviceParam.deviceId.isEmpty()) {
			error = -2;
		} else {
			YdtSmsServerInfo smsServerInfo = YdtNetSDK.getSmsServer(mDeviceParam.deviceId);
			error = smsServerInfo.nErrorCode;
			if (0 != error) {
			
				mContinueGetSms = false;
				Log.w(TAG, "YdtNetSDK.getSmsServer()失败，error=" + error);
			} else {
				error = -101;
				mDeviceParam.smsIp = smsServerInfo.smsServerIp;
				mDeviceParam.smsPort = smsServerInfo.smsPort;
				
				if (0 == smsServerInfo.deviceStatus) {
					int netError = mSmsNet.login(mDeviceParam.smsIp, mDeviceParam.smsPort, 
							mDeviceParam.deviceSn, mDeviceParam.channelCount);
					error = UniformError.mapNetsdkError(netError);
				}
				
				if (0 == error) {
			
					mDeviceParam.networkType = 100;
				}
			}
			Log.d(TAG, "流媒体登录设备" + mDeviceParam.deviceSn + ": " +	mDeviceParam.smsIp + ":" + mDeviceParam.smsPort
					+ ", error=" + error);
		}
		return error;
	}
	
	/**
	 * HB routes read name, model, version, channel count and channel names from the device. The
	 * streaming route reads nothing, so an empty name falls back to the serial.
	 */
	synchronized void onLoginSuccessfully() {
		String[] channelNames = null;
		ZeroChannelConfig zeroChannelConfig = null;
		switch (mDeviceParam.networkType) {
		case 1:
		case 3:
		case 2:
			mDeviceParam.deviceName = mHbNet.getDeviceName();
			mDeviceParam.deviceType = mHbNet.getDeviceMode();
			mDeviceParam.deviceVersionName = mHbNet.getSoftwareVersion();
			mDeviceParam.channelCount = mHbNet.getChannelCount();
			channelNames = mHbNet.getAllChannelName();

			// Single-channel devices skip the zero-channel query, so mZeroChannel stays null for
			// them.
			if (mDeviceParam.channelCount > 1) {
				zeroChannelConfig = mHbNet.getZeroChannelParam();
			}
			break;
		case 100:
		
			break;
		default:
		
			break;
		}
		
		if (mDeviceParam.deviceName.isEmpty()) {
			
			mDeviceParam.deviceName = mDeviceParam.deviceSn;
		}
		
		mLockChannel.lock();
		try {
			if (mChannelList.isEmpty()) {
		
				for (int i = 0; i < mDeviceParam.channelCount; ++i) {
					Channel channel = new Channel(this, i);
					// Channels beyond the length of the name array keep the default name set by
					// Channel.
					if (channelNames != null && i < channelNames.length) {
						channel.mChannelName = channelNames[i];
					}
					mChannelList.add(channel);
				}
			}
			if (zeroChannelConfig != null && zeroChannelConfig.isEnableZeroChannel() && null == mZeroChannel) {
				mZeroChannel = new ZeroChannel(this, mDeviceParam.channelCount, zeroChannelConfig);
			}
		} finally {
			mLockChannel.unlock();
		}
	}
	
	/**
	 * The timer is stopped on the caller's thread before returning 0; the actual logout, and
	 * destroy when requested, happen later on the pool.
	 */
	int logoutDevice(final boolean destroy) {
		mLockDeviceFuture.lock();
		try {
			if (mDeviceFuture != null) {
				mDeviceFuture.cancel(false);
				mDeviceFuture = null;
			}
		} finally {
			mLockDeviceFuture.unlock();
		}
		
		Account.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				performLogoutDevice();	
				if (destroy) {
					performDestry();
					mDestroyed = true;
				}
			}
		});
		return 0;
	}
	
	/**
	 * Resetting the error to -101 and announcing DISCONNECTED lets a still-running timer log in
	 * again on its next due tick, which is how onDisconnected leads to a reconnect.
	 */
	synchronized int performLogoutDevice() {
		
		logout();

		mLastLoginError = -101;
		notifyConnectionStateChanged(DEVICE_STATE_DISCONNECTED);
		return 0;
	}
	
	/**
	 * Talkback and all streams stop before the transport closes. networkType is left unchanged, so
	 * it still names the last route used.
	 */
	synchronized void logout() {

		mTalkback.stopTalkback();
		
		mLockChannel.lock();
		try {
			if (mZeroChannel != null) {
				mZeroChannel.stopAll();
			}
			for(Channel channel : mChannelList) {
				if (channel != null) {
					channel.stopAll();
				}
			}
		} finally {
			mLockChannel.unlock();
		}
		
		switch (mDeviceParam.networkType) {
		case 1:
			
		case 3:
			
		case 2:
			mHbNet.logout();
			if (mDeviceParam.vveyeLocalPort  > 0 ) {
				// The stored VVEYE local port is passed as a 16-bit char and then cleared, so a
				// second logout does not delete it again.
				T2u.DelPort((char)mDeviceParam.vveyeLocalPort);
				mDeviceParam.vveyeLocalPort = 0;
			}
			break;
		case 100:
			mSmsNet.logout();
			break;
		default:
			
			break;
		}
		Log.d(TAG, "注销" + this);
	}
	
	/**
	 * Channels are destroyed but left in the list, and mZeroChannel keeps its reference.
	 */
	synchronized void performDestry() {
		mTalkback.onDestry();
		
		mLockChannel.lock();
		try {
			if (mZeroChannel != null)
				mZeroChannel.onDestry();
			for(Channel channel : mChannelList) {
				if (channel != null) 
					channel.onDestry();
			}
		} finally {
			mLockChannel.unlock();
		}
	}

	public interface StartTalkbackCallback {
		public void onStartTalkback(int errorCode, Object tag);
	}

	public void startTalkback(StartTalkbackCallback callback, Object tag) {
		mTalkback.startTalkback(callback, tag);
	}
	
	public boolean isTalkbacking() {
		return mTalkback.isTalking();
	}
	
	public void stopTalkback() {
		mTalkback.stopTalkback();
	}
	
	/**
	 * Only regular channels are reset; the zero channel is not touched.
	 */
	public void restoreDefaultVideoParam() {
		mLockChannel.lock();
		try {
			for(Channel channel : mChannelList) {
				if (channel != null) {
					channel.restoreDefaultVideoParam();
				}
			}
		} finally {
			mLockChannel.unlock();
		}
	}
	
	/**
	 * Stops the same talkback and streams as logout but keeps the device connection.
	 */
	public void stopAll() {
		stopTalkback();
		mLockChannel.lock();
		try {
			if (mZeroChannel != null) {
				mZeroChannel.stopAll();
			}
			for(Channel channel : mChannelList) {
				if (channel != null) {
					channel.stopAll();
				}
			}
		} finally {
			mLockChannel.unlock();
		}
	}
	
	/**
	 * Incoming data is ignored; only the disconnect event is used.
	 */
	class OnDeviceDisconnect implements BaseNetControl.NetDataCallback {
		@Override
		public void onNetData(DataType dataType, byte[] data, int nOffset,
				int nValidLength, long nTimestamp) {

		}

		@Override
		public void onDisconnected() {
			try {
				// Runs the logout on the pool instead of the network SDK's calling thread; the
				// state then becomes DISCONNECTED and the timer can retry.
				Account.getThreadPool().execute(new Runnable() {
					
					@Override
					public void run() {
						Log.i(TAG, Device.this + "离线");
						performLogoutDevice();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * tryLock skips a tick instead of waiting whenever another thread holds mLockDeviceFuture, for
	 * example loginDevice while it creates or cancels the future.
	 */
	class OnDeviceTimer implements Runnable {
		
		@Override
		public void run() {
			if (mLockDeviceFuture.tryLock()) {
				try {
					onReconnect();
					if (isOnline())
						onDispathVideoCommand();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mLockDeviceFuture.unlock();
				}
			}
		}
		
		/**
		 * RECONNECT_PERIOD is 15 s in nanoseconds. With the last attempt at T, a tick at T+14.9 s
		 * skips the retry and one at T+15.2 s calls performLoginDevice, which does nothing unless
		 * the device is DISCONNECTED.
		 */
		void onReconnect() {
			
			if (Device.this.mLastConnectTime + RECONNECT_PERIOD < System.nanoTime()
					|| 0 == Device.this.mLastConnectTime) {
				performLoginDevice(false);
			}
			
			if (mDestroyed) {
				// cancel(false) lets this running tick finish while preventing later ticks.
				if (mDeviceFuture != null) {
					mDeviceFuture.cancel(false);
					mDeviceFuture = null;
				}
				performLogoutDevice();
				performDestry();
			}
		}
		
		void onDispathVideoCommand() {
			// Skips dispatch for this tick if the channels are locked. Each pending command runs
			// on a pool thread, so a slow dispatch does not delay the timer.
			if (mLockChannel.tryLock()) {
				try {
					if (mZeroChannel != null && mZeroChannel.hasVideoCommand()) {
						Account.getThreadPool().execute(new Runnable() {
							
							@Override
							public void run() {
								mZeroChannel.dispatchVideo();
							}
						});
					}
					
					for (final Channel channel : mChannelList) {
						if (channel.hasVideoCommand()) {
							Account.getThreadPool().execute(new Runnable() {
								
								@Override
								public void run() {
									channel.dispatchVideo();
								}
							});
						}
					}
				} finally {
					mLockChannel.unlock();
				}
			}
		}
	}
}
