/*
 * Stores notification alerts and times in a local SQLite table and reads them back as Notification
 * objects. open() must run before insertIntoNotification or getNotifications, because both use the
 * database handle that only open() sets. close() releases that handle through the helper.
 */
package com.caldelio.ibuildmart.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caldelio.ibuildmart.models.Notification;

import java.util.ArrayList;

public class DataSource {
    private static String TAG = "DataSource.java";
    private SQLiteDatabase mydatabase;
    private MySQLHelper helper;
    private Context context;

    public DataSource(Context context) {
        helper = new MySQLHelper(context);
        this.context = context;
    }

    /**
     * Creates or upgrades the database through MySQLHelper if needed, then keeps the writable
     * handle for later calls.
     */
    public void open() {
        mydatabase = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    public int insertIntoNotification(Notification notif) {
        ContentValues value = new ContentValues();
        value.put(MySQLHelper.NOTIFICATION_ALERT, notif.getAlert());
        value.put(MySQLHelper.NOTIFICATION_TIME, notif.getTime());
        // On a constraint conflict the row is skipped instead of failing, and the platform then
        // returns -1 rather than a row id.
        long insert_id = mydatabase.insertWithOnConflict(MySQLHelper.TABLE_NOTIFICATION, null, value,
                SQLiteDatabase.CONFLICT_IGNORE);

        // The long row id is narrowed to int, and -1 survives the cast.
        return (int) insert_id;

    }

    public ArrayList<Notification> getNotifications() {

        ArrayList<Notification> notificationsList = new ArrayList<>();

        String alert, time;

        // Reads every row with no filter or sort order, so an empty table gives an empty list,
        // never null.
        Cursor c = mydatabase.query(MySQLHelper.TABLE_NOTIFICATION, null, null,
                null, null, null, null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                alert = c.getString(c
                        .getColumnIndex(MySQLHelper.NOTIFICATION_ALERT));
                time = c.getString(c
                        .getColumnIndex(MySQLHelper.NOTIFICATION_TIME));

                notificationsList.add(new Notification(alert, time));
                c.moveToNext();
            }
            c.close();
            return notificationsList;
        } else {
            c.close();
            return notificationsList;
        }

    }
}
