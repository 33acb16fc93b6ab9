/*
 * Keeps alarm tasks in the alarms table of its own file, alarmManager.db; each row holds a task
 * string and a time string under an auto-increment _id.
 */
package com.dravevel.alarmManager.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixranex.localNotifi.db.Task;

/**
 * The alarm manager's tasks, in a database file of its own; open() must run before any write.
 */
public class DB {
    private final Helper dbHelper;
    private SQLiteDatabase database;

    public DB(Context context) {
        dbHelper = new Helper(context);
    }

    public void open() {
        // The first call creates the file and runs Helper.onCreate to build the table; later calls
        // open the existing file.
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public Task createTask(String task, String time) {
        ContentValues values = new ContentValues();
        values.put("task", task);
        values.put("time", time);
        Task newTask = new Task();
        // insert returns the new row id, or -1 if the row could not be written, and that value
        // becomes the Task's id as given.
        newTask.setId(database.insert("alarms", null, values));
        newTask.setTask(task);
        newTask.setTime(time);
        return newTask;
    }

    public void deleteTaskByID(Long taskID) {
        // Deleting an id that has no row changes nothing.
        database.delete("alarms", "_id = ?", new String[]{String.valueOf(taskID)});
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "alarmManager.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY AUTOINCREMENT, task TEXT, time TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
