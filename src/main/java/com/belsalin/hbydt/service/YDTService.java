/*
 * Runs as a bound Android service that holds the one active UserManager session and reports each
 * outcome as a broadcast limited to this app's package. Login, logout and device operations each
 * run on a new thread. A client binds through MyYDTBinder, calls a handle* method, then listens
 * for the matching MSG_* action, whose "result" extra carries the outcome. Session state is shared
 * across threads in mUser, mLoginType and mYDTLoginState, and mYDTLoginLocker guards some of the
 * state changes. onCreate sets up T2u and starts auto-login, and onDestroy tears both down.
 */
package com.belsalin.hbydt.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.belsalin.hbydt.device.Device;
import com.belsalin.hbydt.user.AccountInfo;
import com.belsalin.hbydt.user.BrowseUserManager;
import com.belsalin.hbydt.user.DataBaseManager;
import com.belsalin.hbydt.user.UserManager;
import com.belsalin.hbydt.user.YDTUserManager;
import com.vveye.T2u;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class YDTService extends Service {
	
	private final String TAG = "YDTService";
	public final static String MSG_LOGIN_YDT_FINISH = "com.hbydt.message.YDTLoginFinish";
	public final static String MSG_LOGOUT_YDT_FINISH = "com.hbydt.message.YDTLogoutFinish";
	public final static String MSG_DEVICE_DISCONNECT = "com.hbydt.message.DeviceDisconnect";
	public final static String MSG_REFRESH_DEVICE_FINISH = "com.hbydt.message.YDTRefreshFinish";
	public final static String MSG_ADD_DEVICE_FINISH = "com.hbydt.message.YDTAddDeviceFinish";
	public final static String MSG_MODIFY_DEVICE_FINISH = "com.hbydt.message.YDTModifyDeviceFinish";
	public final static String MSG_DELETE_DEVICE_FINISH = "com.hbydt.message.YDTDeleteDeviceFinish";
	private MyYDTBinder mBinder = new MyYDTBinder();
	/**
	 * Background threads replace this while caller-thread methods read it, so most readers
	 * null-check it or copy it to a local first.
	 */
	private volatile UserManager mUser;
	private LoginType mLoginType = LoginType.LOGIN_TYPE_UNKNOWN;
	/**
	 * 0 means no session, 1 means an auto-login thread has been started, and 2 means logged in.
	 * handleAutoLoginYDT uses this value to decide whether to start, skip or just report.
	 */
	private int mYDTLoginState = 0;//0,1,2
	private Lock mYDTLoginLocker = new ReentrantLock();
	
	/**
	 * Returns the outer service so bound clients in the same process call its public methods
	 * directly.
	 */
	public class MyYDTBinder extends Binder{
		public YDTService getService(){
			return YDTService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		//初始化T2u
		T2u.Init("nat.vveye.net", (char) 8000, "");
		Log.i(TAG, "onCreate service");
		
		// Auto-login is started only after T2u.Init, so the login thread it may launch runs with
		// T2u already set up.
		handleAutoLoginYDT();
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy service");
		// Undoes onCreate in reverse: first T2u, then the shared database.
		T2u.Exit();
		//关闭数据库
		DataBaseManager.getInstance(null).close();
		super.onDestroy();
	}
	
	@Override
	public void onRebind(Intent intent) {
		Log.i(TAG, "onRebind service");
		super.onRebind(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStart service, flag is " + flags);
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "onUnbind service");
		return super.onUnbind(intent);
	}

	/**
	 *  发送消息
	 * @param msg
	 * @param extras
	 */
	public void sendMessage(String msg, Bundle extras){
		Intent intent = new Intent(msg);
		// setPackage restricts delivery to receivers inside this app, and extras are attached only
		// when a bundle is given.
		intent.setPackage(getPackageName());
		if(null != extras){
			intent.putExtras(extras);	
		}
		
		sendBroadcast(intent);
	}
	
	/**
	 * 	发送消息
	 * @param msg
	 * @param nResult
	 * @param deviceSerial
	 */
	public void sendMessage(String msg, int nResult, String deviceSerial){
		Intent intent = new Intent(msg);
		intent.setPackage(getPackageName());
		intent.putExtra("result", nResult);
		// deviceSerial may be null; logout and refresh always pass null.
		intent.putExtra("serialNo", deviceSerial);
		sendBroadcast(intent);
	}
	
	/***************************** 自动登录 ************************************/
	
	public void handleAutoLoginYDT(){
		// The check of mYDTLoginState and the switch to 1 happen under the lock, so two calls to
		// this method cannot both see 0 and start two auto-login threads.
		mYDTLoginLocker.lock();
		switch (mYDTLoginState) {
		case 0:	//未登录
			// 查看之前的登录记录中是否有上一次登录用户
			AccountInfo user = DataBaseManager.getInstance(YDTService.this).getLastLoginUser();
			if(user == null){
				//没有登录过
				mYDTLoginState = 0;
				//登录完成
				Bundle bundle = new Bundle();
				bundle.putString("accountName", null);
				bundle.putString("accountPsw", null);
				// -11 is the same "no account" code that YDTLoginRunnable reports.
				bundle.putInt("result", -11);
				sendMessage(MSG_LOGIN_YDT_FINISH, bundle);
				Log.e(TAG, "login YDT finish 111....");
			}else{
				//登录之前登录过的用户
				Log.d(TAG, "auto login user " + user.userName);
				mYDTLoginState = 1;
				Thread threadLogin = new Thread(new YDTLoginRunnable(user.userName, user.password, YDTService.LoginType.LOGIN_TYPE_AUTOYDT));
				threadLogin.start();
			}
			break;
		// An auto-login thread is already running and will send its own finish broadcast, so
		// nothing is sent here.
		case 1:
			break;
		case 2: //已经登录成功
			Bundle bundle = new Bundle();
			bundle.putString("accountName", null);
			bundle.putString("accountPsw", null);
			bundle.putInt("result", 0);
			sendMessage(MSG_LOGIN_YDT_FINISH, bundle);
			Log.e(TAG, "login YDT finish 222....");
			break;
		default:
			break;
		}
		mYDTLoginLocker.unlock();
	}
	
	/***************************** 通畅粟登录 ************************************/
	
	public void handleLoginYDT(String userName, String password){
		
		// Unlike auto-login this does not check mYDTLoginState; the runnable logs out any current
		// session before logging in.
		Thread threadLogin = new Thread(new YDTLoginRunnable(userName, password, YDTService.LoginType.LOGIN_TYPE_YDT));
		threadLogin.start();
	}
	
	/***************************** QQ登录 ************************************/
	
	public void handleQQLogin(String QQNickName, String openId){
		
		Thread threadLogin = new Thread(new YDTLoginRunnable(QQNickName, openId, YDTService.LoginType.LOGIN_TYPE_QQ));
		threadLogin.start();
	}
	
	/***************************** 游客登录 ************************************/
	
	public void handleBrowseLogin(){
		Thread threadLogin = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// When a guest session already exists, only the success broadcast is resent.
				// Otherwise the current session is logged out, or if there is none, the stored
				// last user's isLastLoginUser flag is cleared.
				if(mLoginType != LoginType.LOGIN_TYPE_BROWSE){
					mYDTLoginState = 0;
					if(mUser != null){
						mUser.logoutYDT();
					}
					else{
						AccountInfo user = DataBaseManager.getInstance(null).getLastLoginUser();
						if(null != user){
							user.isLastLoginUser = false;
							DataBaseManager.getInstance(null).modifyUser(user);
						}
					}
					AccountInfo accountInfo = new AccountInfo();
					accountInfo.accountType = 0;
					accountInfo.userName = "Browser";
					mUser = new BrowseUserManager(accountInfo, YDTService.this);
					mUser.loginYDT();
					mLoginType = LoginType.LOGIN_TYPE_BROWSE;
					
					// The refresh return value is not used; this method always broadcasts result
					// 0.
					mUser.refreshAndgetAllDevice();
				}
				
				//发送登录完成
				Bundle bundle = new Bundle();
				bundle.putInt("result", 0);
				bundle.putString("accountName", null);
				bundle.putString("accountPsw", null);
				sendMessage(MSG_LOGIN_YDT_FINISH, bundle);
			}
		});
		threadLogin.start();
	}
	
	/************************** 注销  *****************************/
	
	public void handleLogoutYDT(){
	
		// The thread works on this snapshot, so it logs out the session that existed at call time.
		// With no session, success (0) is broadcast at once.
		final UserManager user = mUser;
		if(user == null){
			sendMessage(MSG_LOGOUT_YDT_FINISH, 0, null);
			return;
		}
		
		Thread logoutThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				int nResult = user.logoutYDT();
				//发送注销结果
				sendMessage(MSG_LOGOUT_YDT_FINISH, nResult, null);
				// Resets all three session fields, so a later handleAutoLoginYDT starts again from
				// state 0.
				mUser = null;
				mYDTLoginState = 0;
				mLoginType = LoginType.LOGIN_TYPE_UNKNOWN;
			}
		});
		logoutThread.start();
	}
	
	/*************************** 获取登录的账号名	**********************************/
	
	public String getLoginAccountName(){
		String strName = null;
		
		// Returns null when there is no session.
		if(mUser != null){
			AccountInfo info = mUser.getAccountInfo();
			strName = info.userName;
		}
		
		return strName;
	}
	
	/*************************** 获取设备数 *************************************/
	
	public int getDeviceCounts(){
		
		// With no session this reports 0 devices and getDevice returns null; valid indexes are
		// decided by the UserManager.
		return mUser == null ? 0 : mUser.getDeviceCounts();
	}
	
	public Device getDevice(int nIndex){
		
		return mUser == null ? null : mUser.getDevice(nIndex);
	}
	
	/************************** 刷新设备	***************************************/
	
	public void handleRefreshDevice(){
		
		final UserManager user = mUser;
		if(user == null){
			// -12 is the code this service sends when there is no session or an argument is
			// invalid.
			sendMessage(MSG_REFRESH_DEVICE_FINISH, -12, null);
			return;
		}
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				int nRet = user.refreshAndgetAllDevice();
				//发送消息
				sendMessage(MSG_REFRESH_DEVICE_FINISH, nRet, null);
			}
		});
		thread.start();
	}
	
	
	/************************ 添加设备 ****************************/
	
	public void handleAddDevice(final String name, final String password, final String serialNo, final String localIP, final int nPort)
	{
		if (mUser == null) {
			sendMessage(MSG_ADD_DEVICE_FINISH, -12, null);
			return;
		}
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				int nRet = mUser.addDevice(name, password, serialNo, localIP, nPort);
				// The serial number is echoed so receivers can tell which add request finished.
				sendMessage(MSG_ADD_DEVICE_FINISH, nRet, serialNo);
			}
		});
		thread.start();
	}
	
	/******************** 删除设备 *****************************/
	
	public void handleDeleteDevice(final Device device)
	{
		// A null device is rejected with the same -12 as a missing session.
		if (mUser == null || device == null) {
			sendMessage(MSG_DELETE_DEVICE_FINISH, -12, null);
			return;
		}
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				int nResult = mUser.deleteDevice(device);
				//发送消息 
				sendMessage(MSG_DELETE_DEVICE_FINISH, nResult, device.mSerialNo);
			}
		});
		thread.start();
	}
	
	/********************** 修改设备 	*************************/
	
	public void handleModifyDevice(final String strSerialNo, final String strDevName, final String strPsw)
	{
		if (mUser == null || strSerialNo == null || strSerialNo.equals("")) {
			// A null or empty serial is rejected, and it is echoed back as given.
			sendMessage(MSG_MODIFY_DEVICE_FINISH, -12, strSerialNo);
			return;
		}
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// modifyDevice takes the serial, null, the password and then the name; this order
				// differs from this method's parameters.
				int nResult = mUser.modifyDevice(strSerialNo, null, strPsw, strDevName);
				//发送消息
				sendMessage(MSG_MODIFY_DEVICE_FINISH, nResult, strSerialNo);
			}
		});
		thread.start();
	}
	
	/*************************** 停止和启用 *****************************************/
	public void pauseService(){
		if(mUser != null){
			// Pause logs out every device of the session, and resume logs them back in; with no
			// session, both do nothing.
			mUser.logoutAllDevices();
		}
	}
	
	public void resumeService(){
		if(mUser != null){
			mUser.loginAllDevice(false);
		}
	}
	
	/************************ 设备添加校验 *********************************/
	public boolean isDeviceAddible(String serialNo){
		// Without a session no device can be added.
		if(null == mUser){
			return false;
		}
		return mUser.isDeviceAddible(serialNo);
	}
	
	
	/**
	 * Runs one login attempt off the caller's thread, picks the account record by login type, and
	 * builds a YDTUserManager to log in with it. On success it refreshes devices; on failure it
	 * clears the session. In every case it finishes by broadcasting MSG_LOGIN_YDT_FINISH.
	 */
	private class YDTLoginRunnable implements Runnable {
		
		private LoginType loginType = LoginType.LOGIN_TYPE_UNKNOWN;
		private String strAccountName;
		private String strAccountPassword;
		
		public YDTLoginRunnable(String name, String password, LoginType type){
			strAccountName = name;
			strAccountPassword = password;
			loginType = type;
		}
		
		@Override
		public void run() {
			int nResult = 0;	//0:成功,-11:用户为空
			boolean bHandleLogin = false;
			// With no session it always logs in. An auto-login over an existing session just marks
			// the state as 2 and reports 0, while any other type replaces the current session.
			if(mUser == null){
				bHandleLogin = true;
			}else if(loginType == LoginType.LOGIN_TYPE_AUTOYDT){
				nResult = 0;
				mYDTLoginState = 2;
			}else{
				bHandleLogin = true;
			}
			
			if(bHandleLogin){
				if(mUser != null){
					//先注销
					mUser.logoutYDT();
				}
				AccountInfo accountInfo = null;
				switch (loginType) {
				case LOGIN_TYPE_AUTOYDT:
					// Auto-login reloads the last login user from the database instead of using
					// the name and password fields.
					accountInfo = DataBaseManager.getInstance(YDTService.this).getLastLoginUser();
					accountInfo.accountType = 1;
					break;
				case LOGIN_TYPE_YDT:	//通畅粟帐户
					//如果上一次登录用户不是该用户，则将isLastLoginUser字段改为false
					AccountInfo lastLoginUser = DataBaseManager.getInstance(null).getLastLoginUser();
					// The comparison ignores case, so a stored "Bob" keeps its flag when "bob"
					// logs in.
					if(null != lastLoginUser && !strAccountName.equalsIgnoreCase(lastLoginUser.userName)){
						lastLoginUser.isLastLoginUser = false;
						DataBaseManager.getInstance(null).modifyUser(lastLoginUser);
					}
					
					//获取用户信息
					accountInfo = DataBaseManager.getInstance(null).getUserByName(strAccountName);
					// New and existing records both end up with the entered password,
					// isLastLoginUser true and accountType 1. QQ accounts use type 2 and the guest
					// account uses type 0.
					if(null == accountInfo){//如果是新用户就新建帐户信息并将isLastLoginUser字段置为true
						accountInfo = new AccountInfo();
						accountInfo.userName = strAccountName;
						accountInfo.password = strAccountPassword;
						accountInfo.isLastLoginUser = true;
						accountInfo.accountType = 1;
					}else{
						accountInfo.password = strAccountPassword;
						accountInfo.isLastLoginUser = true;
						accountInfo.accountType = 1;
					}
					
					break;
				case LOGIN_TYPE_QQ:	//QQ帐户
					accountInfo = new AccountInfo();
					accountInfo.userName = strAccountName;
					accountInfo.password = strAccountPassword;
					accountInfo.accountType = 2;
					break;

				default:
					break;
				}
				
				// accountInfo stays null only when the switch sets none, as for
				// LOGIN_TYPE_UNKNOWN, which yields -11.
				if(null == accountInfo){
					nResult = -11;
				}else{
					mUser = new YDTUserManager(accountInfo, YDTService.this);
					nResult = mUser.loginYDT();
					if (nResult == 0) {
						//登录成功
						mYDTLoginLocker.lock();
						// Only an auto-login in progress (1) moves to 2. A manual login that
						// starts from 0 leaves the state at 0.
						mYDTLoginState = mYDTLoginState == 1 ? 2 : 0;
						mYDTLoginLocker.unlock();
						//登录成功后刷新用户下的所有设备
						mUser.refreshAndgetAllDevice();
						// mLoginType changes only after the device refresh has returned.
						mLoginType = loginType;
					} else {
						//注销用户
						mUser.logoutYDT();
						mUser = null;
						mLoginType = LoginType.LOGIN_TYPE_UNKNOWN;
						mYDTLoginLocker.lock();
						mYDTLoginState = 0;
						mYDTLoginLocker.unlock();
					}
				}
			}
			//登录完成
			Bundle bundle = new Bundle();
			// The broadcast is sent whether login succeeded or failed, and it carries the name and
			// password this runnable was given.
			bundle.putInt("result", nResult);
			bundle.putString("accountName", strAccountName);
			bundle.putString("accountPsw", strAccountPassword);
			sendMessage(MSG_LOGIN_YDT_FINISH, bundle);
			Log.e(TAG, "login YDT finish....");
		}
	}
	
	/**
	 * Records which path created the current session; the guest check and the auto-login shortcut
	 * depend on it.
	 */
	private enum LoginType{
		
		LOGIN_TYPE_UNKNOWN,  //未知
		LOGIN_TYPE_AUTOYDT,  //自动登录通畅粟帐号
		LOGIN_TYPE_YDT,	 //通畅粟帐号
		LOGIN_TYPE_BROWSE,	 //游客登录
		LOGIN_TYPE_QQ	 //QQ帐号
	};
	
	
	
	/**************************** 设置，查询数据库的用户列表 **********************************/
	
	public int getUserCounts(){
		
		return DataBaseManager.getInstance(null).getUserCounts();
	}
	
	public boolean getUserInfo(int nIndex, String[] strInfo){
		
		// strInfo needs at least two slots for DataBaseManager to fill; otherwise false is
		// returned without asking it.
		if(null == strInfo || strInfo.length < 2)
			return false;
		return DataBaseManager.getInstance(null).getUserInfo(nIndex, strInfo);
	}
	
	/******************************** 设置系统声音 *************************************/
	public void setSoundState(boolean bOn){
		DataBaseManager.getInstance(null).setSoundState(bOn);
	}
	public boolean getSoundState(){
		return DataBaseManager.getInstance(null).getSoundState();
	}
	
	/***************************** 设置系统预览流***************************************/
	public int getPreviewStreamType(){
		return DataBaseManager.getInstance(null).getPreviewStreamType();
	}
	public void setPreviewStreamType(int nStreamType){
		DataBaseManager.getInstance(null).setPreviewStreamType(nStreamType);
	}
	
	/****************************  设置上次检查app更新的时间	********************************/
	public String getLastTimeForCheckVersion(){
		// Stored as a string and passed through unchanged, like the sound and stream settings
		// above.
		return DataBaseManager.getInstance(null).getLastTimeForCheckVersion();
	}
	
	public void setLastTimeForCheckVersion(String strTime){
		DataBaseManager.getInstance(null).setLastTimeForCheckVersion(strTime);
	}
}
