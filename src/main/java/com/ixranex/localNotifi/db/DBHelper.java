/*
 * Opens localNotifi.db at schema version 1 and, only when the file is first created, builds the
 * alarms table: auto-increment _id, task and time as text, and an integer notification_id.
 */
package com.ixranex.localNotifi.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the "alarms" table; the column order matches DB.allColumns.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "localNotifi.db";
    /**
     * SQLiteOpenHelper calls onUpgrade only when this exceeds the version stored in the file.
     */
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY AUTOINCREMENT, task TEXT, time TEXT, notification_id INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
