/*
 * Asks the server whether a newer app version exists and caches the answer in static fields for
 * later reads. isUpdateSoftware reads the installed versionName and gets a YDTService through the
 * application instance. For automatic checks it limits server calls to one per three days using a
 * stored timestamp, then parses the reply with getSoftwareVersionFromServer and sets the update
 * flag from compareSoftwareVersion. The getters return whatever the latest call stored; before any
 * call they return null and the flag is false.
 */
package com.belsalin.hbydt;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.belsalin.hbydt.application.CrashApplication;
import com.belsalin.hbydt.service.YDTService;
import com.belsalin.ydtsdk.CommonMethod;
import com.belsalin.ydtsdk.YdtSDK;

/**
 * 检查升级功能
 */
public class UpdateSoftwareManager {
	/**
	 * 1000*60*60*24*3 = 259,200,000 ms, computed in int arithmetic and still below the int maximum
	 * of 2,147,483,647.
	 */
	private static final long CHECK_INTERVAL = 1000 * 60 * 60 * 24 * 3;//3 days
	private static String mCurVersion;
	private static String mLastestVersion;
	private static String mDownloadUrl;
	private static String mAPKDescription;
	private static boolean mIsUpdateFlag = false;
	
	/**
	 * 检查版本是否有更新
	 * param: context 上下文 autoCheckFlag true 自动检查 false 主动调用检查
	 * return: boolean true -- 已从服务器获取版本信息
	 *                 false -- 未检查或检查失败
	 */
	public static boolean isUpdateSoftware(Context context, boolean autoCheckFlag) {
		boolean checkRet = false;
		mCurVersion = getCurSoftwareVersion(context);
		// An empty string here comes from the catch path of getCurSoftwareVersion.
		if (mCurVersion == null || mCurVersion.equals("")) {
			return checkRet;
		}
		// The context is cast to Activity outside the try block, so callers must pass an Activity
		// or a ClassCastException escapes.
		YDTService myYDTService = CrashApplication.getCrashApplicationInstance().getMyYDTService((Activity)context);
	
		if (myYDTService == null) {
			return checkRet;
		}
		if (autoCheckFlag) {
			//非手动检查
			String lastCheckTime = myYDTService.getLastTimeForCheckVersion();
			// A missing or empty stored time means no check has succeeded yet, so the server is
			// contacted. A stored value that is not numeric makes parseLong throw here, outside
			// the try.
			if (lastCheckTime != null && !lastCheckTime.equals("")) {
				long lastTime = Long.parseLong(lastCheckTime);
				long curTime = System.currentTimeMillis();
				// For example, a last check 2 days ago gives 172,800,000 < 259,200,000, so the
				// call returns false without contacting the server.
				if ((curTime - lastTime) < CHECK_INTERVAL) {
					return checkRet;
				}
			}
		}
		try {
			int ret = getSoftwareVersionFromServer();
			// The timestamp is saved only on success, so a failed check is retried on the next
			// automatic call.
			if (ret == 0) {
				long curTime = System.currentTimeMillis();
				myYDTService.setLastTimeForCheckVersion(Long.toString(curTime));
				checkRet = true;
				// The flag is written on every successful check, so a true value left from an
				// earlier check is cleared when the versions no longer differ.
				if (compareSoftwareVersion()) {
					mIsUpdateFlag = true;
				} else {
					mIsUpdateFlag = false;
				}
			} else {
				checkRet = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			checkRet = false;
		}
		return checkRet;
	}
	
	public static boolean getUpdateFlag() {
		return mIsUpdateFlag;
	}
	
	public static String getCurAppVersion() {
		return mCurVersion;
	}
	
	public static String getAppLastestVersion() {
		return mLastestVersion;
	}
	
	public static String getAppDownloadUrl() {
		return mDownloadUrl;
	}
	
	private static String getCurSoftwareVersion(Context context) {
		String version = null;
		try { 
			PackageManager manager = context.getPackageManager(); 
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0); 
			version = info.versionName;
		} catch (Exception e) { 
			e.printStackTrace();
			// The empty string tells isUpdateSoftware that the installed version could not be
			// read.
			version = "";
		} 
		return version;
	}
	/*
	 * return: true  -- 需要进行软件更新
	 *         false -- 不需要进行软件更新
	 */
	private static boolean compareSoftwareVersion() {
		boolean flag = true;
		String[] curVersion = mCurVersion.split("\\.");
		String[] lastestVersion = mLastestVersion.split("\\.");
		if ((curVersion.length != 4) || (curVersion.length != lastestVersion.length)) {
			return flag;
		}
		if (mCurVersion.equals(mLastestVersion)) {
			flag = false;
		} else if (Integer.parseInt(curVersion[0]) > Integer.parseInt(lastestVersion[0])) {
			flag = false;
		} else if (Integer.parseInt(curVersion[0]) < Integer.parseInt(lastestVersion[0])) {
			flag = true;
		} else if (Integer.parseInt(curVersion[1]) > Integer.parseInt(lastestVersion[1])) {
			flag = false;
		} else if (Integer.parseInt(curVersion[1]) < Integer.parseInt(lastestVersion[1])) {
			flag = true;
		} else if (Integer.parseInt(curVersion[2]) > Integer.parseInt(lastestVersion[2])) {
			flag = false;
		} else if (Integer.parseInt(curVersion[2]) < Integer.parseInt(lastestVersion[2])) {
			flag = true;
		} else if (Integer.parseInt(curVersion[3]) > Integer.parseInt(lastestVersion[3])) {
			// A smaller fourth part falls through all branches and keeps the initial true.
			flag = false;
		}
		return flag;
	}
	
	private static int getSoftwareVersionFromServer() throws Exception {
		// Every failure returns -20; only 0 means that all four fields were read.
		int result = -20;
		String xmlRet = YdtSDK.getInstance().getAndroidAppVersion();
		String startKey = "<Code>";
		String endKey = "</Code>";
		// A tag value that is null or empty is treated as missing.
		String codeValue = CommonMethod.getValueOfKey(xmlRet, startKey, endKey);
		if (codeValue == null || codeValue.equals("")) {
			return result;
		}
		int code = Integer.parseInt(codeValue);
		if (code != 0) {
			return result;
		}
		startKey = "<LastVer>";
		endKey = "</LastVer>";
		// Fields are assigned as they are parsed, so a failure on a later tag still leaves this
		// version stored.
		mLastestVersion = CommonMethod.getValueOfKey(xmlRet, startKey, endKey);
		if (mLastestVersion == null || mLastestVersion.equals("")) {
			return result;
		}
		startKey = "<LastUrl>";
		endKey = "</LastUrl>";
		mDownloadUrl = CommonMethod.getValueOfKey(xmlRet, startKey, endKey);
		if (mDownloadUrl == null || mDownloadUrl.equals("")) {
			return result;
		}
		startKey = "<LastDesc>";
		endKey = "</LastDesc>";
		mAPKDescription = CommonMethod.getValueOfKey(xmlRet, startKey, endKey);
		if (mAPKDescription == null || mAPKDescription.equals("")) {
			return result;
		}
		return 0;
	}
}
