/*
 * Names the tables and columns of the per-account message database and creates its five tables:
 * messages, devices, users, notifications and misc settings. When an existing file has a lower
 * version than STORAGE_VALUE_VERSION, onUpgrade drops everything and rebuilds an empty schema, so
 * nothing stored survives. The device and user tables use some of the same column names, which
 * causes no clash because they live in separate tables.
 */
package com.car.cloud;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CloudStorageHelper extends SQLiteOpenHelper {
	final String tag = "CarSvc_CloudStorageHelper";
	
	public static final String STORAGE_SUFFIX = "_cloudmsg.db";
	/**
	 * Raising this value empties every existing database on its next open, including the saved
	 * default device.
	 */
	public static final int STORAGE_VALUE_VERSION = 13;

	public static final String ID = "_id";
	
	public static final String CT_MSG_MSGINDEX = "f_msgindex";
	public static final String CT_MSG_FROM = "f_from";
	public static final String CT_MSG_TO = "f_to";
	public static final String CT_MSG_CONTENT = "f_content";
	public static final String CT_MSG_SENDTIME = "f_sendtime";
	public static final String CT_MSG_MSGTYPE = "f_msgtype";
	public static final String CT_MSG_DOWNLOAD = "f_download";
	public static final String CT_MSG_SENTDONE = "f_sentdone";

	public static final String CT_DEVICE_SERIALNUM = "f_serialnum";
	public static final String CT_DEVICE_NICKNAME = "f_nickname";
	public static final String CT_DEVICE_FIRMWARE = "f_firmware";
	public static final String CT_DEVICE_MANUFACTURER = "f_manufacturer";
	public static final String CT_DEVICE_MODULETYPE = "f_moduletype";
	public static final String CT_DEVICE_STATUS = "f_status";
	public static final String CT_DEVICE_FLAG = "f_flag";
	public static final String CT_DEVICE_BONDUPDATETIME = "f_bondupdatetime";
	
	public static final String CT_USER_UNIONID = "f_unionid";
	public static final String CT_USER_NICKNAME = "f_nickname";
	public static final String CT_USER_HEADIMAGEURL = "f_headimageurl";
	public static final String CT_USER_STATUS = "f_status";
	public static final String CT_USER_BONDUPDATETIME = "f_bondupdatetime";
	
	public static final String CT_NOTIFICATION_TYPE = "type";
	public static final String CT_NOTIFICATION_INFO = "info";
	public static final String CT_NOTIFICATION_SN = "sn";
	public static final String CT_NOTIFICATION_TEXT = "text";
	public static final String CT_NOTIFICATION_TIME = "time";
	public static final String CT_NOTIFICATION_FLAG = "flag";
	
	public static final String CT_MISC_KEY = "misc_key";
	public static final String CT_MISC_VALUE = "misc_value";
	
	static final String TABLE_T_MSG 			   = "t_msg";
	static final String TABLE_T_DEVICE 			   = "t_device";
	static final String TABLE_T_USER 			   = "t_user";
	static final String TABLE_T_NOTIFICATION 	   = "t_notification";
	static final String TABLE_T_MISC 			   = "t_misc";
	
	/**
	 * name is the database file name built by CloudStorage. A null factory selects the default
	 * cursor.
	 */
	public CloudStorageHelper(Context context, String name) {
		super(context, name, null, STORAGE_VALUE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		do {
			// INTEGER PRIMARY KEY makes _id the rowid, so insert returns it as the message id.
			// f_msgindex defaults to -1 and f_sentdone to 0.
			db.execSQL("CREATE TABLE " + TABLE_T_MSG + " (_id INTEGER PRIMARY KEY,f_msgindex INTEGER DEFAULT -1,f_from TEXT,f_to TEXT,f_sendtime INTEGER,f_msgtype TEXT,f_content TEXT,f_download TEXT,f_sentdone INTEGER DEFAULT 0);");
			
			// Serial number is the primary key, so a duplicate device insert is rejected.
			// f_bondupdatetime has TEXT type even though a long is written to it.
			db.execSQL("CREATE TABLE " + TABLE_T_DEVICE + " (f_serialnum TEXT PRIMARY KEY,f_status INTEGER,f_flag INTEGER,f_nickname TEXT,f_moduletype TEXT,f_manufacturer TEXT,f_firmware TEXT,f_bondupdatetime TEXT);");
			
			db.execSQL("CREATE TABLE " + TABLE_T_USER + " (f_unionid TEXT PRIMARY KEY,f_status INTEGER,f_nickname TEXT,f_headimageurl TEXT,f_bondupdatetime TEXT);");
			
			db.execSQL("CREATE TABLE " + TABLE_T_NOTIFICATION + " (_id INTEGER PRIMARY KEY,type INTEGER,info INTEGER,sn TEXT,text TEXT,time INTEGER,flag INTEGER);");

			// One row per key, which the update-then-insert in putMisc depends on.
			db.execSQL("CREATE TABLE " + TABLE_T_MISC + " (misc_key TEXT PRIMARY KEY,misc_value TEXT);");
		} while(false);
	}

	/**
	 * Runs during getWritableDatabase when the stored version is below STORAGE_VALUE_VERSION,
	 * before any data is read.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(tag, "onUpgrade");
		// Any version change drops all tables and recreates them
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_T_MSG);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_T_DEVICE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_T_USER);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_T_NOTIFICATION);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_T_MISC);
		onCreate(db);
	}
}
