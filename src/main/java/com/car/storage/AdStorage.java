/*
 * Keeps advertising data in the local SQLite database car_ad.db: t_ad holds the ad list, t_misc
 * holds key/value settings and t_report holds playback reports. The constructor opens one writable
 * database and loads t_ad into an in-memory list, which getAdItems hands out and setAdItems
 * replaces together with the table. Reports are inserted, read back in full and deleted by their
 * row id. The private update, delete, insert and query wrappers return 0, -1 or null when no
 * database is held.
 */
package com.car.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class AdStorage {
    private Context context;
    private SQLiteDatabase database;
    private DbHelper dbHelper;

    /**
     * Cached copy of t_ad. setAdItems clears and refills this same object, so a list reference
     * obtained earlier from getAdItems reflects the new contents.
     */
    private List<AdItem> adItems = new ArrayList<AdItem>();

    AdStorage(Context cxt) {
        this.context = cxt;
        dbHelper = new DbHelper(this.context, "car_ad.db");
        // The database is opened once here and kept for the object's lifetime; every helper
        // reaches it through getDatabase.
        database = dbHelper.getWritableDatabase();
        // Must run after the database is opened, because loadAdItems queries through getDatabase.
        adItems = loadAdItems();
    }

    private int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        int result = 0;
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return result;
        result = db.update(table, values, whereClause, whereArgs);
        return result;
    }

    private int delete(String table, String whereClause, String[] whereArgs) {
        int result = 0;
        SQLiteDatabase db = this.getDatabase();
        if (db == null)
            return result;
        result = db.delete(table, whereClause, whereArgs);
        return result;
    }

    private long insert(String table, ContentValues values) {
        // -1 matches SQLiteDatabase.insert's own failure value, so callers handle a missing
        // database and a failed insert the same way.
        long result = -1;
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return result;
        result = db.insert(table, null, values);
        return result;
    }

    private Cursor query(String table, String[] columns, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        SQLiteDatabase db = this.getDatabase();
        if (db == null) {
            return cursor;
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        cursor = builder.query(db, columns, selection, selectionArgs, null,
                null, sortOrder);
        return cursor;
    }

    /**
     * Inserts every item inside one transaction; endTransaction commits because
     * setTransactionSuccessful ran first. An empty list commits nothing. The -1 that insert
     * returns for a rejected row is not checked.
     */
    private void saveAdItems(List<AdItem> list) {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return;
        db.beginTransaction();
        AdItem adItem = null;
        for (int i = 0; i < list.size(); i++) {
            adItem = list.get(i);
            ContentValues values = new ContentValues();
            values.put("f_adid", adItem.adId);
            values.put("f_adurl", adItem.adUrl);
            values.put("f_adlink", adItem.adLink);
            values.put("f_position", adItem.position);
            values.put("f_expiredtime", adItem.expiredTime);

            values.put("f_adfile", adItem.adFile);
            values.put("f_prop", adItem.prop);
            values.put("f_singleplaycount", adItem.singlePlayCount);

            db.insert("t_ad", null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private int clearAdTable() {
        // A null where clause makes SQLite delete every row in t_ad.
        return delete("t_ad", null, null);
    }

    private SQLiteDatabase getDatabase() {
        return this.database;
    }

    int deleteAdItem(AdItem adItem) {
        // The numeric id is concatenated directly, so an adId of 42 gives "f_adid=42". Only the
        // table row is removed; the cached adItems list keeps the item.
        String whereClause = "f_adid=" + adItem.adId;
        return delete("t_ad", whereClause, null);
    }

    /**
     * Returns null when the key is absent or no database is held; if several rows share the key,
     * only the first is read.
     */
    String getMiscValue(String key) {
        String result = null;
        Cursor cursor = query("t_misc", DbHelper.MISC_COLUMNS,
                "misc_key=?",
                new String[] {key}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("misc_value"));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the live cached list rather than a copy.
     */
    List<AdItem> getAdItems() { return adItems; }

    void addReport(AdReport report) {
        ContentValues values = new ContentValues();
        values.put("f_adid", report.adId);
        values.put("f_clientid", report.clientId);
        values.put("f_playtime", report.playTime);
        values.put("f_clicked", report.clicked);
        values.put("f_city", report.city);
        values.put("f_model", report.model);
        values.put("f_token", report.token);
        // Stores the new row id on the report, or -1 on failure; deleteReport later deletes by
        // this id.
        report.id = insert("t_report", values);
    }

    /**
     * Clears the table before inserting so old ads do not remain alongside the new ones, and keeps
     * the cache and table holding the same items.
     */
    void setAdItems(List<AdItem> aList) {
        adItems.clear();
        clearAdTable();
        adItems.addAll(aList);
        saveAdItems(aList);
    }

    /**
     * Upsert: it tries an update first, and zero rows changed means the key is new, so the key is
     * added and the row inserted. For example, the first call for a key updates 0 rows, inserts
     * and returns true, and a second call updates 1 row and returns true. The result is false only
     * when that insert fails.
     */
    boolean putMiscValue(String key, String value) {
        boolean result = true;
        // Declared long so the same variable can hold both the update count and the insert row id.
        long row = 0;
        ContentValues values = new ContentValues();
        values.put("misc_value", value);
        row = update("t_misc", values, "misc_key=?", new String[]{key});
        if (row <= 0) {
            values.put("misc_key", key);
            row = insert("t_misc", values);
            if (row <= 0)
                result = false;
        }
        return result;
    }

    int deleteReport(AdReport report) {
        // Deletes by primary key, so a report with id 7 builds "_id=7"; the deleted row count is
        // returned.
        String whereClause = "_id=" + report.id;
        return delete("t_report", whereClause, null);
    }

    /**
     * Reads every row of t_ad's report counterpart t_report in query order; an empty table or
     * missing database yields an empty list. Each report is then logged.
     */
    List<AdReport> getReports() {
        List<AdReport> reports = new ArrayList<AdReport>();
        Cursor cursor = query("t_report", DbHelper.REPORT_COLUMNS, null,
                null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Column indexes are looked up once before the loop instead of once per row.
                int idxId = cursor.getColumnIndex("_id");
                int idxAdId = cursor.getColumnIndex("f_adid");
                int idxClientId = cursor.getColumnIndex("f_clientid");
                int idxPlayTime = cursor.getColumnIndex("f_playtime");
                int idxClicked = cursor.getColumnIndex("f_clicked");
                int idxCity = cursor.getColumnIndex("f_city");
                int idxModel = cursor.getColumnIndex("f_model");
                int idxToken = cursor.getColumnIndex("f_token");
                do {
                    AdReport report = new AdReport();
                    report.id = cursor.getLong(idxId);
                    report.adId = cursor.getLong(idxAdId);
                    report.clientId = cursor.getLong(idxClientId);
                    report.playTime = cursor.getLong(idxPlayTime);
                    report.clicked = cursor.getInt(idxClicked);
                    report.city = cursor.getString(idxCity);
                    report.model = cursor.getString(idxModel);
                    report.token = cursor.getString(idxToken);
                    reports.add(report);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        Log.i("CarAD_ADStorage", "====loadADReportItemList====");
        for (AdReport report : reports) {
            Log.i("CarAD_ADStorage", report.toString());
        }
        Log.i("CarAD_ADStorage", "============================");

        return reports;
    }
    /**
     * Builds one AdItem per t_ad row; an empty table gives an empty list. The result is logged
     * item by item.
     */
    List<AdItem> loadAdItems() {
        List<AdItem> list = new ArrayList<AdItem>();
        Cursor cursor = query("t_ad", DbHelper.AD_COLUMNS, null,
                null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int idxAdId = cursor.getColumnIndex("f_adid");
                int idxAdUrl = cursor.getColumnIndex("f_adurl");
                int idxAdLink = cursor.getColumnIndex("f_adlink");
                int idxAdPosition = cursor.getColumnIndex("f_position");
                int idxExpiredTime = cursor.getColumnIndex("f_expiredtime");

                int idxAdFile = cursor.getColumnIndex("f_adfile");
                int idxAdProp = cursor.getColumnIndex("f_prop");
                int idxAdSPC = cursor.getColumnIndex("f_singleplaycount");
                do {
                    AdItem adItem = new AdItem();
                    adItem.adId = cursor.getLong(idxAdId);
                    adItem.adUrl = cursor.getString(idxAdUrl);
                    adItem.adLink = cursor.getString(idxAdLink);
                    adItem.position = cursor.getString(idxAdPosition);
                    adItem.expiredTime = cursor.getLong(idxExpiredTime);

                    adItem.adFile = cursor.getString(idxAdFile);
                    adItem.prop = cursor.getString(idxAdProp);
                    adItem.singlePlayCount = cursor.getInt(idxAdSPC);
                    // Called only after every column has been copied into the item, so it sees the
                    // complete record before the item is added to the list.
                    adItem.afterLoad();
                    list.add(adItem);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        Log.i("CarAD_ADStorage", "====loadADItemList====");
        for ( AdItem adItem : list) {
            Log.i("CarAD_ADStorage", adItem.toString());
        }
        Log.i("CarAD_ADStorage", "======================");

        return list;
    }
}
