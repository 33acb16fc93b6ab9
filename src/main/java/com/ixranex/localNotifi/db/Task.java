/*
 * Mutable holder for one "alarms" row (id, task text, time string and notification id), filled by
 * DB.cursorToTask and returned by its query methods.
 */
package com.ixranex.localNotifi.db;

public class Task {
    private long id;
    private String task, time;
    private int notificationId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }
}
