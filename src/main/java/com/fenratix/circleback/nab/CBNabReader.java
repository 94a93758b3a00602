package com.fenratix.circleback.nab;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.provider.ContactsContract;

/**
 * Queries raw contacts of the com.fenratix account, sent as a sync adapter caller.
 */
public class CBNabReader {

	public static final String TAG = "com.fenratix.nab";


	/**
	 * Raw contacts in the account that have no SOURCE_ID and are not deleted. Returns null if the
	 * query throws SQLiteException; the cursor is not closed here.
	 */
	public static Cursor getNewContactsCursor(ContentResolver contentResolver) {
		Cursor newContacts = null;
		//select contacts without Sourceid which means they are created on the device
		try {
			newContacts = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI.buildUpon().
					appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
					null,
                    ContactsContract.RawContacts.SOURCE_ID + " is null AND "
							+ ContactsContract.RawContacts.ACCOUNT_TYPE + " = 'com.fenratix'"
							+ " AND " + ContactsContract.RawContacts.DELETED + " = 0",
					null,
					null
					);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return newContacts;
	}


	/**
	 * Raw contacts in the account that have a SOURCE_ID, are marked DIRTY and are not deleted.
	 */
	public static Cursor getUpdatedContactsCursor(ContentResolver contentResolver) {
		//select contacts with sourceid that are dirty
		Cursor updatedContacts = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI.buildUpon().
				appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
				null,
				ContactsContract.RawContacts.SOURCE_ID + " is not null AND "
						+ ContactsContract.RawContacts.ACCOUNT_TYPE + " = 'com.fenratix'"
						+ " AND " + ContactsContract.RawContacts.DIRTY + " = 1"
						+ " AND " + ContactsContract.RawContacts.DELETED + " = 0",
				null,
				null
				);
		return updatedContacts;
	}

	/**
	 * Raw contacts flagged DELETED = 1; these stay in the provider until a sync adapter call
	 * removes them. Returns null on SQLiteException.
	 */
	public static Cursor getDeletedContactsCursor(ContentResolver contentResolver) {
		Cursor deletedContacts = null;
		try {
		deletedContacts = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI.buildUpon().
				appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
				null,
				ContactsContract.RawContacts.ACCOUNT_TYPE + " = 'com.fenratix'"
						+ " AND " + ContactsContract.RawContacts.DELETED + " = 1", null, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return deletedContacts;
	}

}
