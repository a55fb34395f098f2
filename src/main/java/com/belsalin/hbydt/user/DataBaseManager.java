/*
 * Keeps the app's saved accounts, local devices, per-account channel video flags and a few app
 * settings in a local SQLite database, and mirrors each in in-memory lists or fields. getInstance
 * builds one shared manager and loads the accounts and the settings row at once. Devices load on
 * the first getAllDevice call, and channels load through getAllChannelByAccount. Every database
 * access opens the shared handle with the helper's reference-counted getDatabase and releases it
 * with closeWritableDatabase. Channel methods work against a current account name, which
 * checkAccountName or getAllChannelByAccount switch when given a different name, and several of
 * them guard mChannelList with mLockChannelList.
 */
package com.belsalin.hbydt.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belsalin.hbydt.device.Device;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DataBaseManager {
	private final String TAG = "DataBaseManager";

	/**
	 * The single shared manager; close() clears it so the next getInstance call builds a new one
	 * with a fresh helper.
	 */
	private static DataBaseManager mDataManager = null;
	private HBSQLiteDataBaseHelper mHBSqlHelper = null;
	private List<AccountInfo> mUserList = null;
	private List<Device> mDeviceList = null;
	private List<ChannelTableInfo> mChannelList = null;
	/**
	 * Guards mChannelList in the methods that lock it; each holder unlocks before returning.
	 */
	private Lock mLockChannelList = null;
	/**
	 * Account whose channels mChannelList holds; channel methods given a null account name fall
	 * back to it.
	 */
	private String mCurAccountName = null;
	private String mLastCheckTime = null;
	/**
	 * Becomes true on the first getAllDevice call, so the device table is queried only once.
	 */
	private boolean mbGetDevice = false;
	/**
	 * Becomes true after the first channel load; getAllChannelByAccount reloads only when this is
	 * false or the account changes.
	 */
	private boolean mbGetChannel = false;
	/**
	 * Defaults to 1 and keeps that value until a settings row holds a non-NULL previewStreamType.
	 */
	private int mPreviewStreamType = 1;
	private boolean mbSoundOn = false;
	private boolean mbGetDemoDevices = false;

	private DataBaseManager(Context context) {
		mUserList = new ArrayList<AccountInfo>();
		mDeviceList = new ArrayList<Device>();
		mChannelList = new ArrayList<ChannelTableInfo>();
		mLockChannelList = new ReentrantLock();
		mHBSqlHelper = new HBSQLiteDataBaseHelper(context);
	}

	/**
	 * Synchronized so concurrent first calls build only one manager; the context is used only on
	 * that first call, which loads users and then the settings row.
	 */
	public synchronized static DataBaseManager getInstance(Context context) {
		if(mDataManager == null) {
			mDataManager = new DataBaseManager(context);
			mDataManager.getAllUserFromDataBase();
			mDataManager.initAppTableParam();
		}
		return mDataManager;
	}

	/**
	 * Closes the helper and clears the singleton; this object's helper is then null, so only a new
	 * getInstance result may be used afterwards.
	 */
	public void close() {
		mHBSqlHelper.close();
		mHBSqlHelper = null;
		mDataManager = null;
	}

	/**
	 * Matches by exact, case-sensitive userName against the cached list; user.userName must not be
	 * null.
	 */
	private boolean isUserExist(AccountInfo user) {
		boolean bExist = false;
		for(AccountInfo account: mUserList) {
			if(user.userName.equals(account.userName)) {
				bExist = true;
				break;
			}
		}

		return bExist;
	}

	/**
	 * A known name goes to modifyUser, which updates the stored password and last-login flag;
	 * otherwise the row is inserted and the user is cached only after the insert succeeds. If
	 * execSQL throws, endTransaction rolls back, the handle is still released, and the exception
	 * propagates.
	 */
	public void addUser(AccountInfo user) {
		// Account exist.
		if(isUserExist(user)) {
			modifyUser(user);
		} else {
			SQLiteDatabase db = mHBSqlHelper.getDatabase();
			if(db != null) {
				db.beginTransaction();
				try {
					// The null lets _id autoincrement; the remaining values follow the column
					// order name, password, lastloginuser.
					db.execSQL("insert into UserTable VALUES(null, ?, ?, ?)", new Object[] {user.userName, user.password, user.isLastLoginUser});
					db.setTransactionSuccessful();
					mUserList.add(user);
				}
				finally {
					db.endTransaction();
					mHBSqlHelper.closeWritableDatabase();
				}
			}
		}
	}

	/**
	 * Deletes every row with this name, then removes the object from the cache using AccountInfo's
	 * equals.
	 */
	public void deleteUser(AccountInfo user) {
		SQLiteDatabase db = mHBSqlHelper.getDatabase();
		if(db != null) {
			db.delete("UserTable", "name = ?", new String[] {user.userName});
			mHBSqlHelper.closeWritableDatabase();

			mUserList.remove(user);
		}
	}

	/**
	 * Updates every row with this name and returns true whenever the database opened, even if no
	 * row matched, because update's row count is not checked.
	 */
	public boolean modifyUser(AccountInfo user) {
		boolean result = false;
		SQLiteDatabase db = mHBSqlHelper.getDatabase();
		if(db != null) {
			ContentValues cv = new ContentValues();
			cv.put("lastloginuser", user.isLastLoginUser);
			cv.put("password", user.password);
			db.update("UserTable", cv, "name = ?", new String[] {user.userName});
			mHBSqlHelper.closeWritableDatabase();

			result = true;
		}
		return result;
	}

	public List<AccountInfo> getAllUser() {
		return mUserList;
	}

	public int getUserCounts() {
		return mUserList.size();
	}

	/**
	 * Writes the name to strInfo[0] and the password to strInfo[1]; for example, with three users
	 * nIndex 3 returns false, as does a null array or one shorter than two.
	 */
	public boolean getUserInfo(int nIndex, String[] strInfo) {
		boolean result = false;
		if((nIndex < mUserList.size()) && (strInfo != null) && (strInfo.length >= 2)) {
			strInfo[0] = mUserList.get(nIndex).userName;
			strInfo[1] = mUserList.get(nIndex).password;
			result = true;
		}
		return result;
	}

	/**
	 * Runs only from getInstance and appends each row to mUserList; a non-zero lastloginuser
	 * becomes true.
	 */
	private void getAllUserFromDataBase() {
		SQLiteDatabase db = mHBSqlHelper.getDatabase();
		if(db != null) {
			Cursor cursor = db.rawQuery("select * from UserTable", null);
			AccountInfo user = null;

			while(cursor.moveToNext()) {
				user = new AccountInfo();
				user.userName = cursor.getString(cursor.getColumnIndex("name"));
				user.password = cursor.getString(cursor.getColumnIndex("password"));
				user.isLastLoginUser = (cursor.getInt(cursor.getColumnIndex("lastloginuser")) != 0);
				mUserList.add(user);
			}
			cursor.close();
			mHBSqlHelper.closeWritableDatabase();
		}
	}

	/**
	 * Returns the first flagged account in list order, or null when none is flagged or the list is
	 * empty.
	 */
	public AccountInfo getLastLoginUser() {
		AccountInfo lastLoginUser = null;
		for(AccountInfo account : mUserList) {
			if(account.isLastLoginUser) {
				lastLoginUser = account;
				break;
			}
		}
		return lastLoginUser;
	}

	/**
	 * name must not be null because equals is called on it; returns null when no cached account
	 * matches.
	 */
	public AccountInfo getUserByName(String name) {
		AccountInfo user = null;
		for(AccountInfo account : mUserList) {
			if(name.equals(account.userName)) {
				user = account;
				break;
			}
		}
		return user;
	}

	/**
	 * Checks mDeviceList, which only getAllDeviceFromDataBase fills, so until devices are loaded
	 * every serial number counts as new.
	 */
	private boolean isDeviceExist(String serialNumber) {
		boolean bExist = false;
		for(Device device: mDeviceList) {
			if(serialNumber.equals(device.mSerialNo)) {
				bExist = true;
				break;
			}
		}

		return bExist;
	}

	/**
	 * A known serial returns modifyDevice's result. Otherwise the row is inserted in a
	 * transaction; any exception is swallowed, the transaction rolls back, and false is returned.
	 */
	public boolean addDevice(Device device) {
		boolean result = false;
		boolean bExist = isDeviceExist(device.mSerialNo);

		// Device exist.
		if(bExist) {
			result = modifyDevice(device);
		} else {
			SQLiteDatabase db = mHBSqlHelper.getDatabase();
			if(db != null) {
				db.beginTransaction();
				try {
					// The null fills _id, then 16 values follow the table's column order from
					// onCreate, with DeviceId and svrname last, where onUpgrade's ALTER TABLE also
					// appends them.
					db.execSQL("insert into LocalDeviceTable VALUES(null, ?, ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[] {
							device.mYDTDeviceName, device.mSerialNo, device.mUserName, device.mPassword, device.mLocalIP,
							device.mVirtualIP, device.mVNType, device.mVVId, device.mnPort,
							device.mDomain, device.mnMapPort, device.mnMediaPort,
							device.mStreamIP, device.mnStreamPort,
							device.mDeviceId, device.mYDTSvrName});
					db.setTransactionSuccessful();

					result = true;
				} catch (Exception e) {
				} finally {
					db.endTransaction();
					mHBSqlHelper.closeWritableDatabase();
				}
			}
		}

		return  result;
	}

	/**
	 * COLLATE NOCASE makes the match ignore case, so "abc" also deletes a row stored as "ABC".
	 */
	public void deleteDevice(String serialNo) {
		SQLiteDatabase db = mHBSqlHelper.getDatabase();
		if(db != null) {
			db.delete("LocalDeviceTable", "serialnum = ? COLLATE NOCASE", new String[] {serialNo});
			mHBSqlHelper.closeWritableDatabase();
		}
	}

	/**
	 * Rewrites every column except serialnum, which keys the where clause; returns true once the
	 * database opened, whatever the match count.
	 */
	public boolean modifyDevice(Device device) {
		boolean result = false;
		SQLiteDatabase db = mHBSqlHelper.getDatabase();
		if(db != null) {
			ContentValues cv = new ContentValues();
			cv.put("name", device.mYDTDeviceName);
			cv.put("user", device.mUserName);
			cv.put("password", device.mPassword);
			cv.put("localip", device.mLocalIP);
			cv.put("virtualip", device.mVirtualIP);
			cv.put("vntype", device.mVNType);
			cv.put("vvid", device.mVVId);
			cv.put("port", device.mnPort);
			cv.put("domain", device.mDomain);
			cv.put("mapport", device.mnMapPort);
			cv.put("mediaport", device.mnMediaPort);

			cv.put("streamip", device.mStreamIP);
			cv.put("streamport", device.mnStreamPort);
			cv.put("DeviceId", device.mDeviceId);
			cv.put("svrname", device.mYDTSvrName);
			db.update("LocalDeviceTable", cv, "serialnum = ?", new String[] {device.mSerialNo});
			mHBSqlHelper.closeWritableDatabase();
			result = true;
		}
		return result;
	}

	/**
	 * Appends to mDeviceList without clearing it; columns are looked up by name, so their physical
	 * order does not matter here.
	 */
	public void getAllDeviceFromDataBase() {
		SQLiteDatabase db = mHBSqlHelper.getDatabase();
		if(db != null) {
			Cursor cursor = db.rawQuery("select * from LocalDeviceTable", null);
			Device device = null;

			while(cursor.moveToNext()) {
				device = new Device();
				device.mYDTDeviceName = cursor.getString(cursor.getColumnIndex("name"));
				device.mSerialNo = cursor.getString(cursor.getColumnIndex("serialnum"));
				device.mUserName = cursor.getString(cursor.getColumnIndex("user"));
				device.mPassword = cursor.getString(cursor.getColumnIndex("password"));
				device.mLocalIP = cursor.getString(cursor.getColumnIndex("localip"));
				device.mVirtualIP = cursor.getString(cursor.getColumnIndex("virtualip"));
				device.mVNType = cursor.getString(cursor.getColumnIndex("vntype"));
				device.mVVId = cursor.getString(cursor.getColumnIndex("vvid"));
				device.mnPort = cursor.getInt(cursor.getColumnIndex("port"));
				device.mDomain = cursor.getString(cursor.getColumnIndex("domain"));
				device.mnMapPort = cursor.getInt(cursor.getColumnIndex("mapport"));
				device.mnMediaPort = cursor.getInt(cursor.getColumnIndex("mediaport"));

				device.mStreamIP = cursor.getString(cursor.getColumnIndex("streamip"));
				device.mnStreamPort = cursor.getInt(cursor.getColumnIndex("streamport"));
				device.mDeviceId = cursor.getString(cursor.getColumnIndex("DeviceId"));
				device.mYDTSvrName = cursor.getString(cursor.getColumnIndex("svrname"));
				mDeviceList.add(device);
			}
			cursor.close();
			mHBSqlHelper.closeWritableDatabase();
		}
	}

	/**
	 * Only the first call queries the table; later calls return the same list object.
	 */
	public List<Device> getAllDevice() {
		if(!mbGetDevice) {
			mbGetDevice = true;
			getAllDeviceFromDataBase();
		}
		return mDeviceList;
	}

	/**
	 * Example: with no current account, a null or empty name returns at once. With current "a", a
	 * null name keeps "a" and reloads only if channels were never loaded. Name "b" switches to
	 * "b", clears the cache and reloads.
	 */
	public void getAllChannelByAccount(String strAccountName) {
		if(((strAccountName == null) || (strAccountName.equals(""))) && (mCurAccountName == null)) {
			return;
		}

		boolean bChangeAccount = false;
		if((mCurAccountName ==  null) || ((strAccountName != null) && (!strAccountName.equals(mCurAccountName)))) {
			mCurAccountName = strAccountName;
			bChangeAccount = true;
		}

		if((!mbGetChannel) || bChangeAccount) {
			mbGetChannel = true;
			mChannelList.clear();
			SQLiteDatabase db = mHBSqlHelper.getDatabase();
			if(db != null) {
				// Filters by mCurAccountName rather than the argument, so a null argument loads
				// the current account's channels.
				Cursor cursor = db.query("ChannelTable", null, "accountname = ?", new String[] {mCurAccountName}, null, null, null);
				ChannelTableInfo channel = null;

				while(cursor.moveToNext()) {
					channel = new ChannelTableInfo();
					channel.strAccountName = cursor.getString(cursor.getColumnIndex("accountname"));
					channel.strDeviceSerialNo = cursor.getString(cursor.getColumnIndex("serialnum"));
					channel.nChannelNo = cursor.getInt(cursor.getColumnIndex("channelnum"));
					channel.bEnableVideo = (cursor.getInt(cursor.getColumnIndex("videostate")) != 0);
 					mChannelList.add(channel);
				}
				cursor.close();
				mHBSqlHelper.closeWritableDatabase();
			}
		}
	}

	/**
	 * Uses the same switching rule as getAllChannelByAccount but never reloads. It returns false
	 * only for a null or empty name with no current account. An empty name does replace an
	 * existing current account, while null keeps it.
	 */
	private boolean checkAccountName(String accountName) {
		if(((accountName == null) || (accountName.equals(""))) && (mCurAccountName == null)) {
			return false;
		}

		if((mCurAccountName ==  null) || ((accountName != null) && (!accountName.equals(mCurAccountName)))) {
			mCurAccountName = accountName;
		}

		return true;
	}

	/**
	 * Returns false if any cached channel already exists for this account and serial. Otherwise it
	 * inserts nChannelCounts rows numbered from 0, all enabled; for example, 4 gives channels 0 to
	 * 3. A count of zero or less inserts nothing and returns true.
	 */
	public boolean addChannel(String accountName, String serialNo, int nChannelCounts) {
		boolean result = false;
		if (!checkAccountName(accountName) || (serialNo == null) || (serialNo.equals(""))) {
			return result;
		}

		if (isChannelExistByDevice(mCurAccountName, serialNo)) {
			Log.i(TAG, "channel is exist");
		} else {
			SQLiteDatabase db = mHBSqlHelper.getDatabase();
			if(db == null){
				return result;
			}
			db.beginTransaction();
			try {
				for (int i = 0; i < nChannelCounts; i++) {
					// The null fills _id; the rest bind accountname, serialnum, channelnum and
					// videostate in column order.
					db.execSQL("insert into " + "ChannelTable"
							+ " VALUES(null, ?, ?, ?, ?)", new Object[] {
							mCurAccountName, serialNo, i, true });
					ChannelTableInfo channel = new ChannelTableInfo();
					channel.strAccountName = mCurAccountName;
					channel.strDeviceSerialNo = serialNo;
					channel.nChannelNo = i;
					channel.bEnableVideo = true;
					mChannelList.add(channel);
				}

				db.setTransactionSuccessful();
				result = true;
			} catch (Exception e) {
				Log.e(TAG, e.getClass().toString());
			} finally {
				db.endTransaction();
				mHBSqlHelper.closeWritableDatabase();
			}
		}

		return result;
	}

	/**
	 * Whether to insert or update is decided from mChannelList alone, not from the table; a newly
	 * inserted channel is added to the cache under the lock.
	 */
	public boolean modifyChannelVideoState(String accountName, String serialNo, int nChannelNo, boolean bEnableVideo) {
		boolean result = false;
		if(!checkAccountName(accountName)) {
			return result;
		}

		if((serialNo == null) || (serialNo.equals(""))) {
			return result;
		}

		SQLiteDatabase db = mHBSqlHelper.getDatabase();
		if(db != null) {
			ContentValues cv = new ContentValues();
			ChannelTableInfo channel = getSpecifiedChannel(mCurAccountName, serialNo, nChannelNo);
			if(channel == null) {
				channel = new ChannelTableInfo();
				channel.strAccountName = mCurAccountName;
				channel.strDeviceSerialNo = serialNo;
				channel.nChannelNo = nChannelNo;
				channel.bEnableVideo = bEnableVideo;
				mLockChannelList.lock();
				mChannelList.add(channel);
				mLockChannelList.unlock();

				cv.put("accountname", mCurAccountName);
				cv.put("serialnum", serialNo);
				cv.put("channelnum", nChannelNo);
				cv.put("videostate", bEnableVideo);
				db.insert("ChannelTable", null, cv);
			} else {
				channel.bEnableVideo = bEnableVideo;
				cv.put("videostate", bEnableVideo);
				// The channel number is an int appended to the clause, while the account and
				// serial are bound as arguments.
				db.update("ChannelTable", cv, "accountname = ? AND serialnum = ? AND channelnum = " + nChannelNo,
						new String[] {mCurAccountName, serialNo});
			}
			mHBSqlHelper.closeWritableDatabase();
			result = true;
		}
		return result;
	}

	/**
	 * Compares cached fields with equals, so cached entries need non-null names; unlike other
	 * channel methods, this one does not switch the current account.
	 */
	public boolean isChannelExistByDevice(String strAccountName, String strDeviceSerialNum) {
		boolean bExist = false;

		mLockChannelList.lock();
		for(ChannelTableInfo channel: mChannelList) {
			if(channel.strAccountName.equals(strAccountName) && (channel.strDeviceSerialNo.equals(strDeviceSerialNum))) {
				bExist = true;
				break;
			}
		}
		mLockChannelList.unlock();

		return  bExist;
	}

	/**
	 * Needs an exact match on account, serial and channel number; returns null if none is cached.
	 */
	private ChannelTableInfo getSpecifiedChannel(String accountname, String serialNum, int nChannelNo) {
		ChannelTableInfo specifiedChannel = null;

		mLockChannelList.lock();
		for(ChannelTableInfo channel: mChannelList) {
			if(channel.strAccountName.equals(accountname) && channel.strDeviceSerialNo.equals(serialNum)
					&& (channel.nChannelNo == nChannelNo)) {
				specifiedChannel = channel;
				break;
			}
		}
		mLockChannelList.unlock();

		return  specifiedChannel;
	}

	/**
	 * Removes matching cache entries under the lock, then the matching table rows, both keyed by
	 * the current account as set by checkAccountName.
	 */
	public void deleteAllChannelByDevice(String strAccountName, String strSerialNo) {
		if (!checkAccountName(strAccountName) || (strSerialNo == null) || (strSerialNo.equals(""))) {
             return;
		}

		mLockChannelList.lock();

		Iterator<ChannelTableInfo> it = mChannelList.iterator();
		ChannelTableInfo channel = null;
		while(it.hasNext()) {
			channel = it.next();
			if(channel.strAccountName.equals(mCurAccountName) && (channel.strDeviceSerialNo.equals(strSerialNo))) {
				it.remove();
			}
		}
		mLockChannelList.unlock();

		SQLiteDatabase db = mHBSqlHelper.getDatabase();
		if(db != null) {
			db.delete("ChannelTable", "accountname = ? AND serialnum = ?", new String[] {mCurAccountName, strSerialNo});
			mHBSqlHelper.closeWritableDatabase();
		}
	}

	/**
	 * Removes every cached and stored channel of the current account after checkAccountName
	 * resolves it.
	 */
	public void deleteAllChannelByAccount(String accountName) {
		if (!checkAccountName(accountName)) {
			return;
		}

		Iterator<ChannelTableInfo> it = mChannelList.iterator();
		ChannelTableInfo channel = null;
		while(it.hasNext()) {
			channel = it.next();
			if(channel.strAccountName.equals(mCurAccountName)) {
				it.remove();
			}
		}

		SQLiteDatabase db = mHBSqlHelper.getDatabase();
		if(db != null) {
			db.delete("ChannelTable", "accountname = ?", new String[] {mCurAccountName});
			mHBSqlHelper.closeWritableDatabase();
		}
	}

	/**
	 * Sets bVideoEnable[channel number] for each matching cached channel. It returns -12 for bad
	 * arguments, -11 when nothing matched, and 0 otherwise. A channel number outside the array is
	 * caught and printed; for example, channel 5 with a length-4 array leaves the loop running and
	 * still returns 0.
	 */
	public int getVideoEnableByDevice(String strAccountName, String strDeviceSerialNo, boolean[] bVideoEnable) {
		int nRet = 0;
		if (!checkAccountName(strAccountName) || (strDeviceSerialNo == null) || (strDeviceSerialNo.equals("")) || (bVideoEnable == null)) {
			nRet = -12;
			return nRet;
		}

		nRet = -11;
		mLockChannelList.lock();
		for(ChannelTableInfo channel: mChannelList) {
			if(channel.strAccountName.equals(mCurAccountName) && channel.strDeviceSerialNo.equals(strDeviceSerialNo)) {
				nRet = 0;
				try {
					bVideoEnable[channel.nChannelNo] = channel.bEnableVideo;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		mLockChannelList.unlock();
		return nRet;
	}

	/**
	 * Removes the cached and stored channels whose serial number is not in deviceList; a null or
	 * empty list changes nothing.
	 */
	public void updateChannelByAccount(String accountName, List<Device> deviceList) {
		if(!checkAccountName(accountName) || (deviceList == null) || (deviceList.size() == 0))  {
			return;
		}

		Iterator<ChannelTableInfo> it = mChannelList.iterator();
		String strDeleteSerial = "";
		ChannelTableInfo channel = null;
		boolean bDelete = false;

		SQLiteDatabase db = mHBSqlHelper.getDatabase();
		if(db == null) {
			return;
		}

		mLockChannelList.lock();
		while(it.hasNext()) {
			bDelete = true;
			channel = it.next();

			// Keep channels whose device is still in the list.
			if(!channel.strDeviceSerialNo.equals(strDeleteSerial)) {
				bDelete = true;
				for(Device item: deviceList) {
					if(channel.strDeviceSerialNo.equals(item.mSerialNo)) {
						bDelete = false;
						break;
					}
				}
			}

			// The table delete runs only when the serial differs from the last deleted one, so a
			// run of channels for one device issues a single delete.
			if(bDelete) {
				if(!strDeleteSerial.equals(channel.strDeviceSerialNo)) {
					strDeleteSerial = channel.strDeviceSerialNo;
					db.delete("ChannelTable", "accountname = ? AND serialnum = ?", new String[] {mCurAccountName, strDeleteSerial});
				}
				it.remove();
			}
		}
		mLockChannelList.unlock();
		mHBSqlHelper.closeWritableDatabase();
	}

	public String getLastTimeForCheckVersion() {
		return mLastCheckTime;
	}

	/**
	 * AppTable is used as a single row: every row is updated, and only an empty table gets an
	 * insert. For example, the first call inserts a row whose other settings are NULL.
	 */
	public void setLastTimeForCheckVersion(String strTime) {
		SQLiteDatabase db = mHBSqlHelper.getDatabase();
		if(db != null) {
			ContentValues cv = new ContentValues();
			cv.put("lastchecktime", strTime);
			int nRet = db.update("AppTable", cv, null, null);
			if(nRet == 0) {
				db.insert("AppTable", null, cv);
			}
			mLastCheckTime = strTime;
			mHBSqlHelper.closeWritableDatabase();
		}
	}

	/**
	 * Follows the same single-row update-or-insert pattern; the cached flag changes only if the
	 * database opened.
	 */
	public void setSoundState(boolean bSoundOn) {
		SQLiteDatabase db = mHBSqlHelper.getDatabase();
		if(db != null) {
			ContentValues cv = new ContentValues();
			cv.put("soundState", bSoundOn);
			int nRet = db.update("AppTable", cv, null, null);
			if(nRet == 0) {
				db.insert("AppTable", null, cv);
			}

			mbSoundOn = bSoundOn;

			mHBSqlHelper.closeWritableDatabase();
		}
	}

	public boolean getSoundState() {
		return mbSoundOn;
	}

	public int getPreviewStreamType() {
		return mPreviewStreamType;
	}

	/**
	 * Follows the same single-row pattern; mPreviewStreamType changes only if the database opened.
	 */
	public void setPreviewStreamType(int nStreamType) {
		SQLiteDatabase db = mHBSqlHelper.getDatabase();
		if(db != null) {
			ContentValues cv = new ContentValues();
			cv.put("previewStreamType", nStreamType);
			int nRet = db.update("AppTable", cv, null, null);
			if(nRet == 0) {
				db.insert("AppTable", null, cv);
			}
			mPreviewStreamType = nStreamType;
			mHBSqlHelper.closeWritableDatabase();
		}
	}

	public boolean isGetDemoDevices() {
		return mbGetDemoDevices;
	}

	/**
	 * The in-memory flag is set before the database is opened, so it stays true even if the write
	 * cannot happen.
	 */
	public void setGetDemoDevicesSuccessfully() {
		mbGetDemoDevices = true;
		SQLiteDatabase db = mHBSqlHelper.getDatabase();
		if(db != null) {
			ContentValues cv = new ContentValues();
			cv.put("isGetDemoDevices", true);
			int nRet = db.update("AppTable", cv, null, null);
			if(nRet == 0) {
				db.insert("AppTable", null, cv);
			}
			mHBSqlHelper.closeWritableDatabase();
		}
	}

	/**
	 * If the table holds several rows, the last one read wins. previewStreamType is read only when
	 * it is not NULL, so a row written by another setter keeps the default 1.
	 */
	private void initAppTableParam() {
		SQLiteDatabase db = mHBSqlHelper.getDatabase();
		if(db != null) {
			Cursor cursor = db.rawQuery("select * from AppTable", null);
			while(cursor.moveToNext()) {
				mLastCheckTime = cursor.getString(cursor.getColumnIndex("lastchecktime"));
				mbSoundOn = (cursor.getInt(cursor.getColumnIndex("soundState")) != 0);
				if(!cursor.isNull(cursor.getColumnIndex("previewStreamType"))) {
					mPreviewStreamType = cursor.getInt(cursor.getColumnIndex("previewStreamType"));
				}
				mbGetDemoDevices = (cursor.getInt(cursor.getColumnIndex("isGetDemoDevices")) != 0);
			}
			cursor.close();
			mHBSqlHelper.closeWritableDatabase();
		}
	}

	/**
	 * In-memory copy of one ChannelTable row.
	 */
	private static class ChannelTableInfo {
		public String strAccountName = null;
		public String strDeviceSerialNo = null;
		public int nChannelNo = 0;
		public boolean bEnableVideo = false;
	}

	/**
	 * Creates and migrates the four-table schema at version 4 and shares one writable handle among
	 * callers through a counter.
	 */
	private static class HBSQLiteDataBaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "HBYDT.db";
		private static final int DATABASE_VERSION = 4;
		private static final String YDT_USER_TABLE_NAME = "UserTable";
		private static final String LOCAL_DEVICE_TABLE_NAME = "LocalDeviceTable";
		private static final String CHANNEL_TABLE_NAME = "ChannelTable";
		private static final String APP_TABLE_NAME = "AppTable";

		/**
		 * Shared handle, valid while mOpenWriteCounter is above zero.
		 */
		private SQLiteDatabase mWriteDB = null;
		private final String TAG = "HBSQLiteDataBaseHelper";
		/**
		 * Number of getDatabase calls not yet matched by closeWritableDatabase.
		 */
		private AtomicInteger mOpenWriteCounter = new AtomicInteger();
		private Lock mDataBaselock = new ReentrantLock();

		public HBSQLiteDataBaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			Log.d(TAG, "Constructor");
		}

		/**
		 * Every table uses "if not exists", so calling this on an existing database only adds
		 * missing tables; onUpgrade relies on that.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			StringBuffer createUserTable = new StringBuffer();
			createUserTable.append("create table if not exists [" + YDT_USER_TABLE_NAME + "] (");
			createUserTable.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
			createUserTable.append("[name] TEXT,");
			createUserTable.append("[password] TEXT,");
			createUserTable.append("[lastloginuser] INTEGER)");
			db.execSQL(createUserTable.toString());

			StringBuffer createLocalDevTable = new StringBuffer();
			createLocalDevTable.append("create table if not exists [" + LOCAL_DEVICE_TABLE_NAME + "] (");
			createLocalDevTable.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
			createLocalDevTable.append("[name] TEXT,");
			createLocalDevTable.append("[serialnum] TEXT,");
			createLocalDevTable.append("[user] TEXT,");
			createLocalDevTable.append("[password] TEXT,");
			createLocalDevTable.append("[localip] TEXT,");
			createLocalDevTable.append("[virtualip] TEXT,");
			createLocalDevTable.append("[vntype] TEXT,");
			createLocalDevTable.append("[vvid] TEXT,");
			createLocalDevTable.append("[port] INTEGER,");
			createLocalDevTable.append("[domain] TEXT,");
			createLocalDevTable.append("[mapport] INTEGER,");
			createLocalDevTable.append("[mediaport] INTEGER,");
			createLocalDevTable.append("[streamip] TEXT,");
			createLocalDevTable.append("[streamport] INTEGER,");
			createLocalDevTable.append("[DeviceId] TEXT,");
			createLocalDevTable.append("[svrname] TEXT)");
			db.execSQL(createLocalDevTable.toString());

			StringBuffer createChannelTable = new StringBuffer();
			createChannelTable.append("create table if not exists [" + CHANNEL_TABLE_NAME + "] (");
			createChannelTable.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
			createChannelTable.append("[accountname] TEXT,");
			createChannelTable.append("[serialnum] TEXT,");
			createChannelTable.append("[channelnum] INTEGER,");
			createChannelTable.append("[videostate] INTEGER)");
			db.execSQL(createChannelTable.toString());

			StringBuffer createAppTable = new StringBuffer();
			createAppTable.append("create table if not exists [" + APP_TABLE_NAME + "] (");
			createAppTable.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
			createAppTable.append("[lastchecktime] TEXT,");
			createAppTable.append("[soundState] INTEGER,");
			createAppTable.append("[previewStreamType] INTEGER,");
			createAppTable.append("[isGetDemoDevices] INTEGER)");
			db.execSQL(createAppTable.toString());

			Log.d(TAG, "onCreate");
		}

		/**
		 * onCreate runs first so tables new in later versions exist. The cases do not fall
		 * through; each carries every remaining step to version 4, and other old versions get only
		 * onCreate.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "HBSQLiteDataBaseHelper onUpgrade");
			onCreate(db);
			switch(oldVersion) {
				case 1:
					db.execSQL("alter table " + LOCAL_DEVICE_TABLE_NAME + " add DeviceId text");
					db.execSQL("alter table " + LOCAL_DEVICE_TABLE_NAME + " add svrname text");
					break;
				// Relies on onCreate having just created AppTable; if VersionCheck has several
				// rows, the last row's time is kept.
				case 2:
					// Move the last check time from the old VersionCheck table into AppTable.
					String time = null;
					Cursor c = db.rawQuery("select * from VersionCheck", null);
					while(c.moveToNext()) {
						time = c.getString(c.getColumnIndex("lastchecktime"));
					}
					c.close();
					db.execSQL("drop table VersionCheck");
					if(time != null) {
						ContentValues cv = new ContentValues();
						cv.put("lastchecktime", time);
						db.insert("AppTable", null, cv);
					}

					db.execSQL("alter table " + LOCAL_DEVICE_TABLE_NAME + " add DeviceId text");
					db.execSQL("alter table " + LOCAL_DEVICE_TABLE_NAME + " add svrname text");
					break;
				case 3:
					db.execSQL("alter table " + APP_TABLE_NAME + " add isGetDemoDevices INTEGER");
					db.execSQL("alter table " + LOCAL_DEVICE_TABLE_NAME + " add DeviceId text");
					db.execSQL("alter table " + LOCAL_DEVICE_TABLE_NAME + " add svrname text");
					break;
			}
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			Log.d(TAG, "HBSQLiteDataBaseHelper onOpen");
		}

		// Reference-counted: the database is opened by the first caller and closed by the last.
		public SQLiteDatabase getDatabase(){
			// The lock makes the counter change and the open act as one step, so a concurrent
			// close cannot shut the handle while it is being opened.
			mDataBaselock.lock();
			if(mOpenWriteCounter.incrementAndGet() == 1)
			{
				try {
					mWriteDB = getWritableDatabase();
				} catch (SQLiteException e) {
					mWriteDB = null;
					// On failure the counter is rolled back and null is returned, so the caller
					// must not call closeWritableDatabase for it.
					mOpenWriteCounter.decrementAndGet();
					Log.e(TAG, "getWritableDatabase error: " + e.getClass().toString());
				}
			}
			mDataBaselock.unlock();
			return mWriteDB;
		}

		/**
		 * Call once for each non-null getDatabase; when the count reaches zero the handle is
		 * closed, and the next getDatabase reopens it.
		 */
		public void closeWritableDatabase(){
			mDataBaselock.lock();
			if (mOpenWriteCounter.decrementAndGet() == 0)
			{
				mWriteDB.close();
			}
			mDataBaselock.unlock();
		}
	}
}
