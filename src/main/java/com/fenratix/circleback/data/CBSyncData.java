/*
 * Keeps a separate SQLite database, CBSync.db, whose single sync table links each CircleBack
 * contact id to one or more raw contact ids, with a version, a sync status code and timestamps. A
 * lazily created singleton opens the database through CBDbSQLiteOpenHelper, which builds the table
 * and its two lookup indexes on first creation. Every static query and modifier goes through db().
 * When nothing matches, lookups return -1, null or NEW instead of throwing.
 */
package com.fenratix.circleback.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenratix.circleback.CBApplication;

import java.util.ArrayList;
import java.util.List;

public class CBSyncData {

    /**
     * SYNC meta table
     */

    private static final String TABLE_SYNC = "sync";

    private static final String ID = "_id";
    public static final String CIRCLEBACK_ID = "circleback_id";
    public static final String RAW_ID = "raw_id";
    public static final String RAW_VERSION = "raw_version";
    public static final String SYNC_STATUS = "sync_status";
    public static final String UPDATED_DATE = "updated_date";
    public static final String CREATED_DATE = "created_date";

    /**
     * updated_date and created_date are not null, so every insert must supply both, as insert
     * does.
     */
    private static final String CREATE_TABLE_SYNC = "create table "
            + TABLE_SYNC + " (" +
            ID + " integer primary key autoincrement, " +
            CIRCLEBACK_ID + " text, " +
            RAW_ID + " long, " +
            RAW_VERSION + " integer, " +
            SYNC_STATUS + " integer, " +
            UPDATED_DATE + " long not null, " +
            CREATED_DATE + " long not null);";

    public static final String CREATE_INDEX_CB_ID = "create index index_cb_id on "
            + TABLE_SYNC + "(" + CIRCLEBACK_ID + ");";

    public static final String CREATE_INDEX_RAW_ID = "create index index_raw_id on "
            + TABLE_SYNC + "(" + RAW_ID + ");";

    /**
     * DB stuff
     */
    private static final String DATABASE_NAME = "CBSync.db";
    private static final int DB_VERSION = 1;

    private final SQLiteDatabase db;

    private static CBSyncData _instance;


    /**
     * getWritableDatabase creates the file and runs onCreate on first use, so the table exists
     * once the constructor returns.
     */
    public CBSyncData(Context context) {
        CBDbSQLiteOpenHelper dbHelper =
                new CBDbSQLiteOpenHelper(context, DATABASE_NAME, null, DB_VERSION);

        db = dbHelper.getWritableDatabase();
    }

    /**
     * The first call builds the instance from the application context; later calls reuse it until
     * resetInstance replaces it.
     */
    public static CBSyncData getInstance() {
        if (_instance == null) {
            resetInstance();
        }

        return _instance;
    }

    /**
     * Opens a new helper and database every time and swaps the held instance. The previous
     * instance's database is not closed here.
     */
    public static void resetInstance() {
        _instance = new CBSyncData(CBApplication.context());
    }

    public static SQLiteDatabase db() {
        return getInstance().db;
    }

    /**
     * queries by raw id or CircleBack id
     */

    public class SYNC_STATUS_CODE {
        /**
         * NEW is also what both getSyncStatus overloads return when no row matches, so a missing
         * row and a row marked NEW look alike to callers.
         */
        public static final int NEW = 0;
        public static final int SYNCED = 1;
        public static final int DIRTY = 2;
        public static final int DELETED = 3;
    }

    /**
     * Returns -1 for a null id, NEW (0) when no row matches, and otherwise the status of the first
     * matching row.
     */
    public static int getSyncStatus(String cbId) {
        if (cbId == null) {
            return -1;
        }
        Cursor cursor = null;
        try {
            cursor = db().rawQuery("SELECT " + SYNC_STATUS + " FROM " + TABLE_SYNC + " WHERE "
                    + CIRCLEBACK_ID + " = ?", new String[] { cbId });
            if (!cursor.moveToFirst()) {
                return SYNC_STATUS_CODE.NEW;
            }

            return cursor.getInt(0);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Returns -1 for a null id or no row. When several rows share the id, only the first raw id
     * comes back; getRawIds returns them all.
     */
    public static long getRawId(String cbId) {
        if (cbId == null) {
            return -1;
        }

        Cursor cursor = null;
        try {
            cursor = db().rawQuery("SELECT " + RAW_ID + " FROM " + TABLE_SYNC + " WHERE " + CIRCLEBACK_ID
                    + " = ?", new String[] { cbId });
            if (!cursor.moveToFirst()) {
                return -1;
            }

            return cursor.getLong(0);

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * This method has no null check: String.valueOf turns a null cbId into the text "null", which
     * is then matched as a literal id. Returns an empty list when nothing matches.
     */
    public static List<Long> getRawIds(String cbId) {

        List<Long> ids = new ArrayList<Long>();
        Cursor cursor = null;
        try {

            cursor = db().rawQuery("SELECT " + RAW_ID + " FROM " + TABLE_SYNC + " WHERE " + CIRCLEBACK_ID
                    + " = ?", new String[] { String.valueOf(cbId) });

            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return ids;
    }

    /**
     * rawId is a long, so concatenating it into the SQL yields a plain number literal. Returns
     * null when no row has that raw id.
     */
    public static String getCbId(long rawId) {
        Cursor cursor = null;
        try {
            cursor = db().rawQuery("SELECT " + CIRCLEBACK_ID + " FROM " + TABLE_SYNC + " WHERE "
                    + RAW_ID + " = " + rawId, null);
            if (!cursor.moveToFirst()) {
                return null;
            }

            return cursor.getString(0);

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * The caller owns the returned cursor and must close it; its columns are circleback_id then
     * raw_id.
     */
    public static Cursor getDeletedContactsCursor() {

        return db().rawQuery("SELECT " + CIRCLEBACK_ID + ", " + RAW_ID +
                " FROM " + TABLE_SYNC + " WHERE " + SYNC_STATUS + " = " + SYNC_STATUS_CODE.DELETED, null);
    }

    /**
     * Same rule as the string overload: NEW when no row has this raw id.
     */
    public static int getSyncStatus(long rawId) {

        Cursor cursor = null;
        try {
            cursor = db().rawQuery("SELECT " + SYNC_STATUS + " FROM " + TABLE_SYNC + " WHERE " + RAW_ID
                    + " = " + rawId, null);
            if (!cursor.moveToFirst()) {
                return SYNC_STATUS_CODE.NEW;
            }

            return cursor.getInt(0);

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }


    /**
     * modifiers
     */

    public static long insert(String cbId, long rawId) {
        // New rows start at version 1 with status SYNCED, and both timestamps are set to the
        // current time. The return is the new row id, or -1 when SQLiteDatabase.insert fails.
        ContentValues values = new ContentValues();
        values.put(CIRCLEBACK_ID, cbId);
        values.put(RAW_ID, rawId);
        values.put(RAW_VERSION, 1);
        values.put(SYNC_STATUS, SYNC_STATUS_CODE.SYNCED);
        values.put(UPDATED_DATE, System.currentTimeMillis());
        values.put(CREATED_DATE, System.currentTimeMillis());
        long id = db().insert(TABLE_SYNC, null, values);

        return id;
    }

    /**
     * Calls CBData.getInstance().deleteNabuContact first, then removes the sync rows for rawId. A
     * SQLiteDatabaseLockedException from either step is printed and 0 is returned, so 0 can mean
     * no matching row or a locked database.
     */
    public static int delete(long rawId) {
        try {
            CBData.getInstance().deleteNabuContact(rawId);

            int rows = db().delete(TABLE_SYNC, RAW_ID + " = ?", new String[] { String.valueOf(rawId) });
            return rows;
        } catch (SQLiteDatabaseLockedException exc) {
            exc.printStackTrace();
        }

        return 0;
    }

    public static int delete(String cbId) {
        int rows = db().delete(TABLE_SYNC, CIRCLEBACK_ID + " = ?", new String[] { String.valueOf(cbId) });
        return rows;
    }

    /**
     * Also refreshes updated_date. Returns the number of rows changed, which is 0 when the id is
     * unknown.
     */
    public static int updateStatus(String cbId, int status) {
        ContentValues values = new ContentValues();
        values.put(SYNC_STATUS, status);
        values.put(UPDATED_DATE, System.currentTimeMillis());
        return db().update(TABLE_SYNC, values, CIRCLEBACK_ID + " = ?", new String[] { String.valueOf(cbId) });
    }


    /**
     * Empties the sync table but keeps the database and its schema.
     */
    public static void deleteAll() {
        db().delete(TABLE_SYNC, null, null);
    }


    public static class CBDbSQLiteOpenHelper extends SQLiteOpenHelper {


        public CBDbSQLiteOpenHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, dbName, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_SYNC);
            db.execSQL(CREATE_INDEX_CB_ID);
            db.execSQL(CREATE_INDEX_RAW_ID);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Version 1 has no migrations: a call with a higher old version is rejected, and any
            // other call leaves the schema unchanged.
            if (oldVersion > newVersion) {
                throw new UnsupportedOperationException("Invalid sync database version!");
            }

        }


    }
}
