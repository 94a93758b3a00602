/*
 * Stores backup log messages in a SQLite table of auto-increment id, epoch-millisecond timestamp
 * and text, behind a lazily created shared instance. Callers add messages, read them newest first
 * as cursors for display, search or emailing, fetch one message by id, and prune entries older
 * than fifteen days. Every method gets the writable database from the same helper, which creates
 * the table the first time the file is opened.
 */
package com.fenratix.circleback.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenratix.circleback.CBApplication;

public class CBBackupLogData {
    public static final String MESSAGE = "message";
    public static final String ID = "_id";
    public static final String CREATED_DATE = "create_date";
    /**
     * Built in the constructor. The constructor closes the database after its first open, and each
     * later getWritableDatabase call opens it again.
     */
    private CBDbSQLiteOpenHelper logsDBHelper;

    private static CBBackupLogData _instance;

    private static final String DATABASE_NAME = "CBBackupLog.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_BACKUP_LOGS = "backup_logs";
    /**
     * create_date holds System.currentTimeMillis values, so the ordering and the retention delete
     * compare numbers.
     */
    private static final String CREATE_LOGS = "create table " + TABLE_BACKUP_LOGS + " (" + ID
            + " integer primary key autoincrement, " + CREATED_DATE + " long not null, " + MESSAGE + " text not null );";

    /**
     * Fifteen days in ms: 1000*60*60*24*15 = 1,296,000,000. That fits in an int, so the int
     * product does not overflow before it is widened to long.
     */
    private static final long RETENTION_PERIOD = 1000 * 60 * 60 * 24 * 15;

    public static CBBackupLogData getInstance() {
        if (_instance == null) {
            resetInstance();
        }

        return _instance;
    }

    /**
     * Replaces the shared instance with a new one built on CBApplication.context(), so later
     * getInstance calls use a fresh helper.
     */
    public static void resetInstance() {
        _instance = new CBBackupLogData(CBApplication.context());
    }

    private CBBackupLogData(Context context) {
        try {
            logsDBHelper = new CBDbSQLiteOpenHelper(context, DATABASE_NAME, null, DB_VERSION);
            // Opening once here runs onCreate for a new file, so the table exists before the first
            // use. An SQLiteException is printed and the instance is still returned.
            logsDBHelper.getWritableDatabase().close();
        } catch (SQLiteException dbie) {
            dbie.printStackTrace();
        }
    }

    /**
     * Insert a log message into the backup_logs table
     *
     * @param logs
     */
    public void addLogs(String logs) {
        SQLiteDatabase database = logsDBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(CREATED_DATE, System.currentTimeMillis());
        values.put(MESSAGE, logs);
        database.insert(TABLE_BACKUP_LOGS, null, values);
    }

    /**
     * Retrieve logs from the backup_logs table, newest first
     *
     * @return cursor
     */
    public Cursor getLogs() {
        // The caller owns the cursor and must close it. Columns are _id, message and create_date;
        // _id is the name Android's CursorAdapter requires.
        Cursor cursor = logsDBHelper.getWritableDatabase()
                .rawQuery("SELECT " + ID + ", " + MESSAGE + ", " + CREATED_DATE + " FROM " + TABLE_BACKUP_LOGS + " ORDER BY " + CREATED_DATE + " DESC ", null);
        return cursor;

    }

    // Retrieve all the logs with their dates, newest first
    public Cursor getLogsToEmail() {
        // No _id column; columns are create_date then message, in that order.
        Cursor cursor = logsDBHelper.getWritableDatabase()
                .rawQuery("SELECT " + CREATED_DATE + ", " + MESSAGE + " FROM " + TABLE_BACKUP_LOGS + " ORDER BY " + CREATED_DATE + " DESC ", null);
        return cursor;
    }

    /**
     * Retrieve logs whose message contains the search text
     *
     * @return cursor
     */
    public Cursor searchLogs(String search) {
        // The search text is bound through ? inside % signs, so "sync" matches any message
        // containing it. A % or _ in the search text still acts as a wildcard, and SQLite LIKE
        // ignores case for ASCII letters.
        return logsDBHelper.getWritableDatabase().rawQuery("SELECT " + ID  +  " , "+MESSAGE +", " + CREATED_DATE + " FROM " + TABLE_BACKUP_LOGS +" where "+ MESSAGE+" like ?"+ " ORDER BY "
                + CREATED_DATE + " DESC", new String[]{"%" + search + "%"});
    }

    /**
     * Delete logs older than the retention period
     */
    public void deleteOlderLogs() {
        // Example: at time T, rows with create_date at or before T - 1,296,000,000 are removed, so
        // an entry exactly 15 days old is deleted too.
        long timeTobeDeleted = System.currentTimeMillis() - RETENTION_PERIOD;
        logsDBHelper.getWritableDatabase().execSQL("DELETE FROM " + TABLE_BACKUP_LOGS + " WHERE " + CREATED_DATE + " <= " + timeTobeDeleted);
    }

    /**
     * Returns the message for that id, or "" when no row matches. The loop keeps the last row
     * read, and since id is the primary key there is at most one row.
     */
    public String getLogByID(int id) {
        Cursor cs = logsDBHelper.getWritableDatabase().query(TABLE_BACKUP_LOGS, null, ID + "="
                + id, null, null, null, null);
        String tmpLog = "";
        while (cs.moveToNext()) {
            tmpLog = cs.getString(cs.getColumnIndex(MESSAGE));
        }
        cs.close();
        return tmpLog;
    }

    /**
     * Builds the table on first creation. With DB_VERSION fixed at 1, onUpgrade has no schema
     * change to apply.
     */
    private static class CBDbSQLiteOpenHelper extends SQLiteOpenHelper {

        CBDbSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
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
