package com.fenratix.circleback.sync

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.BaseColumns
import com.fenratix.circleback.util.CBPreferences

/**
 * Serves the address book sync status and is the URI that sync observers watch. CBSyncAdapter
 * calls notifyChange on getUri() when a sync pass finishes, and the sync settings screen registers
 * a ContentObserver on it to learn that the first sync is done. A query returns one row: the time
 * of the last finished sync, as the adapter stored it, and whether sync is enabled.
 *
 * Needs a manifest entry with the authority below, for example
 * `<provider android:name=".sync.CBContentProvider" android:authorities="com.fenratix.circleback.sync" android:exported="false" />`.
 */
class CBContentProvider : ContentProvider() {

    companion object {
        const val AUTHORITY = "com.fenratix.circleback.sync"
        const val PATH_SYNC_STATUS = "sync_status"
        const val COLUMN_SYNC_DATE_TIME = "sync_date_time"
        const val COLUMN_SYNC_ENABLED = "sync_enabled"
        private const val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.fenratix.circleback.sync_status"
        private const val MATCH_SYNC_STATUS = 1

        private val syncStatusUri: Uri = Uri.parse("content://$AUTHORITY/$PATH_SYNC_STATUS")

        private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(AUTHORITY, PATH_SYNC_STATUS, MATCH_SYNC_STATUS)
        }

        /**
         * The sync status URI, notified after every sync pass.
         */
        fun getUri(): Uri = syncStatusUri
    }

    /**
     * Nothing to open: the status lives in the shared preferences the sync adapter writes.
     */
    override fun onCreate(): Boolean = context != null

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        requireSyncStatus(uri)
        val ctx = context ?: throw IllegalStateException("Provider is not attached")
        // The adapter writes the time with MODE_MULTI_PROCESS, so it is read the same way.
        @Suppress("DEPRECATION")
        val syncPreferences = ctx.getSharedPreferences(CBPreferences.APP_PREFERENCE_SYNC_NAME, Context.MODE_MULTI_PROCESS)
        val cursor = MatrixCursor(arrayOf(BaseColumns._ID, COLUMN_SYNC_DATE_TIME, COLUMN_SYNC_ENABLED))
        cursor.addRow(arrayOf<Any?>(1,
                syncPreferences.getString(CBPreferences.KEY_SYNC_DATE_TIME, null),
                if (CBPreferences.isSyncEnabled()) 1 else 0))
        // Observers of the cursor hear the same notifyChange as observers of the URI.
        cursor.setNotificationUri(ctx.contentResolver, syncStatusUri)
        return cursor
    }

    override fun getType(uri: Uri): String {
        requireSyncStatus(uri)
        return CONTENT_ITEM_TYPE
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
            throw UnsupportedOperationException("The sync status is read-only: $uri")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
            throw UnsupportedOperationException("The sync status is read-only: $uri")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
            throw UnsupportedOperationException("The sync status is read-only: $uri")

    private fun requireSyncStatus(uri: Uri) {
        if (uriMatcher.match(uri) != MATCH_SYNC_STATUS) {
            throw IllegalArgumentException("Unknown URI $uri")
        }
    }
}
