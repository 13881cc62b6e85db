/*
 * Defines the notification table's name, columns and schema, and lets SQLiteOpenHelper create the
 * database file on first open. Raising databaseVersion makes onUpgrade drop the table and build it
 * again, so every stored notification is lost.
 */
package com.caldelio.ibuildmart.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLHelper extends SQLiteOpenHelper {
    public static final String databaseName = "ibuildmart.sqlite";
    public static final int databaseVersion = 1;
    public static final String TABLE_NOTIFICATION = "notification";

    public static final String NOTIFICATION_PRIMARY_KEY = "_id";
    public static final String NOTIFICATION_ALERT = "notification_alert";
    public static final String NOTIFICATION_TIME = "notification_time";

    /**
     * Gives each row an autoincrementing _id plus two text columns for the alert and the time,
     * which DataSource writes and reads.
     */
    public static final String NOTIFICATION_TABLE_CREATE = "create table " + TABLE_NOTIFICATION + "("
            + NOTIFICATION_PRIMARY_KEY + " integer primary key autoincrement, " + NOTIFICATION_ALERT
            + " text ," + NOTIFICATION_TIME + " text " + ");";


    public MySQLHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(NOTIFICATION_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("Drop table if exists " + TABLE_NOTIFICATION);
        onCreate(db);

    }


}
