// Stand-in for the device's address book (the system contacts provider, authority
// com.android.contacts), which Robolectric does not ship. Runs and tests register it:
//   Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
// Written from the app's callers (nab/*, data/CBDataManager.kt, core/CBBackupManager.java,
// core/CBAccountManager.java, sync/CBSyncAdapter.java); not the platform's provider.
package device;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A small address book in an in-memory SQLite database: raw contacts, their data rows, and one
 * aggregate contact per display name (raw contacts with the same name join one contact, as the
 * platform's aggregator would). It answers the URIs the app uses: contacts, contacts/#,
 * contacts/#/photo, contacts/#/display_photo, raw_contacts, data, settings.
 *
 * <p>Platform rules kept: a delete by a regular caller only marks the raw contact DELETED (and
 * DIRTY); a delete with caller_is_syncadapter=true removes it. Writes by a regular caller mark the
 * raw contact DIRTY. Contacts whose raw contacts are all deleted are not listed. Every change
 * notifies observers of content://com.android.contacts.
 */
public class DeviceContactsProvider extends ContentProvider {

    private static final String DATA_COLUMNS = "data1, data2, data3, data4, data5, data6, data7, "
            + "data8, data9, data10, data11, data12, data13, data14, data15";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, starred INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name, account_type, data_set, sourceid, version INTEGER DEFAULT 1,"
                + " dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0,"
                + " aggregation_mode INTEGER DEFAULT 0, display_name, sync1, sync2, sync3, sync4)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0,"
                + " data_version INTEGER DEFAULT 0, " + DATA_COLUMNS + ", data_sync1, data_sync2, data_sync3, data_sync4)");
        db.execSQL("CREATE TABLE settings (account_name, account_type, ungrouped_visible, should_sync)");
        String live = "FROM raw_contacts r WHERE r.contact_id = c._id AND r.deleted = 0";
        String photo = "(SELECT d._id FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                + " WHERE r.contact_id = c._id AND r.deleted = 0 AND d.mimetype = '" + Photo.CONTENT_ITEM_TYPE
                + "' AND d.data15 IS NOT NULL ORDER BY d._id LIMIT 1)";
        db.execSQL("CREATE VIEW view_contacts AS SELECT c._id AS _id, c._id AS lookup,"
                + " (SELECT r.display_name " + live + " ORDER BY r._id LIMIT 1) AS display_name,"
                + " (SELECT r._id " + live + " ORDER BY r._id LIMIT 1) AS name_raw_contact_id,"
                + " (SELECT MAX(r.starred) " + live + ") AS starred,"
                + " EXISTS (SELECT 1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = c._id"
                + " AND r.deleted = 0 AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
                + " " + photo + " AS photo_id, NULL AS photo_file_id,"
                + " CASE WHEN " + photo + " IS NULL THEN NULL ELSE 'content://com.android.contacts/contacts/' || c._id || '/photo' END AS photo_uri,"
                + " CASE WHEN " + photo + " IS NULL THEN NULL ELSE 'content://com.android.contacts/contacts/' || c._id || '/photo' END AS photo_thumb_uri,"
                + " 1 AS in_visible_group, 0 AS times_contacted"
                + " FROM contacts c WHERE EXISTS (SELECT 1 " + live + ")");
        db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name,"
                + " r.account_type AS account_type, r.sourceid AS sourceid, r.version AS version, r.dirty AS dirty,"
                + " vc.display_name AS display_name, vc.photo_id AS photo_id, vc.photo_uri AS photo_uri,"
                + " vc.photo_thumb_uri AS photo_thumb_uri, vc.starred AS starred, vc.lookup AS lookup"
                + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                + " LEFT JOIN view_contacts vc ON vc._id = r.contact_id WHERE r.deleted = 0");
        return true;
    }

    // ---------------------------------------------------------------- queries

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table;
        String where = selection;
        String[] args = selectionArgs;
        switch (path.isEmpty() ? "" : path.get(0)) {
            case "contacts":
                table = "view_contacts";
                if (path.size() >= 2) {
                    where = and("_id = " + Long.parseLong(path.get(1)), where);
                }
                if (path.size() == 3 && ContactsContract.Contacts.Photo.CONTENT_DIRECTORY.equals(path.get(2))) {
                    table = "view_data";
                    where = and("contact_id = " + Long.parseLong(path.get(1)) + " AND mimetype = '"
                            + Photo.CONTENT_ITEM_TYPE + "'", selection);
                }
                break;
            case "raw_contacts":
                table = "raw_contacts";
                if (path.size() == 2) {
                    where = and("_id = " + Long.parseLong(path.get(1)), where);
                }
                break;
            case "data":
                table = "view_data";
                if (path.size() == 2) {
                    where = and("_id = " + Long.parseLong(path.get(1)), where);
                }
                break;
            case "settings":
                table = "settings";
                break;
            default:
                return null;
        }
        // Copied out under the lock, so readers on other threads get a finished cursor.
        try (Cursor c = db.query(table, projection, where, args, null, null, sortOrder)) {
            MatrixCursor out = new MatrixCursor(c.getColumnNames(), c.getCount());
            while (c.moveToNext()) {
                Object[] row = new Object[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER: row[i] = c.getLong(i); break;
                        case Cursor.FIELD_TYPE_FLOAT: row[i] = c.getDouble(i); break;
                        case Cursor.FIELD_TYPE_BLOB: row[i] = c.getBlob(i); break;
                        case Cursor.FIELD_TYPE_STRING: row[i] = c.getString(i); break;
                        default: row[i] = null;
                    }
                }
                out.addRow(row);
            }
            return out;
        }
    }

    /** contacts/#/display_photo: the contact's photo bytes, as the platform serves the large photo. */
    @Override
    public synchronized AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        if (path.size() != 3 || !"contacts".equals(path.get(0))
                || !ContactsContract.Contacts.Photo.DISPLAY_PHOTO.equals(path.get(2))) {
            throw new FileNotFoundException(uri.toString());
        }
        byte[] photo = null;
        try (Cursor c = query(Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                Long.parseLong(path.get(1))), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY),
                new String[]{Photo.PHOTO}, null, null, null)) {
            if (c.moveToFirst()) {
                photo = c.getBlob(0);
            }
        }
        if (photo == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            File file = File.createTempFile("display_photo", ".jpg", getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(photo);
            }
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                    0, photo.length);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        List<String> path = uri.getPathSegments();
        String kind = path.isEmpty() ? "" : path.get(0);
        return (path.size() > 1 ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + kind;
    }

    // ---------------------------------------------------------------- writes

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        boolean syncAdapter = isSyncAdapter(uri);
        ContentValues v = new ContentValues(values);
        Uri result;
        switch (uri.getPathSegments().get(0)) {
            case "raw_contacts": {
                ContentValues contact = new ContentValues();
                contact.put("starred", 0);
                v.put("contact_id", db.insert("contacts", null, contact));
                if (!syncAdapter) {
                    v.put("dirty", 1);
                }
                result = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, db.insert("raw_contacts", null, v));
                break;
            }
            case "data": {
                long id = db.insert("data", null, v);
                long rawId = v.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
                rawContactChanged(rawId, syncAdapter);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(v.getAsString(ContactsContract.Data.MIMETYPE))) {
                    nameChanged(rawId);
                }
                result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                break;
            }
            case "settings":
                db.insert("settings", null, v);
                result = uri;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange();
        return result;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        boolean syncAdapter = isSyncAdapter(uri);
        List<String> path = uri.getPathSegments();
        String where = path.size() == 2 ? and("_id = " + Long.parseLong(path.get(1)), selection) : selection;
        int count;
        switch (path.get(0)) {
            case "raw_contacts": {
                ContentValues v = new ContentValues(values);
                if (!syncAdapter && !v.containsKey(ContactsContract.RawContacts.DIRTY)) {
                    v.put(ContactsContract.RawContacts.DIRTY, 1);
                }
                count = db.update("raw_contacts", v, where, selectionArgs);
                break;
            }
            case "data": {
                List<Long> rawIds = longs("SELECT DISTINCT raw_contact_id FROM view_data"
                        + (where == null ? "" : " WHERE " + where), selectionArgs);
                count = db.update("data", values, where == null ? null
                        : "_id IN (SELECT _id FROM view_data WHERE " + where + ")", selectionArgs);
                for (long rawId : rawIds) {
                    rawContactChanged(rawId, syncAdapter);
                    nameChanged(rawId);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange();
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        boolean syncAdapter = isSyncAdapter(uri);
        List<String> path = uri.getPathSegments();
        String where = path.size() == 2 ? and("_id = " + Long.parseLong(path.get(1)), selection) : selection;
        List<Long> rawIds;
        switch (path.get(0)) {
            case "contacts":
                rawIds = longs("SELECT _id FROM raw_contacts WHERE contact_id IN (SELECT _id FROM view_contacts"
                        + (where == null ? "" : " WHERE " + where) + ")", selectionArgs);
                break;
            case "raw_contacts":
                rawIds = longs("SELECT _id FROM raw_contacts" + (where == null ? "" : " WHERE " + where), selectionArgs);
                break;
            case "data": {
                List<Long> changed = longs("SELECT DISTINCT raw_contact_id FROM view_data"
                        + (where == null ? "" : " WHERE " + where), selectionArgs);
                int count = db.delete("data", where == null ? null
                        : "_id IN (SELECT _id FROM view_data WHERE " + where + ")", selectionArgs);
                for (long rawId : changed) {
                    rawContactChanged(rawId, syncAdapter);
                    nameChanged(rawId);
                }
                notifyChange();
                return count;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        for (long rawId : rawIds) {
            if (syncAdapter) {
                db.delete("data", "raw_contact_id = " + rawId, null);
                db.delete("raw_contacts", "_id = " + rawId, null);
            } else {
                db.execSQL("UPDATE raw_contacts SET deleted = 1, dirty = 1 WHERE _id = " + rawId);
            }
        }
        db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
        notifyChange();
        return rawIds.size();
    }

    // ---------------------------------------------------------------- the device's contacts app

    /**
     * Adds a contact as the user would in the device's contacts app (a regular caller, so it is
     * DIRTY and has no SOURCE_ID): one raw contact in the given account with a name and,
     * when given, an email, a mobile number and a photo. Returns the raw contact id.
     */
    public static long addContact(ContentResolver resolver, String accountType, String accountName, String given,
                                  String family, String email, String phone, byte[] photo) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName).build());
        ops.add(row(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME, given)
                .withValue(StructuredName.FAMILY_NAME, family).build());
        if (email != null) {
            ops.add(row(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email).withValue(Email.TYPE, Email.TYPE_WORK).build());
        }
        if (phone != null) {
            ops.add(row(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }
        if (photo != null) {
            ops.add(row(Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, photo).build());
        }
        try {
            return ContentUris.parseId(resolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static ContentProviderOperation.Builder row(String mimeType) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }

    // ---------------------------------------------------------------- helpers

    private static boolean isSyncAdapter(Uri uri) {
        return Boolean.parseBoolean(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
    }

    private static String and(String condition, String selection) {
        return selection == null || selection.trim().isEmpty() ? condition : condition + " AND (" + selection + ")";
    }

    private List<Long> longs(String sql, String[] args) {
        List<Long> out = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                out.add(c.getLong(0));
            }
        }
        return out;
    }

    private void rawContactChanged(long rawId, boolean syncAdapter) {
        db.execSQL("UPDATE raw_contacts SET version = version + 1" + (syncAdapter ? "" : ", dirty = 1")
                + " WHERE _id = " + rawId);
    }

    /**
     * Recomputes the raw contact's display name from its name row (DISPLAY_NAME, else given and
     * family name) and joins it to another contact with the same name, as the aggregator would.
     */
    private void nameChanged(long rawId) {
        String name = null;
        try (Cursor c = db.rawQuery("SELECT data1, data2, data3 FROM data WHERE raw_contact_id = " + rawId
                + " AND mimetype = ? ORDER BY _id LIMIT 1", new String[]{StructuredName.CONTENT_ITEM_TYPE})) {
            if (c.moveToFirst()) {
                name = c.getString(0);
                if (name == null || name.isEmpty()) {
                    name = ((c.isNull(1) ? "" : c.getString(1)) + " " + (c.isNull(2) ? "" : c.getString(2))).trim();
                }
            }
        }
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        db.update("raw_contacts", v, "_id = " + rawId, null);
        if (name == null || name.isEmpty()) {
            return;
        }
        List<Long> same = longs("SELECT contact_id FROM raw_contacts WHERE deleted = 0 AND _id != " + rawId
                + " AND display_name = ? COLLATE NOCASE ORDER BY _id LIMIT 1", new String[]{name});
        if (!same.isEmpty()) {
            db.execSQL("UPDATE raw_contacts SET contact_id = " + same.get(0) + " WHERE _id = " + rawId);
            db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
        }
    }

    private void notifyChange() {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null, false);
        }
    }
}
