/*
 * Keeps a per-account SQLite store of messages, bound devices, bound users, notifications and
 * key/value settings, and mirrors the device and user lists in memory. The constructor opens the
 * database, loads devices and users, then resolves the default device from the "default_device"
 * setting and writes that choice back. setDevices and setUsers replace both the in-memory list and
 * the whole table, while setDeviceStatus changes only the in-memory entry. Messages and
 * notifications have no cache and are read and written directly. Every database call goes through
 * the single handle opened in the constructor and released by close().
 */
package com.car.cloud;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.car.cloud.CloudData.CloudMessage;
import com.car.cloud.CloudData.CloudNotice;
import com.car.cloud.CloudData.DeviceInfo;
import com.car.cloud.CloudData.UserInfo;
import com.car.control.share.Attachment;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudStorage {
	/**
	 * Message columns to read; readers look each one up by name with getColumnIndex, so their
	 * order here does not matter, but ID must stay so the row id reaches CloudMessage.id.
	 */
	private static final String[] messageColumns = new String[] {
		CloudStorageHelper.ID,
		CloudStorageHelper.CT_MSG_MSGINDEX,
		CloudStorageHelper.CT_MSG_FROM,
		CloudStorageHelper.CT_MSG_TO,
		CloudStorageHelper.CT_MSG_CONTENT,
		CloudStorageHelper.CT_MSG_SENDTIME,
		CloudStorageHelper.CT_MSG_MSGTYPE,
		CloudStorageHelper.CT_MSG_DOWNLOAD,
		CloudStorageHelper.CT_MSG_SENTDONE
	};
	
	/**
	 * No ID column here: the device table is keyed by serial number instead.
	 */
	private static final String[] deviceColumns = new String[] {
		CloudStorageHelper.CT_DEVICE_SERIALNUM,
		CloudStorageHelper.CT_DEVICE_BONDUPDATETIME,
		CloudStorageHelper.CT_DEVICE_FIRMWARE,
		CloudStorageHelper.CT_DEVICE_MANUFACTURER,
		CloudStorageHelper.CT_DEVICE_MODULETYPE,
		CloudStorageHelper.CT_DEVICE_NICKNAME,
		CloudStorageHelper.CT_DEVICE_STATUS,
		CloudStorageHelper.CT_DEVICE_FLAG
	};
	
	private static final String[] userColumns = new String[] {
		CloudStorageHelper.CT_USER_UNIONID,
		CloudStorageHelper.CT_USER_BONDUPDATETIME,
		CloudStorageHelper.CT_USER_NICKNAME,
		CloudStorageHelper.CT_USER_HEADIMAGEURL,
		CloudStorageHelper.CT_USER_STATUS
	};
	
	/**
	 * ID is included so a loaded notice carries the row id that deleteNotification needs.
	 */
	private static final String[] notificationColumns = new String[] {
		CloudStorageHelper.ID,
		CloudStorageHelper.CT_NOTIFICATION_TYPE,
		CloudStorageHelper.CT_NOTIFICATION_INFO,
		CloudStorageHelper.CT_NOTIFICATION_SN,
		CloudStorageHelper.CT_NOTIFICATION_TEXT,
		CloudStorageHelper.CT_NOTIFICATION_TIME,
		CloudStorageHelper.CT_NOTIFICATION_FLAG
	};
	
	private static final String[] miscColumns = new String[] {
		CloudStorageHelper.CT_MISC_KEY,
		CloudStorageHelper.CT_MISC_VALUE
	};
	
	private Context context;
	private String account;
	private CloudStorageHelper helper;
	private SQLiteDatabase database;
	/**
	 * Ordered by bond time when loaded; setDevices stores the caller's list object itself, so
	 * later changes the caller makes to that list show up here.
	 */
	private ArrayList<DeviceInfo> devices = new ArrayList<>();
	private ArrayList<UserInfo> users = new ArrayList<>();
	/**
	 * Null only when devices is empty; otherwise one of its entries, persisted by serial number
	 * under "default_device".
	 */
	private DeviceInfo defaultDevice = null;
	
	/**
	 * Deletes every user row before inserting, so the table ends up holding exactly this list. If
	 * two entries share an account, the second insert fails on the primary key, leaving that
	 * account only once in the table but twice in memory.
	 */
	public void setUsers(ArrayList<UserInfo> users) {
		this.users = users;
		deleteUsers();
		saveUsers(this.users);
	}

	/**
	 * Returns the live list, so changes to it are not written to the database.
	 */
	public ArrayList<UserInfo> getUsers() {
		return users;
	}
	
	public DeviceInfo getDefaultDevice() {
		return defaultDevice;
	}
	
	/**
	 * The table is cleared before the save so rows for devices no longer in the list disappear.
	 * Example: saved "A" with devices [B, A] gives A; saved "C" with [B, A] finds no match and
	 * falls back to B; an empty list gives null and stores "".
	 */
	public void setDevices(ArrayList<DeviceInfo> devices) {
		this.devices = devices;
		defaultDevice = null;
		deleteDevices();
		saveDevices(this.devices);
		
		// Restore the saved default device, falling back to the first one
		String main_device = getMisc("default_device");
		if(main_device != null && !main_device.equals("")) {
			Iterator<DeviceInfo> it = this.devices.iterator();
			while(it.hasNext()) {
				DeviceInfo di = it.next();
				if(main_device.equals(di.sn)) {
					defaultDevice = di;
					break;
				}
			}
		} else {
			if(this.devices.size() > 0)
				defaultDevice = this.devices.get(0);
		}
		// Covers a saved serial number that is no longer in the list, which the search above
		// leaves unmatched.
		if(defaultDevice == null && this.devices.size() > 0) {
			defaultDevice = this.devices.get(0);
		}
		// Writing back keeps the stored key in step with the choice, so a stale or missing serial
		// number is replaced.
		putMisc("default_device", defaultDevice == null ? "" : defaultDevice.sn);
	}
	
	/**
	 * account must be non-null, because md5 calls getBytes on it. Each account gets its own file,
	 * named by 32 hex digits followed by STORAGE_SUFFIX.
	 */
	public CloudStorage(Context context, String account) {
		this.context = context;
		this.account = account;

		// One database file per account, named after the account's MD5
		helper = new CloudStorageHelper(this.context, md5(this.account) + CloudStorageHelper.STORAGE_SUFFIX);
		// Creating the database or moving it to a new version runs the helper's onCreate or
		// onUpgrade here; an upgrade empties every table.
		database = helper.getWritableDatabase();

		// Devices must be loaded before the default-device search below, because that search walks
		// this list.
		devices = loadDevices();
		users = loadUsers();

		// Restore the saved default device, falling back to the first one
		String main_device = getMisc("default_device");
		if(main_device != null && !main_device.equals("")) {
			Iterator<DeviceInfo> it = devices.iterator();
			while(it.hasNext()) {
				DeviceInfo di = it.next();
				if(main_device.equals(di.sn)) {
					defaultDevice = di;
					break;
				}
			}
		} else {
			if(devices.size() > 0)
				defaultDevice = devices.get(0);
		}
		if(defaultDevice == null && devices.size() > 0) {
			defaultDevice = devices.get(0);
		}
		putMisc("default_device", defaultDevice == null ? "" : defaultDevice.sn);
	}
	
	/**
	 * Call this last: the field still holds the closed handle, and every other method uses that
	 * same object.
	 */
	public void close() {
		if(database != null)
			database.close();
	}
	
	/**
	 * Returns the number of rows changed, or 0 when there is no database.
	 */
	private int updateRows(String table, ContentValues values, String where, String[] args) {
		SQLiteDatabase db = getDatabase();
		if(db == null) return 0;
		return db.update(table, values, where, args);
	}
	
	/**
	 * A null where clause deletes every row of the table.
	 */
	private int deleteRows(String table, String where, String[] args) {
		SQLiteDatabase db = getDatabase();
		if(db == null) return 0;
		return db.delete(table, where, args);
	}
	
	/**
	 * Returns the new row id, or -1 when there is no database or the insert fails, for example on
	 * a duplicate primary key.
	 */
	private long insertRow(String table, ContentValues values) {
		SQLiteDatabase db = getDatabase();
		if(db == null) return -1;
		return db.insert(table, null, values);
	}
	
	/**
	 * Returns null when there is no database. Callers must check for null and close the cursor.
	 * orderBy is passed through unchanged, which lets loadMessages append a LIMIT clause to it.
	 */
	private Cursor queryRows(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
		Cursor ret = null;
		SQLiteDatabase db = getDatabase();
		if(db != null) {
			SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
			sqb.setTables(table);
			ret = sqb.query(db, columns, selection, selectionArgs, null, null, orderBy);
		}
		return ret;
	}
	
	public String getAccount() {
		return account;
	}
	
	/**
	 * Tries an update first and inserts only if no row has the key. Example: the first put of a
	 * key updates 0 rows and then inserts; later puts update 1 row. Returns false only if both
	 * steps fail.
	 */
	public boolean putMisc(String key, String value) {
		boolean ret = true;
		do {
			ContentValues values = new ContentValues();
			values.put(CloudStorageHelper.CT_MISC_VALUE, value);
			if(updateRows(CloudStorageHelper.TABLE_T_MISC, values, 
					CloudStorageHelper.CT_MISC_KEY + "=?", new String[] {
					key
			}) > 0) {
				break;
			}
			values = new ContentValues();
			values.put(CloudStorageHelper.CT_MISC_KEY, key);
			values.put(CloudStorageHelper.CT_MISC_VALUE, value);
			if(insertRow(CloudStorageHelper.TABLE_T_MISC, values) > 0) {
				break;
			}
			ret = false;
		} while(false);
		return ret;
	}
	
	/**
	 * Returns null when the key is absent. A stored value can be "", which setDevices writes when
	 * there is no default, so callers check for both.
	 */
	public String getMisc(String key) {
		String ret = null;
		Cursor c = queryRows(CloudStorageHelper.TABLE_T_MISC, miscColumns, 
				CloudStorageHelper.CT_MISC_KEY + "=?", new String[] {
					key
				}, null);
		if(c != null) {
			if(c.moveToFirst()) {
				do {
					int idx_misc_value = c.getColumnIndex(CloudStorageHelper.CT_MISC_VALUE);
					ret = c.getString(idx_misc_value);
				} while(false);
			}
			c.close();
		}
		return ret;
	}
	
	private SQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * Only inserts and never clears, so the caller must empty the table first. The single
	 * transaction commits all the inserts together; because insert reports a failure without
	 * throwing, the transaction is still committed when one row fails.
	 */
	private void saveUsers(ArrayList<UserInfo> users) {
		SQLiteDatabase db = getDatabase();
		if(db == null) return;
		do {
			db.beginTransaction();
			Iterator<UserInfo> it = users.iterator();
			while(it.hasNext()) {
				UserInfo ui = it.next();
				ContentValues values = new ContentValues();
				values.put(CloudStorageHelper.CT_USER_UNIONID, ui.account);
				values.put(CloudStorageHelper.CT_USER_BONDUPDATETIME, ui.time);
				values.put(CloudStorageHelper.CT_USER_NICKNAME, ui.nickname);
				values.put(CloudStorageHelper.CT_USER_HEADIMAGEURL, ui.headImageUrl);
				values.put(CloudStorageHelper.CT_USER_STATUS, ui.status);
				db.insert(CloudStorageHelper.TABLE_T_USER, null, values);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} while(false);
	}

	/**
	 * Appends rows without clearing the table. A serial number already stored makes that one
	 * insert fail, while the rest still commit. Neither the in-memory list nor the default device
	 * is touched.
	 */
	public void saveDevices(ArrayList<DeviceInfo> devices) {
		SQLiteDatabase db = getDatabase();
		if(db == null) return;
		do {
			db.beginTransaction();
			Iterator<DeviceInfo> it = devices.iterator();
			while(it.hasNext()) {
				DeviceInfo di = it.next();
				ContentValues values = new ContentValues();
				values.put(CloudStorageHelper.CT_DEVICE_SERIALNUM, di.sn);
				values.put(CloudStorageHelper.CT_DEVICE_BONDUPDATETIME, di.time);
				values.put(CloudStorageHelper.CT_DEVICE_FIRMWARE, di.firmware);
				values.put(CloudStorageHelper.CT_DEVICE_MANUFACTURER, di.manufacturer);
				values.put(CloudStorageHelper.CT_DEVICE_MODULETYPE, di.moduleType);
				values.put(CloudStorageHelper.CT_DEVICE_NICKNAME, di.nickname);
				values.put(CloudStorageHelper.CT_DEVICE_STATUS, di.online);
				values.put(CloudStorageHelper.CT_DEVICE_FLAG, di.flags);
				db.insert(CloudStorageHelper.TABLE_T_DEVICE, null, values);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} while(false);
	}

	/**
	 * Changes only the first in-memory entry with this serial number, and an unknown serial number
	 * changes nothing. The table keeps its old status until the next setDevices.
	 */
	public void setDeviceStatus(String sn, int status) {
		do {
			Iterator<DeviceInfo> it = devices.iterator();
			while(it.hasNext()) {
				DeviceInfo di = it.next();
				if(di.sn.equals(sn)) {
					di.online = status;
					break;
				}
			}
		} while(false);
	}
	
	/**
	 * Does not check that the device is in devices. Passing null stores "", so the next
	 * constructor falls back to the first device.
	 */
	public void setDefaultDevice(DeviceInfo deviceInfo) {
		this.defaultDevice = deviceInfo;
		putMisc("default_device", defaultDevice == null ? "" : defaultDevice.sn);
	}
	
	public ArrayList<DeviceInfo> getDevices() {
		return devices;
	}

	/**
	 * All inserts run in one transaction. Each message gets its new row id written back, or -1
	 * when its insert fails.
	 */
	public void saveMessages(ArrayList<CloudMessage> messages) {
		SQLiteDatabase db = getDatabase();
		if(db == null) return;
		do {
			db.beginTransaction();
			Iterator<CloudMessage> it = messages.iterator();
			while(it.hasNext()) {
				CloudMessage msg = it.next();
				ContentValues values = new ContentValues();
				values.put(CloudStorageHelper.CT_MSG_MSGINDEX, msg.index);
				values.put(CloudStorageHelper.CT_MSG_FROM, msg.from);
				values.put(CloudStorageHelper.CT_MSG_TO, msg.to);
				values.put(CloudStorageHelper.CT_MSG_CONTENT, msg.content);
				values.put(CloudStorageHelper.CT_MSG_SENDTIME, msg.time);
				values.put(CloudStorageHelper.CT_MSG_MSGTYPE, msg.type);
				values.put(CloudStorageHelper.CT_MSG_DOWNLOAD, msg.download);
				values.put(CloudStorageHelper.CT_MSG_SENTDONE, msg.status);
				msg.id = db.insert(CloudStorageHelper.TABLE_T_MSG, null, values);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} while(false);
	}

	/**
	 * A single insert outside any transaction. The returned id is also stored in msg.id.
	 */
	public long insertMessage(CloudMessage msg) {
		ContentValues values = new ContentValues();
		values.put(CloudStorageHelper.CT_MSG_MSGINDEX, msg.index);
		values.put(CloudStorageHelper.CT_MSG_FROM, msg.from);
		values.put(CloudStorageHelper.CT_MSG_TO, msg.to);
		values.put(CloudStorageHelper.CT_MSG_CONTENT, msg.content);
		values.put(CloudStorageHelper.CT_MSG_SENDTIME, msg.time);
		values.put(CloudStorageHelper.CT_MSG_MSGTYPE, msg.type);
		values.put(CloudStorageHelper.CT_MSG_DOWNLOAD, msg.download);
		values.put(CloudStorageHelper.CT_MSG_SENTDONE, msg.status);
		msg.id = insertRow(CloudStorageHelper.TABLE_T_MSG, values);
		return msg.id;
	}

	/**
	 * Returns up to count messages of this type, newest first by send time. before == -1 means no
	 * upper bound; otherwise only messages sent strictly earlier qualify. A null peer matches
	 * everyone; otherwise peer may be sender or receiver. Example: before 1000 and count 20 gives
	 * the 20 latest messages with send time below 1000. SQLite treats a negative count as no
	 * limit. Messages of the same second come newest row first.
	 */
	public ArrayList<CloudMessage> loadMessages(String peer, long before, int count, String type) {
		ArrayList<CloudMessage> ret = new ArrayList<>();
		do {
			Cursor c = null;
			// peer is bound twice, once for the sender and once for the receiver. The parentheses
			// keep the OR from escaping the type condition. before and count are placed into the
			// SQL as numbers.
			if(peer != null) {
				c = queryRows(CloudStorageHelper.TABLE_T_MSG, messageColumns, 
						"(" + CloudStorageHelper.CT_MSG_FROM + "=? OR " + CloudStorageHelper.CT_MSG_TO + "=?) AND " + 
						CloudStorageHelper.CT_MSG_MSGTYPE + "=?" + 
						(before == -1 ? "" : (" AND " + CloudStorageHelper.CT_MSG_SENDTIME + "<" + before)), 
						new String[] {
							peer,
							peer,
							type
						}, 
						CloudStorageHelper.CT_MSG_SENDTIME + " DESC, " + CloudStorageHelper.ID + " DESC LIMIT " + count);
			} else {
				c = queryRows(CloudStorageHelper.TABLE_T_MSG, messageColumns, 
						CloudStorageHelper.CT_MSG_MSGTYPE + "=?" + 
						(before == -1 ? "" : (" AND " + CloudStorageHelper.CT_MSG_SENDTIME + "<" + before)), 
						new String[] {
							type
						}, 
						CloudStorageHelper.CT_MSG_SENDTIME + " DESC, " + CloudStorageHelper.ID + " DESC LIMIT " + count);
			}
			if(c != null) {
				// Column indexes are looked up once per query, not once per row.
				if(c.moveToFirst()) {
					do {
						int idx_id = c.getColumnIndex(CloudStorageHelper.ID);
						int idx_msgindex = c.getColumnIndex(CloudStorageHelper.CT_MSG_MSGINDEX);
						int idx_from = c.getColumnIndex(CloudStorageHelper.CT_MSG_FROM);
						int idx_to = c.getColumnIndex(CloudStorageHelper.CT_MSG_TO);
						int idx_content = c.getColumnIndex(CloudStorageHelper.CT_MSG_CONTENT);
						int idx_sendtime = c.getColumnIndex(CloudStorageHelper.CT_MSG_SENDTIME);
						int idx_msgtype = c.getColumnIndex(CloudStorageHelper.CT_MSG_MSGTYPE);
						int idx_download = c.getColumnIndex(CloudStorageHelper.CT_MSG_DOWNLOAD);
						int idx_sentdone = c.getColumnIndex(CloudStorageHelper.CT_MSG_SENTDONE);
						do {
							CloudMessage msg = new CloudMessage();
							
							msg.id = c.getLong(idx_id);
							msg.from = c.getString(idx_from);
							msg.to = c.getString(idx_to);
							msg.index = c.getLong(idx_msgindex);
							msg.content = c.getString(idx_content);
							msg.time = c.getLong(idx_sendtime);
							msg.type = c.getString(idx_msgtype);
							msg.download = c.getString(idx_download);
							msg.status = c.getInt(idx_sentdone);

							// Forum messages carry their details as JSON in the content
							if(msg.type.equals("forum")) {
								try {
									JSONObject obj = new JSONObject(msg.content);
									msg.commentId = obj.optLong("commentid");
									msg.forumId = obj.optLong("forumid");
									msg.postId = obj.optLong("postid");
									msg.uid = obj.optString("uid");
									msg.subject = obj.optString("subject");
									msg.author = obj.optString("author");
									msg.authorImg = obj.optString("authorimg");
									msg.authorId = obj.optLong("authorid");
									msg.message = obj.optString("msg");
									msg.thumbUrl = obj.optString("thumburl");
									msg.at = obj.optLong("at");
									msg.atAuthor = obj.optString("atauthor");
									msg.time = obj.optLong("time");
									JSONArray array = obj.optJSONArray("atts");
									if(array != null) {
										for(int i = 0; i < array.length(); i++) {
											JSONObject atts_obj = array.getJSONObject(i);
											Attachment attach = Attachment.fromJson(atts_obj);
											if(attach != null) {
												msg.attachments.add(attach);
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
							ret.add(msg);
						} while(c.moveToNext());
					} while(false);
				}
				c.close();
			}
		} while(false);
		return ret;
	}

	/**
	 * Returns null when no row has this id. Parsing is shared with loadMessages through
	 * readMessage.
	 */
	public CloudMessage loadMessage(long msgid) {
		CloudMessage ret = null;
		do {
			Cursor c = queryRows(CloudStorageHelper.TABLE_T_MSG, messageColumns, 
					CloudStorageHelper.ID + "=" + msgid, null, null);
			if(c != null) {
				if(c.moveToFirst()) {
					ret = readMessage(c);
				}
				c.close();
			}
		} while(false);
		return ret;
	}

	/**
	 * Returns the number of rows updated, 0 for an unknown id. Forum fields are not parsed here;
	 * that happens again when the message is loaded.
	 */
	public int setMessageContent(long id, String content) {
		ContentValues values = new ContentValues();
		values.put(CloudStorageHelper.CT_MSG_CONTENT, content);
		return updateRows(CloudStorageHelper.TABLE_T_MSG, values, CloudStorageHelper.ID + "=" + id, null);
	}
	
	public int setMessageSentDone(long id, int sentdone) {
		ContentValues values = new ContentValues();
		values.put(CloudStorageHelper.CT_MSG_SENTDONE, sentdone);
		return updateRows(CloudStorageHelper.TABLE_T_MSG, values, CloudStorageHelper.ID + "=" + id, null);
	}
	
	public int deleteMessage(long msgid) {
		return deleteRows(CloudStorageHelper.TABLE_T_MSG, CloudStorageHelper.ID + "=" + msgid, null);
	}

	/**
	 * Removes messages sent in either direction with this peer, of every type.
	 */
	public int deleteMessagesOf(String device) {
		return deleteRows(CloudStorageHelper.TABLE_T_MSG, 
				CloudStorageHelper.CT_MSG_FROM + "=? OR " + CloudStorageHelper.CT_MSG_TO + "=?", new String[] {
					device,
					device
				});
	}

	public int deleteMessagesByType(String type) {
		return deleteRows(CloudStorageHelper.TABLE_T_MSG, CloudStorageHelper.CT_MSG_MSGTYPE + "=?", new String[] {
			type
		});
	}
	
	private int deleteDevices() {
		return deleteRows(CloudStorageHelper.TABLE_T_DEVICE, null, null);
	}
	
	/**
	 * The bond-time column is declared TEXT, so stored times compare as text: "9" sorts after
	 * "10", and only values of equal width sort numerically. getLong turns them back into numbers.
	 */
	private ArrayList<DeviceInfo> loadDevices() {
		ArrayList<DeviceInfo> ret = new ArrayList<>();
		do {
			Cursor c = queryRows(CloudStorageHelper.TABLE_T_DEVICE, 
					deviceColumns, null, null, 
					CloudStorageHelper.CT_DEVICE_BONDUPDATETIME + " ASC");
			if(c != null) {
				if(c.moveToFirst()) {
					int idx_sn = c.getColumnIndex(CloudStorageHelper.CT_DEVICE_SERIALNUM);
					int idx_nn = c.getColumnIndex(CloudStorageHelper.CT_DEVICE_NICKNAME);
					int idx_fm = c.getColumnIndex(CloudStorageHelper.CT_DEVICE_FIRMWARE);
					int idx_mf = c.getColumnIndex(CloudStorageHelper.CT_DEVICE_MANUFACTURER);
					int idx_md = c.getColumnIndex(CloudStorageHelper.CT_DEVICE_MODULETYPE);
					int idx_st = c.getColumnIndex(CloudStorageHelper.CT_DEVICE_STATUS);
					int idx_bdt = c.getColumnIndex(CloudStorageHelper.CT_DEVICE_BONDUPDATETIME);
					int idx_fg = c.getColumnIndex(CloudStorageHelper.CT_DEVICE_FLAG);
					do {
						DeviceInfo di = new DeviceInfo();
						
						di.sn = c.getString(idx_sn);
						di.nickname = c.getString(idx_nn);
						di.firmware = c.getString(idx_fm);
						di.manufacturer = c.getString(idx_mf);
						di.moduleType = c.getString(idx_md);
						di.online = c.getInt(idx_st);
						di.time = c.getLong(idx_bdt);
						di.flags = c.getInt(idx_fg);
						
						ret.add(di);
					} while (c.moveToNext());
				}
				c.close();
			}
		} while(false);
		return ret;
	}

	private int deleteUsers() {
		return deleteRows(CloudStorageHelper.TABLE_T_USER, null, null);
	}
	
	/**
	 * Same ordering as loadDevices: the bond time is stored as TEXT and compares as text.
	 */
	private ArrayList<UserInfo> loadUsers() {
		ArrayList<UserInfo> ret = new ArrayList<>();
		do {
			Cursor c = queryRows(CloudStorageHelper.TABLE_T_USER, 
					userColumns, null, null, 
					CloudStorageHelper.CT_USER_BONDUPDATETIME + " ASC");
			if(c != null) {
				if(c.moveToFirst()) {
					int idx_uid = c.getColumnIndex(CloudStorageHelper.CT_USER_UNIONID);
					int idx_nkn = c.getColumnIndex(CloudStorageHelper.CT_USER_NICKNAME);
					int idx_hiu = c.getColumnIndex(CloudStorageHelper.CT_USER_HEADIMAGEURL);
					int idx_sta = c.getColumnIndex(CloudStorageHelper.CT_USER_STATUS);
					int idx_bdt = c.getColumnIndex(CloudStorageHelper.CT_USER_BONDUPDATETIME);
					do {
						UserInfo ui = new UserInfo();
						
						ui.account = c.getString(idx_uid);
						ui.nickname = c.getString(idx_nkn);
						ui.headImageUrl = c.getString(idx_hiu);
						ui.status = c.getInt(idx_sta);
						ui.time = c.getLong(idx_bdt);
						
						ret.add(ui);
					} while (c.moveToNext());
				}
				c.close();
			}
		} while(false);
		return ret;
	}

	/**
	 * Returns one list per notice type, and an empty map for an empty table. With no ORDER BY, the
	 * order inside each list is whatever SQLite returns.
	 */
	@SuppressLint("UseSparseArrays")
	public Map<Integer, List<CloudNotice>> loadNotifications() {
		Map<Integer, List<CloudNotice>> ret = new HashMap<>();
		do {
			Cursor c = queryRows(CloudStorageHelper.TABLE_T_NOTIFICATION, 
					notificationColumns, null, null, null);
			if(c != null) {
				if(c.moveToFirst()) {
					int idx_id = c.getColumnIndex(CloudStorageHelper.ID);
					int idx_type = c.getColumnIndex(CloudStorageHelper.CT_NOTIFICATION_TYPE);
					int idx_info = c.getColumnIndex(CloudStorageHelper.CT_NOTIFICATION_INFO);
					int idx_sn = c.getColumnIndex(CloudStorageHelper.CT_NOTIFICATION_SN);
					int idx_text = c.getColumnIndex(CloudStorageHelper.CT_NOTIFICATION_TEXT);
					int idx_time = c.getColumnIndex(CloudStorageHelper.CT_NOTIFICATION_TIME);
					int idx_flag = c.getColumnIndex(CloudStorageHelper.CT_NOTIFICATION_FLAG);
					do {
						CloudNotice notice = new CloudNotice();
						
						notice.id = c.getLong(idx_id);
						notice.type = c.getInt(idx_type);
						notice.info = c.getLong(idx_info);
						notice.sn = c.getString(idx_sn);
						notice.text = c.getString(idx_text);
						notice.time = c.getLong(idx_time);
						notice.flag = c.getLong(idx_flag);
						
						// Group notifications by their type
						List<CloudNotice> nl = ret.get(notice.type);
						if(nl == null) {
							nl = new ArrayList<>();
							ret.put(notice.type, nl);
						}
						nl.add(notice);
					} while (c.moveToNext());
				}
				c.close();
			}
		} while(false);
		return ret;
	}

	/**
	 * A notice whose id is -1 from a failed insert matches no row and deletes nothing.
	 */
	public int deleteNotification(CloudNotice notice) {
		return deleteRows(CloudStorageHelper.TABLE_T_NOTIFICATION, CloudStorageHelper.ID + "=" + notice.id, null);
	}
	
	/**
	 * Returns the new row id, also written to notice.id, or -1 on failure.
	 */
	public long insertNotification(CloudNotice notice) {
		ContentValues values = new ContentValues();
		values.put(CloudStorageHelper.CT_NOTIFICATION_TYPE, notice.type);
		values.put(CloudStorageHelper.CT_NOTIFICATION_INFO, notice.info);
		values.put(CloudStorageHelper.CT_NOTIFICATION_SN, notice.sn);
		values.put(CloudStorageHelper.CT_NOTIFICATION_TEXT, notice.text);
		values.put(CloudStorageHelper.CT_NOTIFICATION_TIME, notice.time);
		values.put(CloudStorageHelper.CT_NOTIFICATION_FLAG, notice.flag);
		notice.id = insertRow(CloudStorageHelper.TABLE_T_NOTIFICATION, values);
		return notice.id;
	}

	public int deleteNotificationsByType(int type) {
		return deleteRows(CloudStorageHelper.TABLE_T_NOTIFICATION, CloudStorageHelper.CT_NOTIFICATION_TYPE + "=" + type, null);
	}
	
	/**
	 * Masking with 0xFF turns a negative byte into 0 to 255, and a single digit is padded.
	 * Example: byte -1 gives "ff" and byte 10 gives "0a", so 16 digest bytes always give 32
	 * characters.
	 */
	private String toHex(byte[] md) {
	   StringBuilder sb = new StringBuilder();
	   for(int i = 0; i < md.length; i++) {
	      String hex = Integer.toHexString(md[i] & 0xFF);
	      if (hex.length() == 1) {
	         sb.append('0');
	      }
	      sb.append(hex);
	   }
	   return sb.toString();
	}
	
	/**
	 * getBytes uses the platform's default charset. If MD5 is unavailable, the decimal hashCode is
	 * used instead, which can start with a minus sign but still works as a file name.
	 */
	private String md5(String src) {
		String ret = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(src.getBytes());
			ret = toHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			ret = String.valueOf(src.hashCode());
		}
		return ret;
	}
	
	/**
	 * The caller must position the cursor on a row first. The mapping matches loadMessages,
	 * including replacing the time for forum messages.
	 */
	private CloudMessage readMessage(Cursor c) {
		CloudMessage msg = new CloudMessage();

		int idx_id = c.getColumnIndex(CloudStorageHelper.ID);
		int idx_from = c.getColumnIndex(CloudStorageHelper.CT_MSG_FROM);
		int idx_to = c.getColumnIndex(CloudStorageHelper.CT_MSG_TO);
		int idx_msgindex = c.getColumnIndex(CloudStorageHelper.CT_MSG_MSGINDEX);
		int idx_content = c.getColumnIndex(CloudStorageHelper.CT_MSG_CONTENT);
		int idx_sendtime = c.getColumnIndex(CloudStorageHelper.CT_MSG_SENDTIME);
		int idx_msgtype = c.getColumnIndex(CloudStorageHelper.CT_MSG_MSGTYPE);
		int idx_download = c.getColumnIndex(CloudStorageHelper.CT_MSG_DOWNLOAD);
		int idx_sentdone = c.getColumnIndex(CloudStorageHelper.CT_MSG_SENTDONE);
		
		msg.id = c.getLong(idx_id);
		msg.from = c.getString(idx_from);
		msg.to = c.getString(idx_to);
		msg.index = c.getLong(idx_msgindex);
		msg.content = c.getString(idx_content);
		msg.time = c.getLong(idx_sendtime);
		msg.type = c.getString(idx_msgtype);
		msg.download = c.getString(idx_download);
		msg.status = c.getInt(idx_sentdone);

		// Forum messages carry their details as JSON in the content
		if(msg.type.equals("forum")) {
			try {
				JSONObject obj = new JSONObject(msg.content);
				msg.commentId = obj.optLong("commentid");
				msg.forumId = obj.optLong("forumid");
				msg.postId = obj.optLong("postid");
				msg.uid = obj.optString("uid");
				msg.subject = obj.optString("subject");
				msg.author = obj.optString("author");
				msg.authorImg = obj.optString("authorimg");
				msg.authorId = obj.optLong("authorid");
				msg.message = obj.optString("msg");
				msg.thumbUrl = obj.optString("thumburl");
				msg.at = obj.optLong("at");
				msg.atAuthor = obj.optString("atauthor");
				msg.time = obj.optLong("time");
				JSONArray array = obj.optJSONArray("atts");
				if(array != null) {
					for(int i = 0; i < array.length(); i++) {
						JSONObject atts_obj = array.getJSONObject(i);
						Attachment attach = Attachment.fromJson(atts_obj);
						if(attach != null) {
							msg.attachments.add(attach);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return msg;
	}
}
