/*
 * Stores general app log messages in its own SQLite file, with the same table layout, singleton
 * access and fifteen-day pruning as the backup log. Display and search queries return each message
 * cut down to a short prefix, while getLogsToEmail and getLogByID return full text. Every method
 * gets the writable database from one helper, which creates the table when the file is first
 * opened.
 */
package com.fenratix.circleback.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenratix.circleback.CBApplication;

public class CBLogData {
    public static final String MESSAGE = "message";
    /**
     * SQLite counts characters from 1, so a start of 0 with length 100 yields the first 99
     * characters. The result column is named by this expression, not message, so cursor readers
     * must look it up by MESSAGE_SUBSTR.
     */
    public static final String MESSAGE_SUBSTR = "" + "SUBSTR(" + MESSAGE + ",0,100)";
    public static final String ID = "_id";
    public static final String CREATED_DATE = "create_date";
    private CBDbSQLiteOpenHelper logsDBHelper;

    private static CBLogData _instance;

    private static final String DATABASE_NAME = "CBLog.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_LOGS = "logs";
    private static final String CREATE_LOGS = "create table " + TABLE_LOGS + " (" + ID
            + " integer primary key autoincrement, " + CREATED_DATE + " long not null, " + MESSAGE + " text not null );";

    /**
     * Same 15-day window in ms, 1,296,000,000, which stays within int range before widening.
     */
    private static final long RETENTION_PERIOD = 1000 * 60 * 60 * 24 * 15;

    public static CBLogData getInstance() {
        if (_instance == null) {
            resetInstance();
        }

        return _instance;
    }

    /**
     * Builds a new instance on CBApplication.context(); the previous instance's helper is no
     * longer reachable through getInstance.
     */
    public static void resetInstance() {
        _instance = new CBLogData(CBApplication.context());
    }

    /**
     * Public, so other code can build its own instance on any Context; all instances use the same
     * CBLog.db file. Only locked-database and disk I/O errors are caught and printed, and any
     * other exception from opening reaches the caller.
     */
    public CBLogData(Context context) {
        try {
            logsDBHelper = new CBDbSQLiteOpenHelper(context, DATABASE_NAME, null, DB_VERSION);
            logsDBHelper.getWritableDatabase().close();
        } catch (SQLiteDatabaseLockedException | SQLiteDiskIOException dbException) {
            dbException.printStackTrace();
        }
    }

    /**
     * Insert a log message into the logs table
     *
     * @param logs
     */
    public void addLogs(String logs) {
        SQLiteDatabase database = logsDBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(CREATED_DATE, System.currentTimeMillis());
        values.put(MESSAGE, logs);
        database.insert(TABLE_LOGS, null, values);
    }

    /**
     * Retrieve logs from the logs table, newest first, with shortened messages
     *
     * @return cursor
     */
    public Cursor getLogs() {
        // Lists show at most 99 characters per message; getLogByID returns the full text for a
        // row's _id.
        Cursor cursor = logsDBHelper.getWritableDatabase()
                .rawQuery("SELECT " + ID + " , " + MESSAGE_SUBSTR + ", " + CREATED_DATE + " FROM " + TABLE_LOGS + " ORDER BY " + CREATED_DATE + " DESC ", null);
        return cursor;

    }

    // Retrieve all the logs with their dates, newest first
    public Cursor getLogsToEmail() {
        // Returns full messages, not the shortened column, with create_date first and no _id.
        Cursor cursor = logsDBHelper.getWritableDatabase()
                .rawQuery("SELECT " + CREATED_DATE + ", " + MESSAGE + " FROM " + TABLE_LOGS + " ORDER BY " + CREATED_DATE + " DESC ", null);
        return cursor;
    }

    /**
     * Retrieve logs whose message contains the search text
     *
     * @return cursor
     */
    public Cursor searchLogs(String search) {
        // The LIKE test runs on the full message while the shortened one is returned, so a match
        // past the 99th character still lists the row even though its shown text lacks the term.
        return logsDBHelper.getWritableDatabase()
                .rawQuery("SELECT " + ID + " , " + MESSAGE_SUBSTR + ", " + CREATED_DATE + " FROM " + TABLE_LOGS + " where " + MESSAGE + " like ?" + " ORDER BY " + CREATED_DATE + " DESC", new String[]{"%" + search + "%"});
    }

    /**
     * Delete logs older than the retention period
     */
    public void deleteOlderLogs() {
        long timeTobeDeleted = System.currentTimeMillis() - RETENTION_PERIOD;
        // Example: at time T, rows stamped at or before T - 1,296,000,000 are deleted, including
        // those exactly 15 days old.
        logsDBHelper.getWritableDatabase().execSQL("DELETE FROM " + TABLE_LOGS + " WHERE " + CREATED_DATE + " <= " + timeTobeDeleted);
    }

    /**
     * Reads the full message, not the shortened one. Returns "" when the id has no row.
     */
    public String getLogByID(int id) {
        Cursor cs = logsDBHelper.getWritableDatabase().query(TABLE_LOGS, null, ID + "="
                + id, null, null, null, null);
        String tmpLog = "";
        while (cs.moveToNext()) {
            tmpLog = cs.getString(cs.getColumnIndex(MESSAGE));
        }
        cs.close();
        return tmpLog;
    }

    /**
     * Public, unlike the backup log's helper. It creates the logs table on first open, and with
     * DB_VERSION at 1 onUpgrade changes nothing.
     */
    public static class CBDbSQLiteOpenHelper extends SQLiteOpenHelper {

        public CBDbSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_LOGS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase arg0, int oldVersion, int newVersion) {
            if (oldVersion > newVersion) {
                throw new UnsupportedOperationException("Old version on new db - BAD!");
            }
        }
    }
}
