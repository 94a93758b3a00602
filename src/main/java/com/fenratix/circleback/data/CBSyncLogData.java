package com.fenratix.circleback.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenratix.circleback.CBApplication;

/**
 * Stores the address book synchronization log, the sync counterpart of CBLogData and
 * CBBackupLogData. Messages are written by CBSyncLog while sync logging is on.
 */
public class CBSyncLogData {
    public static final String MESSAGE = "message";
    public static final String ID = "_id";
    public static final String CREATED_DATE = "create_date";
    private CBDbSQLiteOpenHelper logsDBHelper;

    private static CBSyncLogData _instance;

    private static final String DATABASE_NAME = "CBSyncLog.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_SYNC_LOGS = "sync_logs";
    private static final String CREATE_LOGS = "create table " + TABLE_SYNC_LOGS + " (" + ID
            + " integer primary key autoincrement, " + CREATED_DATE + " long not null, " + MESSAGE + " text not null );";

    /**
     * 15 days, like the other logs. The long literal keeps the product out of int arithmetic.
     */
    private static final long RETENTION_PERIOD = 1000L * 60 * 60 * 24 * 15;

    /**
     * Synchronized because the sync adapter logs from its own thread while the app may log from the
     * main thread.
     */
    public static synchronized CBSyncLogData getInstance() {
        if (_instance == null) {
            _instance = new CBSyncLogData(CBApplication.context());
        }
        return _instance;
    }

    private CBSyncLogData(Context context) {
        try {
            logsDBHelper = new CBDbSQLiteOpenHelper(context, DATABASE_NAME, null, DB_VERSION);
            // Opening and closing once runs onCreate at construction. If this fails it is only
            // printed, and later calls try to open the database again.
            logsDBHelper.getWritableDatabase().close();
        } catch (SQLiteException dbie) {
            dbie.printStackTrace();
        }
    }

    /**
     * Insert a log message into the sync_logs table. A null message is stored as an empty one,
     * because the column is not null.
     *
     * @param logs the message
     */
    public void addLogs(String logs) {
        SQLiteDatabase database = logsDBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(CREATED_DATE, System.currentTimeMillis());
        values.put(MESSAGE, logs == null ? "" : logs);
        database.insert(TABLE_SYNC_LOGS, null, values);
    }

    /**
     * Retrieve all the logs with their dates, newest first. Column 0 is the date and column 1 is
     * the message. The caller must close the cursor.
     */
    public Cursor getLogsToEmail() {
        return logsDBHelper.getWritableDatabase()
                .rawQuery("SELECT " + CREATED_DATE + ", " + MESSAGE + " FROM " + TABLE_SYNC_LOGS + " ORDER BY " + CREATED_DATE + " DESC ", null);
    }

    /**
     * Delete logs older than the retention period. The comparison is inclusive.
     */
    public void deleteOlderLogs() {
        long timeTobeDeleted = System.currentTimeMillis() - RETENTION_PERIOD;
        logsDBHelper.getWritableDatabase().execSQL("DELETE FROM " + TABLE_SYNC_LOGS + " WHERE " + CREATED_DATE + " <= " + timeTobeDeleted);
    }

    private static class CBDbSQLiteOpenHelper extends SQLiteOpenHelper {

        CBDbSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_LOGS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrades keep the existing table and rows as they are.
            if (oldVersion > newVersion) {
                throw new UnsupportedOperationException("Old version on new db - BAD!");
            }
        }
    }
}
