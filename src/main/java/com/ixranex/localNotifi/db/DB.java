/*
 * Stores and reads reminder rows in the SQLite table "alarms" through a DBHelper. open() must run
 * before any other data method, because it is the only place the shared database field is set;
 * close() releases the helper. Each read runs a query and positions the cursor. It then converts
 * the current row with cursorToTask and closes the cursor. That conversion reads columns by
 * position, so it relies on the order in allColumns.
 */
package com.ixranex.localNotifi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixranex.localNotifi.MyExtension;

import java.util.ArrayList;
import java.util.List;

public class DB {

    private DBHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * cursorToTask reads these by index (0 to 3), so reordering this array changes which value
     * lands in which Task field.
     */
    private String[] allColumns = {"_id", "task", "time", "notification_id"};

    public DB(Context context) {
        dbHelper = new DBHelper(context);
    }

    /**
     * Returns null only when the cursor holds no rows at all. Otherwise it reads whatever row the
     * cursor is on, so callers must move it to a row first.
     */
    private Task cursorToTask(Cursor cursor){
        toTrace("cursor.getCount() = " + cursor.getCount());
        if(cursor.getCount() < 1){
            return null;
        }

        toTrace("cursor Column 0 " + cursor.getColumnName(0));
        toTrace("cursor Column 1 " + cursor.getColumnName(1));
        toTrace("cursor Column 2 " + cursor.getColumnName(2));
        toTrace("cursor Column 3 " + cursor.getColumnName(3));

        Task task = new Task();
        task.setId(cursor.getLong(0));
        task.setTask(cursor.getString(1));
        task.setTime(cursor.getString(2));
        task.setNotificationId(cursor.getInt(3));
        return task;
    }

    /**
     * The query and delete methods all use this field, so they depend on open() having run first.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Inserts the row, then queries it back by the row id that insert returned, so the returned
     * Task carries the assigned _id. If insert fails it returns -1, no row matches, and the result
     * is null.
     */
    public Task createTask(String task, String time, int notificationId) {
        ContentValues values = new ContentValues();
        values.put("task", task);
        values.put("time", time);
        values.put("notification_id", notificationId);
        long insertId = database.insert("alarms", null,
                values);
        Cursor cursor = database.query("alarms",
                allColumns, "_id = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        Task newTask = cursorToTask(cursor);
        cursor.close();

        if(newTask != null) toTrace("newTask created...");
        else toTrace("newTask is null");

        return newTask;
    }

    /**
     * A null task makes the where clause "1", which matches every row and clears the table. The
     * return value is the number of rows removed (for example, 3 for a table of three rows), not
     * an id.
     */
    public int deleteTask(Task task) {
        int id;

        if(task == null){
            id = database.delete("alarms", "1", null);
        }
        else {
            id = database.delete("alarms", "_id"
                    + " = " + task.getId(), null);
        }
        return id;
    }

    /**
     * Same delete by _id as deleteTask, but the affected-row count is discarded.
     */
    public void deleteTaskByID(Long taskID) {
        database.delete("alarms", "_id"
                + " = " + taskID, null);
    }

    /**
     * On an empty table, moveToFirst leaves the cursor past the end, so the loop body never runs
     * and an empty list is returned.
     */
    public List<Task> getAllTasks() {
        List<Task> tasks = new ArrayList<Task>();

        Cursor cursor = database.query("alarms", allColumns, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Task task = cursorToTask(cursor);
            tasks.add(task);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return tasks;
    }

    /**
     * Returns null when no row has this _id.
     */
    public Task getTaskByID(Long ID) {
        Cursor cursor = database.query("alarms", allColumns, "_id" + " = "+ID, null, null, null, null);
        cursor.moveToFirst();
        Task task = cursorToTask(cursor);
        // Make sure to close the cursor
        cursor.close();
        return task;
    }

    /**
     * If several rows share this notification id, only the first row the query returns is
     * converted.
     */
    public Task getTaskByNotificationId(int notificationId) {

        toTrace("getTaskByNotificationId > 0.1");
        Cursor cursor = database.query("alarms", allColumns,
                "notification_id" + " = "+notificationId, null, null, null, null);
        toTrace("getTaskByNotificationId > 0.2, cursor = "+cursor);
        cursor.moveToFirst();
        toTrace("getTaskByNotificationId > 0.3");
        Task task = cursorToTask(cursor);
        toTrace("getTaskByNotificationId > 0.4");
        // Make sure to close the cursor
        cursor.close();
        return task;
    }

    /**
     * Sends trace text to the shared extension logger, tagged with the localNotifi extension name
     * and this class's simple name.
     */
    private void toTrace(String msg){
        com.zalvolio.dependency.overrideAir.MyExtension.toTrace(MyExtension.ANE_NAME, getClass().getSimpleName(), msg);
    }
}
