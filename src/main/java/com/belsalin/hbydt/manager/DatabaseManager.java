/*
 * Stores accounts, devices and alarm records in a local SQLite database through one writable
 * handle opened in the constructor. The nested helper creates the three tables on first install.
 * On upgrade it replays per-version steps that re-run the table creation and copy rows from an
 * older device table. Each accessor wraps its work in a transaction on the shared handle and maps
 * cursor columns by position into plain holder objects. It then closes the cursor and ends the
 * transaction in a finally block, and saves are done as a delete followed by an insert keyed on
 * the row's natural key.
 */
package com.belsalin.hbydt.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belsalin.hbydt.util.Log;
import com.belsalin.ydtsdk.AlarmParam;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

final class DatabaseManager {
	static final String TAG = DatabaseManager.class.getSimpleName();
	static final String DATABASE_NAME = "HBYDT.db";
	/**
	 * Raising this number makes the helper call onUpgrade with the stored and new versions;
	 * onUpgrade then dispatches one step for each version crossed.
	 */
	static final int DATABASE_VERTION = 6;

	static final String CREATE_ACCOUNT_INFO = "create table ACCOUNT_INFO ( id integer primary key autoincrement not null, "
			+ "account_name text, "
			+ "account_password text, "
			+ "account_type integer, "
			+ "last_login_time text )";

	static final String CREATE_DEVICE_INFO = "create table DEVICE_INFO ( id integer primary key autoincrement not null, "
			+ "account_name text, "
			+ "device_sn text, "
			+ "device_id text, "
			+ "device_name text, "
			+ "channel_count integer, "
			+ "device_order integer, "
			+ "device_user_name text, "
			+ "device_user_password text, "
			+ "lan_ip text, "
			+ "lan_port text, "
			+ "vveye_id text, "
			+ "vveye_remote_port integer, "
			+ "domain text, "
			+ "domain_port integer, "
			+ "sms_ip text, "
			+ "sms_port integer, "
			+ "city text, " + "longitude text, " + "latitude text )";
	/**
	 * Unlike the other two create statements, this one uses if not exists, so re-running onCreate
	 * during an upgrade adds the table only when it is absent.
	 */
	static final String CREATE_ALARM_INFO = "create table if not exists ALARM_INFO("
			+ "id integer primary key autoincrement not null, "
			+ "alarm_id text,"
			+ "alarm_time text,"
			+ "alarm_up_time text,"
			+ "device_sn text,"
			+ "json text,"
			+ "isread text)";
	/**
	 * Copies device rows from LocalDeviceTable into DEVICE_INFO, mapping columns by position and
	 * tagging every copied row with a fixed account name, so getDeviceInfo finds them under that
	 * name.
	 */
	static final String COPY_DEVICE_INFO = "insert into  DEVICE_INFO "
			+ "(device_sn, device_id, device_name, device_user_name, device_user_password, vveye_id, vveye_remote_port,account_name) "
			+ "select serialnum, DeviceId,name,user,password,vvid,port,'LOCAL_GUEST_ACCOUNT@HBYDT' from LocalDeviceTable";

	final SQLiteDatabase mDb;

	DatabaseManager(Context context) {

		DbHelper helper = new DbHelper(context);
		Log.i(TAG, "创建DatabaseManager实例");
		// Opening the writable database is what runs onCreate or onUpgrade, so the schema is ready
		// before any accessor uses mDb.
		mDb = helper.getWritableDatabase();
		Assert.assertNotNull(mDb);
	}

	class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERTION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.v(TAG, "onCreate");
			// Each statement has its own try so that one failing, for example because its table
			// already exists during an upgrade, does not skip the others.
			try {
				db.execSQL(CREATE_ACCOUNT_INFO);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				db.execSQL(CREATE_DEVICE_INFO);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				db.execSQL(CREATE_ALARM_INFO);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Steps run in ascending order, one per version crossed: upgrading from 4 to 6 runs
			// upgrade4 then upgrade5, while upgrading from 5 to 6 runs only upgrade5; versions
			// below 4 have no step.
			for (int ver = oldVersion; ver < newVersion; ver++) {
				switch (ver) {
				case 4:
					upgrade4(db);
					break;
				case 5:
					upgrade5(db);
					break;
				default:
					break;
				}
			}
		}

		void upgrade4(SQLiteDatabase db) {
			// The tables must exist before the copy; errors from creating tables that are already
			// present are caught inside onCreate.
			onCreate(db);
			try {
				db.execSQL(COPY_DEVICE_INFO);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		void upgrade5(SQLiteDatabase db) {
			// On a database that already has the account and device tables, only ALARM_INFO is
			// added here; the other two creates fail and are caught.
			onCreate(db);
		}

	}

	List<DB_ACCOUNT_INFO> getAccountInfo() {
		List<DB_ACCOUNT_INFO> accounts = new ArrayList<DB_ACCOUNT_INFO>();
		Cursor cursor = null;
		// The transaction only scopes the read; endTransaction in finally runs even if the query
		// throws.
		mDb.beginTransaction();
		try {
			String sql = "select account_name, account_password, account_type, last_login_time from ACCOUNT_INFO";
			cursor = mDb.rawQuery(sql, null);
			while ((null != cursor) && (cursor.moveToNext())) {
				DB_ACCOUNT_INFO at = new DB_ACCOUNT_INFO();
				// A null column leaves the holder's field at whatever default DB_ACCOUNT_INFO
				// gives it.
				if (!cursor.isNull(0))
					at.account_name = cursor.getString(0);
				if (!cursor.isNull(1))
					at.account_password = cursor.getString(1);
				if (!cursor.isNull(2))
					at.account_type = cursor.getInt(2);
				if (!cursor.isNull(3))
					at.last_login_time = cursor.getString(3);
				accounts.add(at);
			}
			mDb.setTransactionSuccessful();
		} finally {
			if (null != cursor) {
				cursor.close();
			}
			mDb.endTransaction();
		}
		return accounts;
	}

	/**
	 * Returns true on every normal exit; if the database throws, the transaction ends without
	 * being marked successful, so the delete is rolled back.
	 */
	boolean setAccountInfo(DB_ACCOUNT_INFO accountInfo, boolean bDelete) {
		mDb.beginTransaction();
		try {
			// Deleting every row with this name first makes the insert act as an upsert, so
			// repeated saves keep one row per account name; with bDelete true only the delete
			// runs.
			mDb.delete("ACCOUNT_INFO", "account_name = ?",
					new String[] { accountInfo.account_name });

			if (!bDelete) {
				ContentValues cv = new ContentValues();
				cv.put("account_name", accountInfo.account_name);
				cv.put("account_password", accountInfo.account_password);
				cv.put("account_type", accountInfo.account_type);
				cv.put("last_login_time", accountInfo.last_login_time);
				mDb.insert("ACCOUNT_INFO", null, cv);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		return true;
	}

	List<DB_DEVICE_INFO> getDeviceInfo(String account_name) {
		List<DB_DEVICE_INFO> devices = new ArrayList<DB_DEVICE_INFO>();
		Cursor cursor = null;
		mDb.beginTransaction();
		try {
			String sql = "select device_sn, device_id, device_name, channel_count, "
					+ "device_order, device_user_name, device_user_password, "
					+ "lan_ip, lan_port, vveye_id, vveye_remote_port, "
					+ "domain, domain_port, sms_ip, sms_port, city, longitude, latitude "
					+ "from DEVICE_INFO where account_name = ?";
			// Only rows saved under this exact account name are returned; an account with no
			// devices yields an empty list.
			cursor = mDb.rawQuery(sql, new String[] { account_name });
			while ((null != cursor) && (cursor.moveToNext())) {
				DB_DEVICE_INFO di = new DB_DEVICE_INFO();
				di.account_name = account_name;
				// Column indexes follow the order of the select list above, so adding or
				// reordering a column there means shifting every index below.
				if (!cursor.isNull(0))
					di.device_sn = cursor.getString(0);
				if (!cursor.isNull(1))
					di.device_id = cursor.getString(1);
				if (!cursor.isNull(2))
					di.device_name = cursor.getString(2);
				if (!cursor.isNull(3))
					di.channel_count = cursor.getInt(3);
				if (!cursor.isNull(4))
					di.device_order = cursor.getInt(4);

				if (!cursor.isNull(5))
					di.device_user_name = cursor.getString(5);
				if (!cursor.isNull(6))
					di.device_user_password = cursor.getString(6);
				if (!cursor.isNull(7))
					di.lan_ip = cursor.getString(7);
				if (!cursor.isNull(8))
					di.lan_port = cursor.getInt(8);
				if (!cursor.isNull(9))
					di.vveye_id = cursor.getString(9);

				if (!cursor.isNull(10))
					di.vveye_remote_port = cursor.getInt(10);
				if (!cursor.isNull(11))
					di.domain = cursor.getString(11);
				if (!cursor.isNull(12))
					di.domain_port = cursor.getInt(12);
				if (!cursor.isNull(13))
					di.sms_ip = cursor.getString(13);
				if (!cursor.isNull(14))
					di.sms_port = cursor.getInt(14);
				if (!cursor.isNull(15))
					di.city = cursor.getString(15);
				if (!cursor.isNull(16))
					di.longitude = cursor.getString(16);
				if (!cursor.isNull(17))
					di.latitude = cursor.getString(17);

				devices.add(di);
			}
			mDb.setTransactionSuccessful();

		} finally {
			if (null != cursor) {
				cursor.close();
			}
			mDb.endTransaction();
		}
		return devices;
	}

	boolean setDeviceInfo(DB_DEVICE_INFO deviceInfo, boolean bDelete) {
		mDb.beginTransaction();
		try {
			// Devices are keyed by the pair of account name and serial number, so the same serial
			// can be stored once under each account.
			mDb.delete("DEVICE_INFO",
					"account_name = ? and device_sn = ?",
					new String[] { deviceInfo.account_name,
							deviceInfo.device_sn });
			if (!bDelete) {
				ContentValues cv = new ContentValues();
				cv.put("account_name", deviceInfo.account_name);
				cv.put("device_sn", deviceInfo.device_sn);
				cv.put("device_id", deviceInfo.device_id);
				cv.put("device_name", deviceInfo.device_name);
				cv.put("channel_count", deviceInfo.channel_count);
				cv.put("device_order", deviceInfo.device_order);

				cv.put("device_user_name", deviceInfo.device_user_name);
				cv.put("device_user_password", deviceInfo.device_user_password);
				cv.put("lan_ip", deviceInfo.lan_ip);
				cv.put("lan_port", deviceInfo.lan_port);
				cv.put("vveye_id", deviceInfo.vveye_id);

				cv.put("vveye_remote_port", deviceInfo.vveye_remote_port);
				cv.put("domain", deviceInfo.domain);
				cv.put("domain_port", deviceInfo.domain_port);
				cv.put("sms_ip", deviceInfo.sms_ip);
				cv.put("sms_port", deviceInfo.sms_port);
				cv.put("city", deviceInfo.city);
				cv.put("longitude", deviceInfo.longitude);
				cv.put("latitude", deviceInfo.latitude);
				mDb.insert("DEVICE_INFO", null, cv);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		return true;
	}

	boolean deleteAllDeivceInAccount(String account_name) {
		mDb.beginTransaction();
		try {
			// Removes every device row of the account in one statement; the account's own row
			// stays in ACCOUNT_INFO.
			mDb.delete("DEVICE_INFO", "account_name = ?",
					new String[] { account_name });
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		return true;
	}

	/** 插入告警信息 */
	public boolean insertAlarm(AlarmParam param, String isRead) {
		// No delete precedes this insert, so storing the same alarmId twice leaves two rows;
		// getAlarmByAlarmId then reads only the first row the query yields.
		mDb.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put("alarm_id", param.alarmId);
			cv.put("alarm_time", param.alarmTime);
			cv.put("alarm_up_time", param.alarmUpTime);
			cv.put("device_sn", param.deviceSn);
			cv.put("json", param.alarmJson);
			cv.put("isread", isRead);
			mDb.insert("ALARM_INFO", null, cv);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		return true;
	}

	/***
	 * 获取告警信息，按告警时间降序排列
	 * 
	 * @param deviceSn
	 */
	List<AlarmParam> getAlarmLists(String deviceSn) {
		List<AlarmParam> lists = new ArrayList<AlarmParam>();
		Cursor cursor = null;
		mDb.beginTransaction();
		try {
			// alarm_time is a text column, so DESC sorts by string comparison and gives
			// newest-first only when all times share one fixed-width format with the largest unit
			// first.
			String sql = "SELECT alarm_id,alarm_time,alarm_up_time,json,isread FROM  ALARM_INFO WHERE device_sn = ? ORDER BY alarm_time DESC";

			cursor = mDb.rawQuery(sql, new String[] { deviceSn });
			while ((null != cursor) && (cursor.moveToNext())) {
				AlarmParam alarm = new AlarmParam();
				// device_sn is not selected; it is copied from the argument because every matched
				// row has that value.
				alarm.deviceSn = deviceSn;
				if (!cursor.isNull(0)) {
					alarm.alarmId = cursor.getString(0);
				}
				if (!cursor.isNull(1)) {
					alarm.alarmTime = cursor.getString(1);
				}
				if (!cursor.isNull(2)) {
					alarm.alarmUpTime = cursor.getString(2);
				}
				if (!cursor.isNull(3)) {
					alarm.alarmJson = cursor.getString(3);
				}
				if (!cursor.isNull(4)) {
					alarm.isRead = cursor.getString(4);
				}
				lists.add(alarm);
			}
			mDb.setTransactionSuccessful();

		} finally {
			if (null != cursor) {
				cursor.close();
			}
			mDb.endTransaction();
		}
		return lists;
	}

	/**
	 * 获取告警信息，通过alarmId
	 * 
	 * @param alarmId
	 * @return 未找到时返回null
	 */
	AlarmParam getAlarmByAlarmId(String alarmId) {
		// This object is filled only when a row is found; otherwise the method returns null
		// instead.
		AlarmParam alarm = new AlarmParam();
		Cursor cursor = null;
		mDb.beginTransaction();
		try {
			String sql = "SELECT alarm_time,alarm_up_time,device_sn,json,isread FROM  ALARM_INFO WHERE alarm_id = ?";
			cursor = mDb.rawQuery(sql, new String[] { alarmId });
			if ((null != cursor) && (cursor.moveToNext())) {
				alarm.alarmId = alarmId;
				if (!cursor.isNull(0)) {
					alarm.alarmTime = cursor.getString(0);
				}
				if (!cursor.isNull(1)) {
					alarm.alarmUpTime = cursor.getString(1);
				}
				if (!cursor.isNull(2)) {
					alarm.deviceSn = cursor.getString(2);
				}
				if (!cursor.isNull(3)) {
					alarm.alarmJson = cursor.getString(3);
				}
				if (!cursor.isNull(4)) {
					alarm.isRead = cursor.getString(4);
				}
				return alarm;
			}
			mDb.setTransactionSuccessful();

		} finally {
			if (null != cursor) {
				cursor.close();
			}
			mDb.endTransaction();
		}
		return null;
	}

	/** 更新该设备的所有告警信息是否已读 */
	void updateIsRead(String deviceSn, String isReadString) {
		// Runs as a single statement without an explicit transaction and sets the same flag on
		// every alarm of the device, including alarms that already have it.
		mDb.execSQL("update ALARM_INFO set isread = ? where device_sn = ?",
				new Object[] { isReadString, deviceSn });
	}

	/** 删除上报时间早于指定时间的告警信息 */
	void deleteByUpTime(String upTime) {
		// The comparison is on text, so rows are removed by string order of alarm_up_time; the
		// cutoff is chronological only if upTime uses the same format as the stored values.
		mDb.execSQL("delete from ALARM_INFO where alarm_up_time < ?",
				new Object[] { upTime });
	}

	/***
	 * 根据设备SN号和是否已读获取告警列表
	 * 
	 * @param deviceSn
	 *            设备SN号
	 * @param isRead
	 *            是否已读
	 * 
	 * @return a List<AlarmParam>
	 */
	List<AlarmParam> getAlarmsBydeviceSnAndIsRead(String deviceSn, String isRead) {
		List<AlarmParam> lists = new ArrayList<AlarmParam>();
		Cursor cursor = null;
		mDb.beginTransaction();
		try {
			// isread is matched as exact text, so the caller must pass the same string used in
			// insertAlarm or updateIsRead; unlike getAlarmLists, no order is applied.
			String sql = "SELECT alarm_id,alarm_time,alarm_up_time,json FROM  ALARM_INFO WHERE device_sn = ? and isread = ?";
			cursor = mDb.rawQuery(sql, new String[] { deviceSn, isRead });
			while ((null != cursor) && (cursor.moveToNext())) {
				AlarmParam alarm = new AlarmParam();
				alarm.deviceSn = deviceSn;
				// Both filter values come from the arguments rather than from the cursor, since
				// the query selects only the other four columns.
				alarm.isRead = isRead;
				if (!cursor.isNull(0)) {
					alarm.alarmId = cursor.getString(0);
				}
				if (!cursor.isNull(1)) {
					alarm.alarmTime = cursor.getString(1);
				}
				if (!cursor.isNull(2)) {
					alarm.alarmUpTime = cursor.getString(2);
				}
				if (!cursor.isNull(3)) {
					alarm.alarmJson = cursor.getString(3);
				}
				lists.add(alarm);
			}
			mDb.setTransactionSuccessful();

		} finally {
			if (null != cursor) {
				cursor.close();
			}
			mDb.endTransaction();
		}
		return lists;
	}
}
