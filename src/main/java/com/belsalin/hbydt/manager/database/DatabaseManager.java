/*
 * Stores the app's accounts, per-account devices and per-account album files in a local SQLite
 * database, each row keeping the object's JSON beside one or two key columns used for lookups. The
 * nested DbHelper creates the current tables on first open and upgrades older databases step by
 * step. The constructor opens one writable connection that all the read, write and delete methods
 * share. Each method wraps its SQL in its own transaction, prints and swallows exceptions, and
 * reports failure through a false return or an empty list rather than by throwing.
 */
package com.belsalin.hbydt.manager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belsalin.hbydt.manager.account.AccountInfo;
import com.belsalin.hbydt.manager.device.DeviceParam;
import com.belsalin.hbydt.util.AlbumFile;
import com.belsalin.hbydt.util.Log;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public final class DatabaseManager {
	final static String TAG = com.belsalin.hbydt.manager.database.DatabaseManager.class.getSimpleName();

	final static String DATABASE_NAME = "HBYDT.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which has steps only for versions
	 * 4 through 10, so a new version needs its own case there.
	 */
	final static int DATABASE_VERSION = 11;
	/**
	 * The one writable connection opened in the constructor; every public method runs its
	 * statements through it inside its own transaction.
	 */
	final SQLiteDatabase mDb;

	/**
	 * Kept because upgrade4 still creates this table before copying old device rows into it, and
	 * upgrade7 then reads them from it.
	 */
	@Deprecated
	final static String CREATE_DEVICE_INFO
	= "create table if not exists DEVICE_INFO ( "
			+ "id integer primary key autoincrement not null, "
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
			+ "city text, "
			+ "longitude text, "
			+ "latitude text "
			+ " )";

	@Deprecated
	final static String COPY_DEVICE_INFO
	= "insert into "
			+ " DEVICE_INFO"
			+ " ("
			+ "device_sn, "
			+ "device_id, "
			+ "device_name, "
			+ "device_user_name, "
			+ "device_user_password, "
			+ "vveye_id, "
			+ "vveye_remote_port,"
			+ "account_name"
			+ ")"
			+ " select "
			+ "serialnum, "
			+ "DeviceId,"
			+ "name,"
			+ "user,"
			+ "password,"
			+ "vvid,"
			+ "port,"
			+ "'LOCAL_GUEST_ACCOUNT@HBYDT'"
			+ " from LocalDeviceTable";

	/**
	 * device_sn repeats the serial inside raw_json so rows can be filtered by account and serial
	 * without parsing the JSON.
	 */
	final static String CREATE_DEVICE_INFO_V2
	= "create table if not exists DEVICE_INFO_V2 ( "
			+ "id integer primary key autoincrement not null, "
			+ "account_id text, "
			+ "device_sn text, "
			+ "raw_json text "
			+ " )";

	@Deprecated
	final static String CREATE_ALARM_INFO
	= "create table if not exists ALARM_INFO("
			+ "id integer primary key autoincrement not null, "
			+ "alarm_id text,"
			+ "alarm_time text,"
			+ "alarm_up_time text,"
			+ "device_sn text,"
			+ "json text,"
			+ "isread text"
			+ ")";

	@Deprecated
	final static String CREATE_ALARM_INFO_V2
	= "create table if not exists ALARM_INFO_V2 ( "
			+ "id integer primary key autoincrement not null, "
			+ "alarm_id text,"
			+ "alarm_up_time integer,"
			+ "account_name text, "
			+ "device_sn text,"
			+ "raw_json text "
			+ " )";

	final static String CREATE_ALARM_INFO_V3
	= "create table if not exists ALARM_INFO_V3 ( "
			+ "id integer primary key autoincrement not null, "
			+ "alarm_id text,"
			+ "alarm_up_time integer,"
			+ "account_id text, "
			+ "device_sn text,"
			+ "raw_json text "
			+ " )";

	@Deprecated
	final static String CREATE_ACCOUNT_INFO
	= "create table if not exists ACCOUNT_INFO ( "
			+ "id integer primary key autoincrement not null, "
			+ "account_name text, "
			+ "account_password text, "
			+ "account_type integer, "
			+ "last_login_time text "
			+ ")";

	@Deprecated
	final static String CREATE_ACCOUNT_INFO_V2
	= "create table if not exists ACCOUNT_INFO_V2 ( "
			+ "id integer primary key autoincrement not null, "
			+ "account_name text, "
			+ "account_password text, "
			+ "account_type integer, "
			+ "last_login_time integer "
			+ " )";

	/**
	 * login_name has no unique constraint; setAccountInfoV3 keeps one row per name by updating
	 * before it inserts.
	 */
	final static String CREATE_ACCOUNT_INFO_V3
	= "create table if not exists ACCOUNT_INFO_V3 ( "
			+ "id integer primary key autoincrement not null, "
			+ "login_name text, "
			+ "raw_json text "
			+ " )";

	@Deprecated
	final static String CREATE_PICTURE_INFO
	= "create table if not exists PICTURE_INFO ( "
			+ "id integer primary key autoincrement not null, "
			+ "account_id text, "
			+ "file_id text, "
			+ "file_type text, "
			+ "raw_json text "
			+ " )";

	/**
	 * file_path stores the album file's absolute path, which deleteAlbumFile matches exactly.
	 */
	final static String CREATE_ALBUM_FILE_INFO
	= "create table if not exists ALBUM_FILE_INFO ( "
			+ "id integer primary key autoincrement not null, "
			+ "account_id text, "
			+ "file_path text, "
			+ "raw_json text "
			+ " )";

	class DbHelper extends SQLiteOpenHelper {
		public DbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Only the three current tables are created. Every "create table if not exists" statement
		 * is safe to repeat, which is why each upgrade step can call this again. Each table gets
		 * its own transaction, so a failure on one does not roll back the others.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(TAG, "onCreate");

			db.beginTransaction();
			try {
				db.execSQL(CREATE_ACCOUNT_INFO_V3);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}

			db.beginTransaction();
			try {
				db.execSQL(CREATE_DEVICE_INFO_V2);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}

			db.beginTransaction();
			try {
				db.execSQL(CREATE_ALBUM_FILE_INFO);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i(TAG, "onUpgrade from "+oldVersion+" to "+newVersion);
			// every case ends with a break
			int oV = oldVersion;
			// Runs the step for every version from oldVersion up to newVersion minus one. For
			// example, going from 6 to 11 runs upgrade6, upgrade7, upgrade8, upgrade9 and
			// upgrade10 in that order, while versions below 4 fall to the default case and do
			// nothing.
			while (oV<newVersion) {
				switch (oV) {
					case 4:
						upgrade4(db);
						break;
					case 5:
						upgrade5(db);
						break;
					case 6:
						upgrade6(db);
						break;
					case 7:
						upgrade7(db);
						break;
					case 8:
						upgrade8(db);
						break;
					case 9:
						upgrade9(db);
						break;
					case 10:
						upgrade10(db);
						break;
					default:
						break;
				}
				++oV;
			}
		}

		/**
		 * Creates the current tables, then the old DEVICE_INFO table, and fills it from
		 * LocalDeviceTable with every copied row tagged as the local guest account. If
		 * LocalDeviceTable does not exist, the insert throws and the transaction rolls back.
		 */
		void upgrade4(SQLiteDatabase db) {
			onCreate(db);

			// copy device info
			db.beginTransaction();
			try {
				db.execSQL(CREATE_DEVICE_INFO);
				String copyDeviceInfo = "insert into DEVICE_INFO ( device_sn, device_id, device_name, device_user_name, device_user_password, vveye_id, vveye_remote_port, account_name ) select serialnum, DeviceId, name, user, password, vvid, port, 'LOCAL_GUEST_ACCOUNT@HBYDT' from LocalDeviceTable";
				db.execSQL(copyDeviceInfo);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}

		void upgrade5(SQLiteDatabase db) {
			onCreate(db);
		}

		void upgrade6(SQLiteDatabase db) {
			onCreate(db);

			// copy account info
			db.beginTransaction();
			try {
				// Copied accounts all get a last_login_time of '0', since ACCOUNT_INFO stores that
				// column as text. onCreate makes neither table, so both are created here first.
				db.execSQL(CREATE_ACCOUNT_INFO_V2);
				db.execSQL(CREATE_ACCOUNT_INFO);
				String copyAccountInfo = "insert into ACCOUNT_INFO_V2 ( account_name, account_password, account_type, last_login_time ) select account_name, account_password, account_type, '0' from ACCOUNT_INFO";
				db.execSQL(copyAccountInfo);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}

		/**
		 * Moves only the guest account's devices into DEVICE_INFO_V2, putting the account name
		 * into account_id and leaving raw_json null. getDeviceInfosV2 later reads that null as an
		 * empty string and takes the serial from the device_sn column.
		 */
		void upgrade7(SQLiteDatabase db) {
			onCreate(db);

			// copy device info
			db.beginTransaction();
			try {
				String copyDeviceInfo = "insert into DEVICE_INFO_V2 ( account_id, device_sn ) select account_name, device_sn from DEVICE_INFO where account_name = 'LOCAL_GUEST_ACCOUNT@HBYDT' ";
				db.execSQL(copyDeviceInfo);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}

		void upgrade8(SQLiteDatabase db) {
			onCreate(db);
		}

		void upgrade9(SQLiteDatabase db) {
			onCreate(db);
		}

		void upgrade10(SQLiteDatabase db) {
			onCreate(db);
		}
	}

	/**
	 * getWritableDatabase is the point where onCreate or onUpgrade runs if the file is new or
	 * older than DATABASE_VERSION. The assert throws if no database comes back.
	 */
	public DatabaseManager(Context context) {
		DbHelper helper = new DbHelper(context);
		Log.i(TAG, "构造"  + toString());
		mDb = helper.getWritableDatabase();
		Assert.assertNotNull(mDb);
	}

	/**
	 * Writes only when loginName equals the account's own loginName, so the key column always
	 * matches the JSON. It first tries an update; if no row matched, it inserts. For example, a
	 * new name updates 0 rows, the insert returns a row id, and the method returns true. Any
	 * exception, or an insert returning -1, leaves n at 0 and returns false.
	 */
	public boolean setAccountInfoV3(String loginName, AccountInfo accountInfo) {
		boolean b = (accountInfo!=null && loginName!=null && loginName.equals(accountInfo.loginName));
		if (false == b) {
			return b;
		}

		ContentValues v = new ContentValues();
		v.put("login_name", loginName);
		v.put("raw_json", accountInfo.toJSON());

		int n = 0;
		mDb.beginTransaction();
		try {
			n = mDb.update("ACCOUNT_INFO_V3", v, "login_name = ?", new String[] {loginName});
			if (n<=0) {
				long l = mDb.insert("ACCOUNT_INFO_V3", null, v);
				if (l<0) {
					n = 0;
				} else {
					n = 1;
				}
			}
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDb.endTransaction();
		}
		if (n<=0) {
			b = false;
		}
		return b;
	}

	public List<AccountInfo> getAccountInfosV3() {
		List<AccountInfo> r = new ArrayList<>();
		Cursor cursor = null;
		// The query runs inside a short transaction, but the cursor is read after the transaction
		// has ended.
		mDb.beginTransaction();
		try {
			String query = "select raw_json from ACCOUNT_INFO_V3 ";
			cursor = mDb.rawQuery(query, null);
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDb.endTransaction();
		}
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String json = "";
					// A null raw_json is parsed as an empty string, and any account whose parsed
					// loginName is empty is left out of the result.
					if (false == cursor.isNull(0)) {
						json = cursor.getString(0);
					}
					AccountInfo a = AccountInfo.fromJSON(json);
					if (!a.loginName.isEmpty()) {
						r.add(a);
					}
				}
			} finally {
				// The cursor is closed even if fromJSON throws, but the exception is not caught
				// here and reaches the caller.
				cursor.close();
			}
		}
		return r;
	}

	/**
	 * Returns true only when at least one row with that login name was deleted; an unknown name
	 * returns false.
	 */
	public boolean deleteAccountInfoV3(String loginName) {
		boolean b = (loginName!=null);
		if (false == b) {
			return b;
		}
		int n = 0;
		mDb.beginTransaction();
		try {
			n = mDb.delete("ACCOUNT_INFO_V3", "login_name = ?", new String[] {loginName});
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDb.endTransaction();
		}
		if (n<=0) {
			b = false;
		}
		return b;
	}

	/**
	 * Each device is inserted as a new row. DEVICE_INFO_V2 has no unique key apart from id, so the
	 * update branch runs only when the insert itself fails, and then it rewrites every row for
	 * that account and serial. All devices are written in one transaction, so an exception rolls
	 * back the whole list.
	 */
	public void setDeviceInfoV2(String accountId, List<DeviceParam> deviceParams) {
		boolean b = (accountId!=null && deviceParams!=null);
		if (false == b) {
			return;
		}

		mDb.beginTransaction();
		try {
			ContentValues v = new ContentValues();
			for (DeviceParam dp : deviceParams) {
				// Clearing the shared ContentValues keeps values from one device out of the next
				// device's row.
				v.clear();
				v.put("account_id", accountId);
				v.put("device_sn", dp.deviceSn);
				v.put("raw_json", dp.toJSON());
				long l = mDb.insert("DEVICE_INFO_V2", null, v);
				if (l<0) {
					mDb.update("DEVICE_INFO_V2", v, "account_id = ? and device_sn = ?", new String[] {accountId, dp.deviceSn});
				}
			}
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDb.endTransaction();
		}
	}

	public List<DeviceParam> getDeviceInfosV2(String accountId) {
		List<DeviceParam> r = new ArrayList<>();
		Cursor cursor = null;
		mDb.beginTransaction();
		try {
			String query = "select device_sn, raw_json from DEVICE_INFO_V2 where account_id = ?";
			cursor = mDb.rawQuery(query, new String[] {accountId});
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDb.endTransaction();
		}
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String deviceSn = "";
					if (false == cursor.isNull(0)) {
						deviceSn = cursor.getString(0);
					}
					String json = "";
					if (false == cursor.isNull(1)) {
						json = cursor.getString(1);
					}
					// The device_sn column wins over the serial in the JSON unless the two differ
					// only in letter case. For example, a column value "ab12" with a JSON serial
					// "AB12" keeps "AB12", while an empty JSON serial becomes "ab12". Rows whose
					// serial ends up empty are dropped.
					DeviceParam dp = DeviceParam.fromJSON(json);
					if (false == deviceSn.equalsIgnoreCase(dp.deviceSn)) {
						dp.deviceSn = deviceSn;
					}
					if (!dp.deviceSn.isEmpty()) {
						r.add(dp);
					}
				}
			} finally {
				cursor.close();
			}
		}
		return r;
	}

	/**
	 * Returns true only when a row matching both the account and the serial was deleted.
	 */
	public boolean deleteDeviceInfoV2(String accountId, String deviceSn) {
		boolean b = (accountId!=null && deviceSn!=null);
		if (false == b) {
			return b;
		}
		int n = 0;
		mDb.beginTransaction();
		try {
			n = mDb.delete("DEVICE_INFO_V2", "account_id = ? and device_sn = ?", new String[] {accountId, deviceSn});
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDb.endTransaction();
		}
		if (n<=0) {
			b = false;
		}
		return b;
	}

	/**
	 * Returns false both for a null account and for an account that had no device rows.
	 */
	public boolean deleteAllDeviceInfoV2(String accountId) {
		boolean b = (accountId!=null);
		if (false == b) {
			return b;
		}

		int n = 0;
		mDb.beginTransaction();
		try {
			n = mDb.delete("DEVICE_INFO_V2", "account_id = ?", new String[] {accountId});
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDb.endTransaction();
		}
		if (n<=0) {
			b = false;
		}
		return b;
	}

	/**
	 * Unlike the account and device readers, this one keeps rows whose JSON parses to nothing
	 * useful. It also catches parse errors: rows read before the failing one stay in the list and
	 * the rest are skipped.
	 */
	public List<AlbumFile> getAlbumFiles(String accountId) {
		List<AlbumFile> r = new ArrayList<>();
		Cursor cursor = null;
		mDb.beginTransaction();
		try {
			String query = "select raw_json from ALBUM_FILE_INFO where account_id = ?";
			cursor = mDb.rawQuery(query, new String[] {accountId});
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDb.endTransaction();
		}
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String json = "";
					if (false == cursor.isNull(0)) {
						json = cursor.getString(0);
					}
					AlbumFile a = AlbumFile.fromJSON(json);
					r.add(a);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}
		return r;
	}

	/**
	 * The path must equal the stored absolute path exactly; the number of deleted rows is not
	 * reported.
	 */
	public void deleteAlbumFile(String accountId, String filePath) {
		boolean b = (accountId!=null && filePath!=null);
		if (false == b) {
			return;
		}
		mDb.beginTransaction();
		try {
			mDb.delete("ALBUM_FILE_INFO", "account_id = ? and file_path = ?", new String[]{accountId, filePath});
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDb.endTransaction();
		}
	}

	public void deleteAllAlbumFiles(String accountId) {
		boolean b = (accountId!=null);
		if (false == b) {
			return;
		}
		mDb.beginTransaction();
		try {
			mDb.delete("ALBUM_FILE_INFO", "account_id = ?", new String[]{accountId});
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Replaces the account's whole album list. The delete commits in its own transaction before
	 * these inserts begin, so if an insert throws and this transaction rolls back, the account is
	 * left with no album rows.
	 */
	public void setAlbumFiles(String accountId, List<AlbumFile> albumFiles) {
		boolean b = (accountId!=null && albumFiles!=null);
		if (false == b) {
			return;
		}

		deleteAllAlbumFiles(accountId);

		mDb.beginTransaction();
		try {
			for (AlbumFile f : albumFiles) {
				ContentValues v = new ContentValues();
				// The key column takes the file's absolute path, so later deletes must pass the
				// same absolute form.
				String filePath = f.file.getAbsolutePath();
				v.put("account_id", accountId);
				v.put("file_path", filePath);
				v.put("raw_json", f.toJSON());
				mDb.insert("ALBUM_FILE_INFO", null, v);
			}
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDb.endTransaction();
		}
	}
}
