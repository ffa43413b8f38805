/*
 * Creates the database file ixnodor_events.db with its two tables on first open, and rebuilds it
 * empty when the version changes.
 */
package com.ixnodor.agent.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database: stored records in "events", the device uuid in "userid".
 */
public class MySQLiteHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "ixnodor_events.db";
    /**
     * Raising this makes onUpgrade run, which drops both tables, so every stored record and the
     * saved device uuid are lost.
     */
    private static final int DATABASE_VERSION = 1;

    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses an id, so a larger _id always means a later insert, even
        // after rows are deleted.
        db.execSQL("create table events(_id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT, type TEXT, timestamp INTEGER)");
        db.execSQL("create table userid(uuid TEXT, val TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists events");
        db.execSQL("drop table if exists userid");
        onCreate(db);
    }
}
