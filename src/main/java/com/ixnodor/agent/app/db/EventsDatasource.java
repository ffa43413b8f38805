/*
 * Stores events in the SQLite "events" table (_id, event, type, timestamp) and one user id in the
 * "userid" table, through a helper that open() must open before any read or write. Crash and ANR
 * records are not written straight to the table. insertOrParkCrashAnr parks each payload in shared
 * preferences under a unique key and appends that key to a "||"-joined list. The next call of that
 * method with any other type first moves the parked payloads into the table. Only the two insert
 * entry points are synchronized, and nearly every method catches its own failures, returning -1,
 * null, false, zero or an empty list instead.
 */
package com.ixnodor.agent.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class EventsDatasource {
    public static final String TAG = "EventsDatasource";
    private static ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Preference key that holds the "||"-joined list of parked crash/ANR payload keys.
     */
    private static final String CRASH_ANR_KEY = "Ixnodor_Crash_ANR_Key_Array";
    /**
     * Several methods return early when this is null. The others reach their catch blocks through
     * the null dereference and return their failure value.
     */
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    /**
     * Fetched on the first call of insertOrParkCrashAnr. insertCrash_ANR reads it unchecked and
     * runs only after that assignment.
     */
    private IxnodorSharedPreferences mCrash_ANRShared = null;
    /**
     * The order here matches the positions 0 to 3 that cursorToEvent reads.
     */
    private String[] allColumns = {"_id", "event", "type", "timestamp"};

    private String[] UserIdAllColumns = {"uuid", "val"};

    /**
     * Only builds the helper; nothing is opened until open() runs.
     */
    public EventsDatasource(Context context) {
        dbHelper = new MySQLiteHelper(context);
    }

    public void open() {
        try {
            database = dbHelper.getWritableDatabase();
        } catch (SQLException e) {
            //在外面通过判断database是否为null来捕获此类SQL异常，防止在此导致app挂掉
            database = null;
        }
    }

    /**
     * The database field keeps its old value after this call.
     */
    public void close() {
        dbHelper.close();
    }

    public synchronized void insertOrParkCrashAnr(String event, String dataType, long timestamp) {
        try {
            boolean isSuccess;
            String key;
            if (mCrash_ANRShared == null) {
                mCrash_ANRShared = IxnodorSharedPreferences.getInstance();
            }
            CLog.i("Data Type = [%s]", dataType);
            // Any other type first drains the parked payloads, so they are stored just before the
            // new row. A null dataType throws here and is logged by the catch below.
            if (!dataType.equals("crash_infos")
                    && !dataType.equals("anr_infos")) {//插入普通数据
                insertCrash_ANR();
                insertRow(event, dataType, timestamp);

            } else {//插入Crash 和 ANR 产生的数据
                // The key is the type, "_" and the sum of wall-clock millis and nanoTime, e.g.
                // "crash_infos_" followed by that sum. insertCrash_ANR strips it back to the type
                // at the last "_".
                key = dataType + "_" + (System.currentTimeMillis() + System.nanoTime());
                CLog.i("Key = [%s]", key);
                // The key always begins with dataType, so this test is always true.
                if (key != null && !key.equals("")) {
                    isSuccess = mCrash_ANRShared.putString(key, event);
                    CLog.i("Success = [%s]", isSuccess);
                    if (isSuccess) {
                        String key_array = mCrash_ANRShared.getString(CRASH_ANR_KEY);
                        CLog.i("Key-array = [%s]", key_array);
                        StringBuffer sBuffer = new StringBuffer();
                        if (key_array == null || key_array.equals("")) {
                            // The first entry is written as "||key", so a list built here always
                            // starts with the separator.
                            sBuffer.append("||" + key);
                        } else {
                            // Later keys are appended, e.g. "||k1" becomes "||k1||k2".
                            sBuffer.append(key_array + "||");
                            sBuffer.append(key);
                        }
                        // The key list only grows when the payload itself was stored;
                        // insertCrash_ANR empties it once it has moved the payloads to the table.
                        isSuccess = mCrash_ANRShared.putString(CRASH_ANR_KEY, sBuffer.toString());
                    }
                    CLog.i("Crash or ANR SharedPreference = [%s]", isSuccess);
                }
            }
        } catch (Exception ex) {
            // Exceptions are logged at info level and Errors at error level; nothing reaches the
            // caller.
            CLog.i("Exception = ", ex);
        } catch (Error ex) {
            CLog.e("Error = ", ex);
        }

    }

    /**
     * Writes the row directly and does not drain the parked crash/ANR payloads.
     */
    public synchronized void insert(String event, String dataType, long timestamp) {
        try {
            insertRow(event, dataType, timestamp);
        } catch (Exception ex) {
            CLog.i("Exception = ", ex);
        } catch (Error ex) {
            CLog.e("Error = ", ex);
        }
    }

    /**
     * Returns the row read back by its new id, or null when there is no database or anything
     * fails. If the insert fails, insertId is -1 and the query finds no row, which gives null.
     */
    private MEvent insertRow(String event, String dataType, long timestamp) {
        try {
            if (database == null) {
                return null;
            }
            ContentValues values = new ContentValues();

            values.put("event", event);
            values.put("type", dataType);
            values.put("timestamp", timestamp);
            long insertId = database.insert("events", null, values);
            Cursor cursor = database.query("events", allColumns,
                    "_id = " + insertId, null, null, null, null);
            // An empty cursor here means the insert failed and returned -1.
            MEvent newEvent = cursor.moveToFirst() ? cursorToEvent(cursor) : null;
            cursor.close();
            return newEvent;
        } catch (Exception ex) {
            CLog.i("Exception = ", ex);
            return null;
        }
    }


    /**
     * Moves the parked payloads into the table, typed by their key up to its last "_"
     * ("crash_infos", "anr_infos"), removes each payload and empties the key list, so they are
     * stored once.
     */
    private void insertCrash_ANR() {
        String crash_anr_key_array = mCrash_ANRShared.getString(CRASH_ANR_KEY);
        CLog.i("Crash or ANR Data = [%s]", crash_anr_key_array);
        if (crash_anr_key_array != null && !crash_anr_key_array.equals("")) {
            // A list built by insertOrParkCrashAnr starts with "||", so "||k1||k2" splits into an
            // empty first element followed by k1 and k2.
            String[] keys = crash_anr_key_array.split("\\|\\|");
            for (int i = 0; i < keys.length; i++) {
                String data = mCrash_ANRShared.getString(keys[i]);
                // Keys without a stored value are skipped, but the whole list is still emptied
                // below.
                if (data != null) {
                    // The type is the key without its "_" and number, so getTime reads the
                    // record's own time.
                    String type = keys[i].substring(0, keys[i].lastIndexOf("_"));
                    // Example: key "crash_infos_12345" has its last "_" at index 11, so the type
                    // is "crash_infos".
                    insertRow(data, type, getTime(type, data));
                    mCrash_ANRShared.putString(keys[i], null);
                }
            }
            mCrash_ANRShared.putString(CRASH_ANR_KEY, "");
        }
    }

    /**
     * ANR payloads carry their time in "st" and crash payloads in "timestamp". A missing field,
     * unparsable JSON or any other type falls back to the current IxnodorTimer time, e.g.
     * anr_infos {"st":1000} gives 1000.
     */
    private long getTime(String type, String data) {
        try {
            if ("anr_infos".equals(type)) {
                JSONObject anrjson = new JSONObject(data);
                return anrjson.optLong("st", IxnodorTimer.getIxnodorTimeMilli());
            } else if ("crash_infos".equals(type)) {
                JSONObject crashjson = new JSONObject(data);
                return crashjson.optLong("timestamp", IxnodorTimer.getIxnodorTimeMilli());
            }
        } catch (Exception ex) {
        }
        return IxnodorTimer.getIxnodorTimeMilli();
    }

    /**
     * Deletes rows of one type whose _id is at most maxId, e.g. everything up to the last id
     * that was read. Returns the deleted count, or -1 without a database or on failure.
     */
    public int deleteEventsById(String type, long maxId) {
        if (database == null) {
            return -1;
        }
        int ret = -1;
        try {
            ret = database.delete(
                    "events",
                    "type=? and _id<=  " + maxId, new String[]{String.valueOf(type)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Ignores type: with primaryKey 50, every row whose _id is up to 50 is removed. Returns the
     * count, or -1 without a database or on failure.
     */
    public int deleteEventsById(long primaryKey) {
        if (database == null) {
            return -1;
        }
        int ret = -1;
        try {
            ret = database.delete(
                    "events",
                    "_id<=  " + primaryKey, new String[]{});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Removes only the row with exactly this id, returning 0 when none matches.
     */
    public int deleteEventById(long primaryKey) {
        if (database == null) {
            return -1;
        }
        int ret = -1;
        try {
            ret = database.delete(
                    "events",
                    "_id= " + primaryKey, new String[]{});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * The comparison is strict, so rows stamped exactly at time are kept.
     */
    public int deleteEventsByTime(long time) {
        if (database == null) {
            return -1;
        }
        int ret = -1;
        try {
            ret = database.delete(
                    "events",
                    "timestamp < " + time, new String[]{});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Keeps every row of dataType. For example, time 1000 with "anr_infos" removes older rows of
     * all other types only.
     */
    public int deleteEventsByTime(long time, String dataType) {
        if (database == null) {
            return -1;
        }
        int ret = -1;
        try {
            ret = database.delete("events",
                    "timestamp < " + time
                            + " and type != ?", new String[]{String.valueOf(dataType)});

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * String.valueOf turns a null type into the text "null", which is then matched literally.
     */
    public int deleteEventsByType(String type) {
        if (database == null) {
            return -1;
        }
        int ret = -1;
        try {
            ret = database.delete("events", "type = ?", new String[]{String.valueOf(type)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Rows come back in table order. cursorToEvent reads by position, so "select *" must yield
     * _id, event, type, timestamp. Failure, including a null database, gives the rows collected so
     * far.
     */
    public List<MEvent> getEventsByType(String type) {
        List<MEvent> events = new ArrayList<MEvent>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select * from events where type=? ", new String[]{type});

            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MEvent event = cursorToEvent(cursor);
                events.add(event);
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            return events;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return events;
    }

    /**
     * Oldest rows by _id come first, at most limit of them. SQLite treats a negative LIMIT as no
     * limit.
     */
    public List<MEvent> getEvents(int limit) {
        List<MEvent> events = new ArrayList<MEvent>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select * from events order by _id ASC limit " + limit, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MEvent event = cursorToEvent(cursor);
                events.add(event);
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            return events;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return events;
    }

    /**
     * True only when the count is above zero; a failed query or missing database counts as zero.
     */
    public boolean hasCurrTypeEvent(String dataType) {
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select COUNT(_id) FROM events where type=? ", new String[]{dataType});
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception ex) {
            count = 0;
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count == 0 ? false : true;
    }

    /**
     * Counts all types together; returns 0 when the query fails or there is no database.
     */
    public int getEventsCount() {
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select COUNT(_id) FROM events", null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception ex) {
            count = 0;
            return count;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Reads columns by position, in the order of allColumns.
     */
    private MEvent cursorToEvent(Cursor cursor) {
        MEvent event = new MEvent();
        event.set_id(cursor.getLong(0));
        event.setEvent(cursor.getString(1));
        event.setType(cursor.getString(2));
        event.setTimestamp(cursor.getLong(3));
        return event;
    }

    /**
     * Expects the cursor to be on its first row already; an empty cursor gives null.
     */
    private MUserId cursorToUserId(Cursor cursor) {
        if (cursor.getCount() <= 0) {
            return null;
        }
        MUserId mUserId = new MUserId();
        mUserId.setUuid(cursor.getString(0));
        mUserId.setVal(cursor.getString(1));
        return mUserId;
    }

    /**
     * Keeps a single row by clearing the table first. The insert is still attempted when the
     * delete throws. Returns the new row id, or -1 on failure, including a null database.
     */
    public long userIdInsert(final String uuid, final String val) {
        long insertId = -1;
        final SQLiteDatabase sqLiteDatabase = this.database;
        try {
            int i = sqLiteDatabase.delete("userid", null, null);
            CLog.i("userIdInsert delete data count : " + i);
        } catch (Exception ex) {
            CLog.e("userIdInsert delete data exception : ", ex);
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("uuid", uuid);
            contentValues.put("val", val);
            insertId = sqLiteDatabase.insert("userid", null, contentValues);
        } catch (Exception ex) {
            CLog.e("userIdInsert insert data exception : ", ex);
        }
        return insertId;
    }

    /**
     * Reads the first row of "userid". Returns null without a database, on an empty table or on
     * failure.
     */
    public MUserId getUserId() {
        if (database == null) {
            return null;
        }
        final SQLiteDatabase sqLiteDatabase = this.database;
        MUserId mUserId = null;
        Cursor cursor = null;
        try {
            cursor = sqLiteDatabase.query("userid", UserIdAllColumns, null, null, null, null, null);
            cursor.moveToFirst();
            return cursorToUserId(cursor);
        } catch (Exception ex) {
            CLog.e("method userIdQuery query data exception : ", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only when the query throws.
        return mUserId;
    }
}
